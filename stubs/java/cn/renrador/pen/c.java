// Stand-in for the pen SDK's service starter interface (cn.renrador.pen.c, implemented by
// RenraDorServiceImpl): binds and starts the pen service. The name is kept as the app uses it.
package cn.renrador.pen;

import android.content.Context;
import android.content.ServiceConnection;

public interface c {
    /**
     * Binds the pen service; the connection gets onServiceConnected with the service's binder later,
     * on the main thread.
     */
    boolean bindRenraDorService(Context context, ServiceConnection connection);

    void startRenraDorService(Context context, boolean flag);
}
