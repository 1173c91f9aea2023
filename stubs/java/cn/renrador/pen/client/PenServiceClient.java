// Stand-in for the pen SDK's client interface (cn.renrador.pen.client.PenServiceClient): the side that
// binds the pen service. PenServiceCallback calls handleBinderDied when the service's binder dies.
package cn.renrador.pen.client;

public interface PenServiceClient {
    /**
     * Binds the pen service.
     */
    void connect();

    void onConnectError(String message);

    void handleBinderDied();
}
