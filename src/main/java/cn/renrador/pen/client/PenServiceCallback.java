/*
 * Receives pen service events through the overridden notify methods and hands each one to a
 * PenServiceListener, mostly by posting a Runnable to a Handler so the listener runs on that
 * handler's thread. The listener and the handler are both held through weak references. When no
 * handler is left, the listener is called directly on the notifying thread, and when no listener
 * is left, the event is dropped. dispatchMessage instead uses a pooled RunnableMessage, and
 * binderDied casts the listener to PenServiceClient.
 */
package cn.renrador.pen.client;

import android.os.Handler;
import android.os.IBinder;

import cn.renrador.pen.pool.RunnableMessage;
import cn.renrador.pen.remote.PenServiceCallbackBase;
import cn.renrador.pen.utils.PressureParser;

import java.lang.ref.WeakReference;

/**
 * Pen service callback, forwards the events to the listener
 */
public class PenServiceCallback extends PenServiceCallbackBase implements IBinder.DeathRecipient {
    /**
     * Weak, so this callback does not keep the listener alive; every event reads it again and is
     * dropped once the reference has been cleared.
     */
    private WeakReference<PenServiceListener> listenerRef;

    /**
     * When this reference is null or cleared, each notify method calls the listener directly on
     * whatever thread invoked it instead of posting.
     */
    private WeakReference<Handler> handlerRef;

    /**
     * The handler the one-argument constructor makes; nothing else holds it.
     */
    private Handler ownHandler;

    /**
     * Constructor
     *
     * @param listener listener receiving the events
     */
    public PenServiceCallback(PenServiceListener listener) {
        // new Handler() binds to the looper of the constructing thread, so this constructor must
        // run on a thread that has a looper; keeping the handler in ownHandler stops handlerRef
        // from being cleared while this callback is alive.
        this.listenerRef = new WeakReference<>(listener);
        this.ownHandler = new Handler();
        this.handlerRef = new WeakReference<>(ownHandler);
    }

    /**
     * Constructor
     *
     * @param listener listener receiving the events
     * @param handler  handler the events are posted to
     */
    public PenServiceCallback(PenServiceListener listener, Handler handler) {
        // The caller owns this handler; if the caller drops every strong reference to it,
        // handlerRef can clear, and events then switch to direct delivery on the notifying thread.
        this.listenerRef = new WeakReference<>(listener);
        this.handlerRef = new WeakReference<>(handler);
    }

