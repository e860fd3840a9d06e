// Stand-in for Play services Tasks: a task completed once with a result or an exception; listeners run later on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

// Written in Java so that Kotlin callers see platform types, as with the SDK (e.g. onSuccess(QuerySnapshot?) and
// onSuccess(QuerySnapshot) both override). The stand-ins complete a task with setResult or setException.
public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    /**
     * This is package-private here, while the SDK's Task.isComplete is public.
     */
    synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public synchronized <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
        return getResult();
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return whenComplete(() -> {
            if (isSuccessful()) listener.onSuccess(result);
        });
    }

    /**
     * The activity is ignored here, so the listener stays registered after the activity stops; the
     * Play services Task removes activity-scoped listeners in onStop.
     */
    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return whenComplete(() -> {
            if (exception != null) listener.onFailure(exception);
        });
    }

    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }

    /**
     * The task is completed directly on itself here, whereas the SDK completes tasks through a
     * TaskCompletionSource.
     */
    public void setResult(TResult value) {
        complete(value, null);
    }

    public void setException(Exception error) {
        complete(null, error);
    }

    private synchronized void complete(TResult value, Exception error) {
        if (complete) throw new IllegalStateException("Task is already complete");
        complete = true;
        result = value;
        exception = error;
        for (Runnable listener : waiting) post(listener);
        waiting.clear();
    }

    private synchronized Task<TResult> whenComplete(Runnable listener) {
        if (complete) post(listener);
        else waiting.add(listener);
        return this;
    }

    private static void post(Runnable listener) {
        new Handler(Looper.getMainLooper()).post(listener);
    }
}
