// Stand-in for the pen SDK's service starter (cn.renrador.pen.RenraDorServiceImpl). The SDK binds and
// starts its pen service in another process; this one starts the in-process stand-in PenService and hands
// its binder to the connection, posted to the main thread as Android does.
package cn.renrador.pen;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.renrador.pen.service.PenService;

public class RenraDorServiceImpl implements c {

    /**
     * The stand-in keeps nothing from the context; each call passes one again.
     */
    public RenraDorServiceImpl(Context context) {
    }

    /**
     * Starts the service if it is not running yet, as a bind with auto-create does.
     */
    @Override
    public boolean bindRenraDorService(final Context context, final ServiceConnection connection) {
        final IBinder binder = PenService.start();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(new ComponentName(context, PenService.class), binder);
            }
        });
        return true;
    }

    /**
     * The flag is not used by the stand-in.
     */
    @Override
    public void startRenraDorService(Context context, boolean flag) {
        PenService.start();
    }
}
