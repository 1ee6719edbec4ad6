/*
 * Callback that receives one value of type T, without an error argument.
 */
package si.ralnonex.host.staff.util;

public interface ConsumerCallback<T> {
    void invoke(T result);
}
