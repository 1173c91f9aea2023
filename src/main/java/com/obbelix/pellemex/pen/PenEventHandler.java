/*
 * Turns pen position callbacks from the device holder into PenMessage objects for a single
 * MessageListener. Device registration waits until setSize has seen a nonzero width and height;
 * the stored enabled flag is then pushed to the device. During a stroke, recordPoint keeps the
 * previous point in lastX and lastY and sends one WritingPenEvent per segment. Phases 0x00 and
 * 0x10 also emit PenPointMessage markers and clear that anchor. The stroke counter lives in the
 * static CourseSession.strokeId, so it is shared beyond this instance.
 */
package com.obbelix.pellemex.pen;

import com.obbelix.pellemex.CourseSession;
import com.obbelix.pellemex.pen2.AppContextHolder;

/**
 * 处理电子笔事件
 */

public class PenEventHandler implements AppContextHolder.PenDeviceListener {


    private int width, height;

    public void setSize(int w, int h) {

        this.width = w;
        this.height = h;

        // The device is fetched only once. If getInstance returns null, the next setSize with
        // nonzero sizes tries again.
        if (this.width != 0 && this.height != 0 && device == null) {
            device = AppContextHolder.getInstance();

            if (device != null) {
                device.setPenDeviceListener(this);
                device.setEnabled(enabled);
            }

        }
    }

    @Override
    public void onPenPosition(int pointerId, float x, float y, int toolType, byte phase) {

        switch (phase) {

            // Phase 0x00 clears the anchor and sends a PenPointMessage with x and y set to -2
            // instead of coordinates.
            case 0x00:

                lastX = 0;
                lastY = 0;

                PenPointMessage message = new PenPointMessage();
                message.x = -2;
                message.y = -2;

                if (this.listener != null) {
                    this.listener.onMessage(message);
                }

                break;

            case 0x11:
                recordPoint(x, y);
                break;

            case 0x10:

                // The closing point is recorded only when both stored coordinates are nonzero.
                // Clearing them afterwards makes the next 0x11 point start a new stroke.
                if (lastX != 0 && lastY != 0) {
                    //最后点
                    recordPoint(x, y);
                }
                lastX = 0;
                lastY = 0;

                PenPointMessage p = new PenPointMessage();
                // Input is scaled to pen units, so x 0.5 and y 0.5 become 9600 and 5400. Pressure
                // is set to 2 for this point.
                p.x = (int) (x * 19200.0F);
                p.y = (int) (y * 10800.0F);
                p.pressure = 2;
                if (this.listener != null) {
                    this.listener.onMessage(p);
                }

                break;

            default:
                break;

        }
    }

    private int lastX, lastY;
    private MessageListener listener;

    /**
     * The first point of a stroke only sets the anchor and bumps strokeId. Each later point sends
     * a segment from the previous point to this one.
     */
    private void recordPoint(float x, float y) {
        // Example: (0.1, 0.1) as the first point only stores 1920,1080 and increments strokeId. A
        // following (0.2, 0.1) then sends a segment from 1920,1080 to 3840,1080 with flag 2.
        // Because an anchor of 0,0 means no stroke, a point that scales to 0,0 is treated as a
        // stroke start again.
        int x1 = (int) (x * 19200.0F);
        int y1 = (int) (y * 10800.0F);
        if (lastX != 0 || lastY != 0) {
            WritingPenEvent e = new WritingPenEvent();
            e.x1 = lastX;
            e.y1 = lastY;
            e.x2 = x1;
            e.y2 = y1;
            e.flag = 2;
            // All segments of one stroke carry the same strokeId.
            e.timestamp = CourseSession.strokeId;

            // With no listener set, the segment is dropped, but the anchor still moves.
            if (this.listener != null) {
                this.listener.onMessage(e);
            }

            lastX = x1;
            lastY = y1;
        } else {
            lastX = x1;
            lastY = y1;
            CourseSession.strokeId++;
        }

    }

    private boolean enabled = false;
    private AppContextHolder device;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        // Until setSize has obtained a device, the flag is only stored; setSize applies it once
        // the device is found.
        if (device != null) {
            device.setEnabled(enabled);
        }
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public interface MessageListener {
        void onMessage(PenMessage message);
    }

}
