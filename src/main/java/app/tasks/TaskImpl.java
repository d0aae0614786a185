/*
 * Holds the single outcome of an asynchronous task, either a result or an exception, recorded once
 * under a private lock. The set methods throw IllegalStateException if the task is already
 * complete, while the try variants return false instead. Each successful completion then calls the
 * listener queue's flush with this task, after leaving the lock. Because complete is never cleared
 * here, flush runs at most once per task through these methods.
 */
package app.tasks;

import com.google.android.gms.common.internal.Preconditions;

import javax.annotation.concurrent.GuardedBy;

final class TaskImpl<TResult> extends TaskBase<TResult> {
    private final Object lock;
    private final ListenerQueue<TResult> listeners;
    @GuardedBy("mLock")
    private boolean complete;
    @GuardedBy("mLock")
    private TResult result;
    @GuardedBy("mLock")
    private Exception exception;

    @GuardedBy(value="mLock")
    private final void checkNotComplete() {
        Preconditions.checkState(!this.complete, "Task is already complete");
    }

    public final void setException(Exception exception) {

        Preconditions.checkNotNull(exception, "Exception must not be null");
        Object object2 = this.lock;
        synchronized (object2) {
            this.checkNotComplete();
            this.complete = true;
            this.exception = exception;
        }
        // Flushing outside the synchronized block keeps listener code from running while the lock
        // is held.
        this.listeners.flush(this);
    }

    public final void setResult(TResult tResult) {

        Object object = this.lock;
        synchronized (object) {
            this.checkNotComplete();
            this.complete = true;
            this.result = tResult;
        }
        this.listeners.flush(this);
    }

    public final boolean trySetException(Exception exception) {

        Preconditions.checkNotNull(exception, "Exception must not be null");
        Object object2 = this.lock;
        synchronized (object2) {
            boolean bl = this.complete;
            if (bl) {
                return false;
            }
            this.complete = true;
            this.exception = exception;
        }
        this.listeners.flush(this);
        return true;
    }

    public final boolean trySetResult(TResult tResult) {

        Object object = this.lock;
        synchronized (object) {
            boolean bl = this.complete;
            if (bl) {
                return false;
            }
            this.complete = true;
            this.result = tResult;
        }
        this.listeners.flush(this);
        return true;
    }

    public TaskImpl() {
        this.lock = new Object();
        this.listeners = new ListenerQueue<>();
    }
}
