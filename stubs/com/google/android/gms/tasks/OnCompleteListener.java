// Stand-in for Google Play services' OnCompleteListener: told when a Task completes (the real tasks
// are completed by the Play services app, which isn't on this machine).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
