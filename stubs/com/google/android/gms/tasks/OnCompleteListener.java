// Stand-in for Play services Tasks: called with the task once it has succeeded or failed.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
