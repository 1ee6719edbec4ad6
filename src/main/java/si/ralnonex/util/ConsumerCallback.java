/*
 * Generic callback that passes one value of type T to its receiver.
 */
package si.ralnonex.util;

public interface ConsumerCallback<T> {
    void invoke(T data);
}
