/*
 * A link to a page in a file named by fileSpec, plus a flag for opening it in a new window;
 * acceptVisitor routes it to visitRemote.
 */
package com.pellemex.pdf;

public class LinkInfoRemote extends LinkInfo {
    final public String fileSpec;
    final public int pageNumber;
    final public boolean newWindow;

    public LinkInfoRemote(float l, float t,
                          float r, float b,
                          String f, int p, boolean n) {
        super(l, t, r, b);
        fileSpec = f;
        pageNumber = p;
        newWindow = n;
    }

    @Override
    public void acceptVisitor(LinkInfoVisitor visitor) {
        visitor.visitRemote(this);
    }
}
