/*
 * Each LinkInfo subclass calls its matching handler here from acceptVisitor.
 */
package com.pellemex.pdf;

public abstract class LinkInfoVisitor {
    public abstract void visitInternal(LinkInfoInternal li);
    public abstract void visitExternal(LinkInfoExternal li);
    public abstract void visitRemote(LinkInfoRemote li);
}
