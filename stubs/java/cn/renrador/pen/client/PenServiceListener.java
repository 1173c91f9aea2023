// Stand-in for the pen SDK's listener interface (cn.renrador.pen.client.PenServiceListener): the events
// the in-tree PenServiceCallback (and RunnableMessage, for pen points) deliver to the app.
package cn.renrador.pen.client;

public interface PenServiceListener {
    /**
     * 0: disconnected; 6: the connected pen's info is ready.
     */
    void onStateChanged(int state, String message);

    void onOffLineNoteHeadReceived(String noteHead);

    void onSyncProgress(String noteId, int max, int progress);

    void onOffLineNoteSyncFinished(String noteId, byte[] pdfByte);

    void onLargeOffLineNoteSyncFinished(String noteId, String file);

    void onPenServiceError(String errorMessage);

    /**
     * type 0x00: the pen left the pad, 0x10: hovering, 0x11: writing.
     */
    void onPenPositionChanged(int pageNumber, int x, int y, int pressure, byte type);

    void onRobotKeyEvent(int keyType);

    void onPageInfo(int pageMaxNumber, int pageMaxCategoryNumber);

    void onPageNumberAndCategory(int pageNumber, int pageCategory);

    void onPageNumberOnly(int pageNumber);

    void onUpdateFirmwareFinished();

    void onUpdateFirmwareProgress(int max, int progress, String message);

    void onSupportPenPressureCheck(boolean isSupport);

    void onCheckPressureing();

    void onCheckPressureFinish(int newPressure);

    void onUpdateModuleFinished();

    void onCheckModuleUpdateFinish(byte[] info);

    void onSetSyncPassWordWithOldPasswordCallback(int state);

    void opneReportedDataCallBack(int state);

    void closeReportedDataCallBack(int state);

    void cleanDeviceDataWithTypeCallBack(int state);

    void startSyncNoteWithPassWordCallBack(int state);

    void requetSleepTimeCallBack(int sleepTime);

    void requetMemorySizeCallBack(int time);
}
