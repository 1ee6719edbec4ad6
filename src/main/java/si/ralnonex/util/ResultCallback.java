/*
 * Completion callback that receives a Throwable together with a result value of type T.
 */
package si.ralnonex.util;

public interface ResultCallback<T> {
    void onFinished(Throwable problem, T data);
}
