package si.ralnonex.host.staff.util;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs tasks one at a time on a Handler; each task must call the given complete runnable before
 * the next starts.
 */
public class RunnableConcurrentQueue {
    public interface CompletableRunnable {
        void run(Runnable complete);
    }
    private final String TAG = "RunnableConQueue";
    private final Handler mHandler;
    private final Queue<CompletableRunnable> mQueue = new ConcurrentLinkedQueue<>();
    private boolean mIsBusy = false;
    private int mGeneration = 0;

    public RunnableConcurrentQueue(Handler handler) {
        if(handler != null) {
            mHandler = handler;
        } else {
            // The no-argument Handler binds to the calling thread's looper, so it must be built on
            // a looper thread.
            mHandler = new Handler();
        }
    }

    private final Runnable mComplete = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "complete called");
            // The head is removed only here, so a task stays at the front while it runs.
            mQueue.poll(); // Remove from queue
            mIsBusy = false;
            // Kick off next task
            runNext();
        }
    };

    public boolean enqueue(@NonNull CompletableRunnable runnable) {
        boolean added = mQueue.add(runnable);
        if (added) {
            runNext();
        } else {
            Log.e(TAG, "Failed to queue runnable");
        }
        return added;
    }

    private void runNext() {
        synchronized (this) {
            if (mIsBusy) {
                Log.d(TAG, "Command queue is busy");
                return;
            }

            final CompletableRunnable runnable = mQueue.peek();

            if (runnable == null) {
                Log.d(TAG, "Command queue is empty");
                return;
            }

            mIsBusy = true;

            // A task completes once, and not at all once the queue was cleaned under it
            final int generation = mGeneration;
            final AtomicBoolean completed = new AtomicBoolean(false);
            final Runnable complete = () -> {
                synchronized (this) {
                    if (generation == mGeneration && !completed.getAndSet(true)) mComplete.run();
                }
            };

            Log.d(TAG, "Queueing runnable to run on handler");
            // Posting, not calling directly, makes tasks run on the handler's thread even when
            // enqueue is called elsewhere.
            mHandler.post(() -> {
                try {
                    // Run user task
                    Log.d(TAG, "Starting user task");
                    runnable.run(complete);
                    Log.d(TAG, "User task finished");
                } catch (Exception ex) {
                    // Signal completed in case of exception so the next task can run
                    Log.w(TAG, "Executing threw an exception", ex);
                    // An exception counts as completion, unless the task had already called complete
                    complete.run();
                }
            });
        }
    }
    /**
     * Resetting busy while a task is still running lets a new task start alongside it; the old
     * task's completion is then ignored.
     */
    public void cleanQueue() {
        synchronized (this) {
            Log.d(TAG, "Clearing queue");
            mQueue.clear();
            mIsBusy = false;
            mGeneration++;
        }
    }
}
