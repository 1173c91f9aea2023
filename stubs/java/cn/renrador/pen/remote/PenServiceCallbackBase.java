// Stand-in for the pen SDK's service-to-app callback base (cn.renrador.pen.remote.PenServiceCallbackBase,
// an AIDL callback stub in the SDK): the events the pen service raises. The in-tree PenServiceCallback
// forwards them to the app's PenServiceListener.
package cn.renrador.pen.remote;

public abstract class PenServiceCallbackBase {
    public abstract void notifyStateChanged(int state, String message);

    public abstract void notifyOffLineNoteHead(String noteHead);

    public abstract void notifySyncProgress(String noteId, int progress, int total);

    public abstract void notifyLargeOffLineNoteSyncFinished(String noteId, String result);

    public abstract void notifyOffLineNoteSyncFinished(String noteId, byte[] data);

    public abstract void notifyPenServiceError(String error);

    /**
     * A pen point: what is the page number, arg1 x, arg2 y, arg3 the pressure, type the point type.
     */
    public abstract void dispatchMessage(int what, int arg1, int arg2, int arg3, byte type);

    public abstract void notifyRobotKeyEvent(int keyCode);

    public abstract void notifyPageInfo(int pageNumber, int info);

    public abstract void notifyUpdateFirmwareProgress(int sent, int total, String deviceId);

    public abstract void notifyUpdateFirmwareFinished();

    public abstract void notifyCheckPressureFinish(byte[] data);

    public abstract void notifyCheckPressureing();

    public abstract void notifyCheckModuleUpdateFinish(byte[] data);

    public abstract void skipFirmwareEvent(int progress, int total, String message);

    public abstract void notifyUpdateModuleFinished();

    public abstract void notifyPageNumberAndCategory(int pageNumber, int category);

    public abstract void notifyPageNumberOnly(long pageNumber);

    public abstract void notifySetSyncPassWordCallback(int result);

    public abstract void notifyReportedDataOpened(int result);

    public abstract void notifyReportedDataClosed(int result);

    public abstract void notifyDeviceDataCleaned(int result);

    public abstract void notifySyncNoteStarted(int result);

    public abstract void notifySleepTimeReceived(int result);

    public abstract void notifyMemorySizeReceived(int result);

    public abstract void notifyPenPressureCheckSupport(boolean support);
}
