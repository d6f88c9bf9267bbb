// Stand-in for the host platform's RefObject.
package kd.bos.dataentity;

/** An out-parameter holder. */
public class RefObject<T> {

    T value;

    public RefObject() {
    }
}
