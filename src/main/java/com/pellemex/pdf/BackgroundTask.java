/*
 * Runs a TaskCallbacks computation on an Android AsyncTask: compute runs off the main thread, then
 * the overridable onFinish hook and callbacks.onEnd run on the main thread, with the overridable
 * onStart running before the work starts.
 */
package com.pellemex.pdf;

import android.os.AsyncTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class BackgroundTask<Params, Result> {
    private final TaskCallbacks<Params, Result> callbacks;
    private final AsyncTask<Params, Void, Result> task;

    public BackgroundTask(final TaskCallbacks<Params, Result> callbacks) {
        if (callbacks == null)
            throw new IllegalArgumentException();
        this.callbacks = callbacks;
        this.task = new AsyncTask<Params, Void, Result>() {
            @Override
            protected Result doInBackground(Params... params) {
                return callbacks.compute(params);
            }

            @Override
            protected void onPreExecute() {
                BackgroundTask.this.onStart();
            }

            @Override
            protected void onPostExecute(Result result) {
                BackgroundTask.this.onFinish(result);
                callbacks.onEnd();
            }
        };
    }

    public void onStart() { }
    public void onFinish(Result result) { }

    public void cancel() {
        // Asks the task to stop, interrupting it if it is running.
        task.cancel(true);
        callbacks.onStart();
        // Blocks until the background call ends; the three exceptions get can throw are ignored so
        // onEnd still follows.
        try {
            task.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        } catch (CancellationException e) {
        }
        callbacks.onEnd();
    }

    public void execute(Params... params) {
        task.execute(params);
    }
}
