/*
 * Message type 23 that reuses StudentMessage's uid and student body handling.
 */
package com.obbelix.pellemex.model;

public class StudentAckMessage extends StudentMessage{
    @Override
    public int getType() {
        return 23;
    }
}
