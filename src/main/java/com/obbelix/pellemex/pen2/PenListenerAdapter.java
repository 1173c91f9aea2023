/*
 * Gives every ServiceConnection and PenServiceListener callback an empty body, so subclasses
 * override only the events they handle and ignore the rest.
 */
package com.obbelix.pellemex.pen2;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.renrador.pen.client.PenServiceListener;

public abstract class PenListenerAdapter implements ServiceConnection, PenServiceListener {
    /**
     * Empty by default: a subclass that does not override this never receives the service binder.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * Not part of either interface; AppContextHolder overrides it and calls it with the exception
     * message when registering its callback on the binder fails.
     */
    public void onConnectError(String message) {
    }
    
    @Override
    public void onStateChanged(int state, String message) {
    }
    
    @Override
    public void onOffLineNoteHeadReceived(String noteHead) {

    }
    
    @Override
    public void onSyncProgress(String noteId, int max, int progress) {
    }
    
    @Override
    public void onOffLineNoteSyncFinished(String noteId, byte[] pdfByte) {
    }
    
    @Override
    public void onLargeOffLineNoteSyncFinished(String noteId, String file) {
    }
    
    @Override
    public void onPenServiceError(String errorMessage) {
    }

    /**
     * Position events are discarded unless a subclass overrides this, as AppContextHolder does to
     * throttle and scale them.
     */
    @Override
    public void onPenPositionChanged(int pageNumber, int x, int y, int pressure, byte type) {
    }

    @Override
    public void onRobotKeyEvent(int keyType) {
    }

    @Override
    public void onPageInfo(int pageMaxNumber, int pageMaxCategoryNumber) {
    }

    @Override
    public void onPageNumberAndCategory(int pageNumber, int pageCategory) {
    }

    @Override
    public void onPageNumberOnly(int pageNumber) {
    }

    @Override
    public void onUpdateFirmwareFinished() {
    }

    @Override
    public void onUpdateFirmwareProgress(int max, int progress, String message) {
    }

    @Override
    public void onSupportPenPressureCheck(boolean isSupport) {

    }

    @Override
    public void onCheckPressureing() {

    }

    @Override
    public void onCheckPressureFinish(int newPressure) {

    }

    @Override
    public void onUpdateModuleFinished() {

    }

    @Override
    public void onCheckModuleUpdateFinish(byte[] info) {

    }

    @Override
    public void onSetSyncPassWordWithOldPasswordCallback(int state) {

    }

    @Override
    public void opneReportedDataCallBack(int state) {

    }

    @Override
    public void closeReportedDataCallBack(int state) {

    }

    @Override
    public void cleanDeviceDataWithTypeCallBack(int state) {

    }

    @Override
    public void startSyncNoteWithPassWordCallBack(int state) {

    }

    @Override
    public void requetSleepTimeCallBack(int sleepTime) {

    }

    @Override
    public void requetMemorySizeCallBack(int time) {

    }

    /**
     * Another hook outside the interfaces; AppContextHolder overrides it to bind the pen service
     * and calls it once from its constructor. The lint suppression covers only this method's body.
     */
    @SuppressLint("MissingPermission")
    public void connect() {
    }
}
