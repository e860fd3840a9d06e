// Stand-in for Play services Tasks: whenAllSuccess joins tasks into one task of their results, in order.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public final class Tasks {
    private Tasks() {
    }

    @SuppressWarnings("unchecked")
    public static <TResult> Task<List<TResult>> whenAllSuccess(Task<?>... tasks) {
        Task<List<TResult>> all = new Task<>();
        if (tasks.length == 0) all.setResult(new ArrayList<>());
        int[] left = {tasks.length};
        for (Task<?> task : tasks) {
            task.addOnCompleteListener(done -> {
                if (all.isComplete()) return;
                if (!done.isSuccessful()) {
                    // Fails at the first failed task, whereas Play services fails only after every
                    // task has completed.
                    all.setException(done.getException());
                } else if (--left[0] == 0) {
                    List<TResult> results = new ArrayList<>();
                    for (Task<?> each : tasks) results.add((TResult) each.getResult());
                    all.setResult(results);
                }
            });
        }
        return all;
    }
}
