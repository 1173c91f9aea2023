package com.obbelix.pellemex.view;

import com.obbelix.pellemex.ReliableMessage;

/**
 * One head slot in HeadStageLayout: the head view and the user record it shows. A null message
 * means the user is not on stage; the teacher's slot starts that way.
 */
public class UserSlot {

    private ReliableMessage message;
    private final HeadView headView;

    public UserSlot(ReliableMessage message, HeadView headView) {
        this.message = message;
        this.headView = headView;
    }

    public HeadView getHeadView() {
        return headView;
    }

    public ReliableMessage getMessage() {
        return message;
    }

    /**
     * Null takes the user off stage. The head view stays the same object for the slot's whole
     * life.
     */
    public void setMessage(ReliableMessage message) {
        this.message = message;
    }
}
