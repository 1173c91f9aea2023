// Stand-in for the pen SDK's pen-service binder interface (AIDL interface cn.renrador.pen.a_2
// and its Stub a_3): the calls the app makes on the bound pen service. Names are kept as the app calls
// them. The stand-in service is in the app's process, so a_3 is a local binder that asInterface returns
// as it is.
package cn.renrador.pen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.renrador.pen.model.d;
import cn.renrador.pen.remote.PenServiceCallbackBase;

public interface a_2 extends IInterface {
    /**
     * Registers the callback that gets the service's state changes and pen points.
     */
    void a(PenServiceCallbackBase callback) throws RemoteException;

    /**
     * The connected pen, or null when none is connected.
     */
    d e() throws RemoteException;

    /**
     * Connects the pen with this Bluetooth address.
     */
    void a(String address) throws RemoteException;

    /**
     * Disconnects the connected pen.
     */
    void a() throws RemoteException;

    abstract class a_3 extends Binder implements a_2 {
        private static final String DESCRIPTOR = "cn.renrador.pen.a_2";

        public a_3() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * asInterface: the service behind the binder given to onServiceConnected.
         */
        public static a_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from another process gives null here; a generated AIDL asInterface wraps it
            // in a proxy.
            return (a_2) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
