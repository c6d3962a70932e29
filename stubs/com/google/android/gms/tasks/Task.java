// Stand-in for Google Play services Tasks' Task (com.google.android.gms.tasks): the outcome of an
// asynchronous call, set once by the stand-in that made it, with a result (setResult) or a failure
// (setException). Listeners run on the main thread, once the task is complete.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> mWaiting = new ArrayList<>();
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;

    public synchronized void setResult(TResult result) {
        mResult = result;
        complete();
    }

    public synchronized void setException(Exception exception) {
        mException = exception;
        complete();
    }

    public synchronized boolean isComplete() {
        return mComplete;
    }

    public synchronized boolean isSuccessful() {
        return mComplete && mException == null;
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        whenComplete(() -> {
            if (mException == null) listener.onSuccess(mResult);
        });
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        whenComplete(() -> listener.onComplete(this));
        return this;
    }

    private void complete() {
        mComplete = true;
        for (Runnable r : mWaiting) mMainHandler.post(r);
        mWaiting.clear();
    }

    private synchronized void whenComplete(Runnable r) {
        if (mComplete) mMainHandler.post(r);
        else mWaiting.add(r);
    }
}
