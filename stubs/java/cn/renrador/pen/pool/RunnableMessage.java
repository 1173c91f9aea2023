// Stand-in for the pen SDK's pen-point message (cn.renrador.pen.pool.RunnableMessage): carries one pen
// point to the listener's onPenPositionChanged on the main thread. The SDK pools these; the stand-in
// makes a new one each time.
package cn.renrador.pen.pool;

import android.os.Handler;
import android.os.Looper;

import cn.renrador.pen.client.PenServiceListener;

public class RunnableMessage implements Runnable {
    private final int what;
    private final int arg1;
    private final int arg2;
    private final int arg3;
    private final byte type;
    private final PenServiceListener listener;

    private RunnableMessage(int what, int arg1, int arg2, int arg3, byte type, PenServiceListener listener) {
        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.type = type;
        this.listener = listener;
    }

    /**
     * what is the page number, arg1 x, arg2 y, arg3 the pressure, type the point type.
     */
    public static RunnableMessage obtain(int what, int arg1, int arg2, int arg3, byte type, PenServiceListener listener) {
        return new RunnableMessage(what, arg1, arg2, arg3, type, listener);
    }

    public void sendToTarget() {
        new Handler(Looper.getMainLooper()).post(this);
    }

    @Override
    public void run() {
        listener.onPenPositionChanged(what, arg1, arg2, arg3, type);
    }
}
