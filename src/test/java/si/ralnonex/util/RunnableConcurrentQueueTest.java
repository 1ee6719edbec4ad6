/*
 * Checks that once cleanQueue drops the queue while task a is still running, a's late completion
 * does not count as b's, so c starts only when b itself completes. Tasks are posted to a
 * main-looper Handler, and Robolectric's idle runs what has been posted.
 */
package si.ralnonex.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RunnableConcurrentQueueTest {
    private final RunnableConcurrentQueue queue = new RunnableConcurrentQueue(new Handler(Looper.getMainLooper()));
    private final List<String> ran = new ArrayList<>();
    /**
     * Completion callbacks in the order the tasks ran: index 0 is a's and index 1 is b's.
     */
    private final List<Runnable> completions = new ArrayList<>();

    /** A task that records that it ran and holds its completion. */
    private RunnableConcurrentQueue.CompletableRunnable task(String name) {
        return complete -> {
            ran.add(name);
            completions.add(complete);
        };
    }

    private static void idle() {
        // Robolectric does not run posted work until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTaskLeftRunningByACleanDoesNotCompleteTheNextOne() {
        queue.enqueue(task("a"));
        idle();
        queue.cleanQueue();
        queue.enqueue(task("b"));
        queue.enqueue(task("c"));
        idle();

        // a's completion arrives after the clean and must not start c.
        completions.get(0).run();
        idle();
        assertEquals(List.of("a", "b"), ran);

        completions.get(1).run();
        idle();
        assertEquals(List.of("a", "b", "c"), ran);
    }
}
