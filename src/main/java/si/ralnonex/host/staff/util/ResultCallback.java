/*
 * Completion callback that receives a Throwable and a result of type T together.
 */
package si.ralnonex.host.staff.util;

public interface ResultCallback<T> {
    void onFinished(Throwable e, T result);
}