    @Override
    public void notifyStateChanged(final int state, final String message) {
        // The handler path only queues the event and returns at once; the Runnable reads
        // listenerRef when it runs, so a listener collected between posting and running gets
        // nothing.
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerRef.get() != null)
                            listenerRef.get().onStateChanged(state, message);
                    }
                });
            } catch (Exception ex) {
                // An exception from posting is printed and the event is lost; the direct-call
                // branch is not tried as a fallback.
                ex.printStackTrace();
            }
        } else {
            // Direct delivery: the listener runs synchronously on the notifying thread before this
            // method returns.
            if (listenerRef.get() != null)
                listenerRef.get().onStateChanged(state, message);
        }

    }

    @Override
    public void notifyOffLineNoteHead(final String noteHead) {
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerRef.get() != null)
                            listenerRef.get().onOffLineNoteHeadReceived(noteHead);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Reading the reference once into a local means the null check and the call use the
            // same listener object.
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.onOffLineNoteHeadReceived(noteHead);
        }
    }

    /**
     * progress and total pass through unchanged, so a listener that wants a percentage works it
     * out itself; for example, 30 of 120 gives 25%.
     */
    @Override
    public void notifySyncProgress(final String noteId, final int progress, final int total) {

        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerRef.get() != null)
                            listenerRef.get().onSyncProgress(noteId, progress, total);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.onSyncProgress(noteId, progress, total);
        }
    }
    @Override
    public void notifyLargeOffLineNoteSyncFinished(final String noteId, final String result){
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerRef.get() != null)
                            listenerRef.get().onLargeOffLineNoteSyncFinished(noteId,result);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.onLargeOffLineNoteSyncFinished(noteId,result);
        }
    }

    /**
     * The Runnable captures the array reference, not a copy, so the listener receives the same
     * byte[] the service passed in.
     */
    @Override
    public void notifyOffLineNoteSyncFinished(final String noteId, final byte[] data) {
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerRef.get() != null)
                            listenerRef.get().onOffLineNoteSyncFinished(noteId, data);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.onOffLineNoteSyncFinished(noteId, data);
        }
    }

    @Override
    public void notifyPenServiceError(final String error) {
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerRef.get() != null)
                            listenerRef.get().onPenServiceError(error);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.onPenServiceError(error);
        }
    }

    @Override
    public void dispatchMessage(int what, int arg1, int arg2, int arg3, byte d) {
        // Unlike the other events, this ignores handlerRef: the listener is packed into a pooled
        // RunnableMessage, and delivery depends on that message's sendToTarget; with no listener,
        // no message is obtained.
        if (listenerRef.get() != null){
            RunnableMessage message = RunnableMessage.obtain(what, arg1, arg2, arg3, d,listenerRef.get());
            message.sendToTarget();
        }
    }

    /**
     * keyCode is forwarded as the raw int, with no mapping or filtering here.
     */
    @Override
    public void notifyRobotKeyEvent(final int keyCode) {
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerRef.get() != null)
                            listenerRef.get().onRobotKeyEvent(keyCode);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.onRobotKeyEvent(keyCode);
        }
    }

    @Override
    public void notifyPageInfo(final int pageNumber, final int info) {
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerRef.get() != null)
                            listenerRef.get().onPageInfo(pageNumber, info);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.onPageInfo(pageNumber, info);
        }
    }

    /**
     * The arguments reach the listener in the same order: sent, total, then deviceId.
     */
    @Override
    public void notifyUpdateFirmwareProgress(final int sent, final int total, final String deviceId) {
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerRef.get() != null) {
                            listenerRef.get().onUpdateFirmwareProgress(sent, total, deviceId);
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.onUpdateFirmwareProgress(sent, total, deviceId);
        }
    }

    /**
     * Carries no payload; the listener only learns that the firmware update ended.
     */
    @Override
    public void notifyUpdateFirmwareFinished() {
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerRef.get() != null)
                            listenerRef.get().onUpdateFirmwareFinished();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.onUpdateFirmwareFinished();
        }
    }

    /**
     * Both paths read byte 3 of the payload, so data must be non-null and at least 4 bytes long.
     */
    @Override
    public void notifyCheckPressureFinish(final byte[] data) {
        // Unlike most events, this post is not wrapped in try/catch, so an exception from posting
        // reaches the caller; data[3] is read only when the Runnable runs.
        if (handlerRef.get() != null) {
            handlerRef.get().post(new Runnable() {
                @Override
                public void run() {
                    // Each event builds a fresh PressureParser, and parseCheckResult turns the
                    // single byte at index 3 into the value given to onCheckPressureFinish.
                    PressureParser pressureParser = new PressureParser();
                    PenServiceListener listener = listenerRef.get();
                    if (listener != null)
                        listener.onCheckPressureFinish(pressureParser.parseCheckResult(data[3]));
                }
            });
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.onCheckPressureFinish(new PressureParser().parseCheckResult(data[3]));
        }
    }

    @Override
    public void notifyCheckPressureing() {
        if (handlerRef.get() != null) {
            // Also posted without a try/catch, so any failure to post propagates to the notifier.
            handlerRef.get().post(new Runnable() {
                @Override
                public void run() {
                    if (listenerRef.get() != null)
                        listenerRef.get().onCheckPressureing();
                }
            });
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.onCheckPressureing();
        }
    }

    /**
     * Always delivered synchronously on the calling thread, whether or not a handler is set.
     */
    @Override
    public void notifyCheckModuleUpdateFinish(final byte[] data) {
        // delivered directly, not posted to the handler
        PenServiceListener listener = listenerRef.get();
        if (listener != null)
            listener.onCheckModuleUpdateFinish(data);
    }

    /**
     * Receives the event but forwards nothing to the listener on either path.
     */
    @Override
    public void skipFirmwareEvent(int progress, int total, String message) {

    }

    @Override
    public void notifyUpdateModuleFinished() {
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerRef.get() != null)
                            listenerRef.get().onUpdateModuleFinished();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.onUpdateModuleFinished();
        }
    }

    @Override
    public void notifyPageNumberAndCategory(final int pageNumber, final int category) {
        // pageNumber and category are delivered together in a single listener call.
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        PenServiceListener listener = listenerRef.get();
                        if (listener != null)
                            listener.onPageNumberAndCategory(pageNumber, category);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.onPageNumberAndCategory(pageNumber, category);
        }
    }

    /**
     * The cast to int keeps only the low 32 bits: 4294967297L (2^32 + 1) becomes 1, and values
     * between 2^31 and 2^32 − 1 turn negative.
     */
    @Override
    public void notifyPageNumberOnly(final long pageNumber) {
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        PenServiceListener listener = listenerRef.get();
                        if (listener != null)
                            listener.onPageNumberOnly((int) pageNumber);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.onPageNumberOnly((int) pageNumber);
        }
    }

    /**
     * The result goes to onSetSyncPassWordWithOldPasswordCallback, whose name differs from this
     * notify method's name.
     */
    @Override
    public void notifySetSyncPassWordCallback(final int result) {
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        PenServiceListener listener = listenerRef.get();
                        if (listener != null)
                            listener.onSetSyncPassWordWithOldPasswordCallback(result);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.onSetSyncPassWordWithOldPasswordCallback(result);
        }
    }

    /**
     * Maps to the listener's opneReportedDataCallBack; result is passed on without interpretation.
     */
    @Override
    public void notifyReportedDataOpened(final int result) {
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        PenServiceListener listener = listenerRef.get();
                        if (listener != null)
                            listener.opneReportedDataCallBack(result);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.opneReportedDataCallBack(result);
        }
    }

    /**
     * Maps to closeReportedDataCallBack, with result unchanged.
     */
    @Override
    public void notifyReportedDataClosed(final int result) {
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        PenServiceListener listener = listenerRef.get();
                        if (listener != null)
                            listener.closeReportedDataCallBack(result);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.closeReportedDataCallBack(result);
        }
    }

    /**
     * Maps to cleanDeviceDataWithTypeCallBack, with result unchanged.
     */
    @Override
    public void notifyDeviceDataCleaned(final int result) {
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        PenServiceListener listener = listenerRef.get();
                        if (listener != null)
                            listener.cleanDeviceDataWithTypeCallBack(result);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.cleanDeviceDataWithTypeCallBack(result);
        }
    }

    /**
     * Maps to startSyncNoteWithPassWordCallBack, with result unchanged.
     */
    @Override
    public void notifySyncNoteStarted(final int result) {
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        PenServiceListener listener = listenerRef.get();
                        if (listener != null)
                            listener.startSyncNoteWithPassWordCallBack(result);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.startSyncNoteWithPassWordCallBack(result);
        }
    }

    /**
     * Maps to requetSleepTimeCallBack, with result unchanged.
     */
    @Override
    public void notifySleepTimeReceived(final int result) {
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        PenServiceListener listener = listenerRef.get();
                        if (listener != null)
                            listener.requetSleepTimeCallBack(result);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.requetSleepTimeCallBack(result);
        }
    }

    /**
     * Maps to requetMemorySizeCallBack, with result unchanged.
     */
    @Override
    public void notifyMemorySizeReceived(final int result) {
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        PenServiceListener listener = listenerRef.get();
                        if (listener != null)
                            listener.requetMemorySizeCallBack(result);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.requetMemorySizeCallBack(result);
        }
    }

    /**
     * support is captured by the Runnable without being declared final, which Java 8 and later
     * allow because it is effectively final; it goes to onSupportPenPressureCheck.
     */
    @Override
    public void notifyPenPressureCheckSupport(boolean support) {
        if (handlerRef.get() != null) {
            try {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerRef.get() != null)
                            listenerRef.get().onSupportPenPressureCheck(support);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PenServiceListener listener = listenerRef.get();
            if (listener != null)
                listener.onSupportPenPressureCheck(support);
        }
    }

    /**
     * When this recipient is registered with linkToDeath, the binder framework calls it on a
     * binder thread once the remote side dies; it is never posted to the handler. The cast
     * requires the listener to be a PenServiceClient; a cleared reference or any other listener
     * type throws, and the catch prints the exception and returns.
     */
    @Override
    public void binderDied() {
        try {
            ((PenServiceClient) listenerRef.get()).handleBinderDied();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
