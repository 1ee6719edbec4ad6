package si.ralnonex.util;

import android.os.Handler;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs queued tasks one at a time on the handler's thread; a task stays at the head until it calls
 * its completion runnable.
 */
public class RunnableConcurrentQueue {
    private final String TAG = "RunnableConQueue";
    private final Queue<CompletableRunnable> mQueue = new ConcurrentLinkedQueue<>();
    private final Handler mHandler;
    private boolean mIsBusy = false;
    private int mGeneration = 0;

    public interface CompletableRunnable {
        void run(Runnable complete);
    }

    private final Runnable mComplete = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "complete called");
            // The running task is still at the head, since runNext only peeks, so this poll
            // removes exactly it.
            mQueue.poll(); // Remove the command
            mIsBusy = false;
            runNext(); // Try next
        }
    };

    public RunnableConcurrentQueue(Handler handler) {
        // With no handler given, one is created for the calling thread's looper.
        if (handler != null) mHandler = handler;
        else mHandler = new Handler();
    }

    public boolean enqueue(CompletableRunnable runnable) {
        boolean queued = mQueue.add(runnable);
        if (queued) runNext();
        else Log.e(TAG, "Failed to queue runnable");
        return queued;
    }

    private void runNext() {
        synchronized (this) {
            if (mIsBusy) {
                Log.d(TAG, "Command queue is busy");
                return;
            }

            // check if the there is something to do
            final CompletableRunnable runnable = mQueue.peek();
            if (runnable == null) {
                Log.d(TAG, "Command queue is empty");
                return;
            }

            // Set before posting so that enqueues made while the task runs only add to the queue.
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
            // post task to handler for execution
            mHandler.post(() -> {
                try {
                    Log.d(TAG, "Starting user task");
                    runnable.run(complete);
                    Log.d(TAG, "User task finished");
                } catch (Exception e) {
                    Log.w(TAG, "Executing threw an exception", e);
                    // ensure that the queue never stops
                    complete.run();
                }
            });
        }
    }

    public void cleanQueue() {
        synchronized (this) {
            Log.d(TAG, "Clearing queue");
            mQueue.clear();
            // Resetting busy lets the next enqueue start at once, even if a task is still running;
            // that task's completion is then ignored.
            mIsBusy = false;
            mGeneration++;
        }
    }
}
