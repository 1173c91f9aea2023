/*
 * A link carrying only a target page number; acceptVisitor routes it to visitInternal, and the
 * rectangle comes from LinkInfo.
 */
package com.pellemex.pdf;

public class LinkInfoInternal extends LinkInfo {
    final public int pageNumber;

    public LinkInfoInternal(float l, float t,
                            float r, float b,
                            int p) {
        super(l, t, r, b);
        pageNumber = p;
    }

    @Override
    public void acceptVisitor(LinkInfoVisitor visitor) {
        visitor.visitInternal(this);
    }
}
