/*
 * A link whose target is a URL string; acceptVisitor passes it to visitExternal, so visitors need
 * no type checks.
 */
package com.pellemex.pdf;

public class LinkInfoExternal extends LinkInfo {
    final public String url;

    public LinkInfoExternal(float l, float t,
                            float r, float b,
                            String u) {
        super(l, t, r, b);
        url = u;
    }

    @Override
    public void acceptVisitor(LinkInfoVisitor visitor) {
        visitor.visitExternal(this);
    }
}
