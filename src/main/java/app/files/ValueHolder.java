/*
 * Reads and writes touch one plain field with no locking, and nothing here waits for a value to be
 * set.
 */
package app.files;

/**
 * Mutable holder for one value, used to hand a result out of an anonymous class or another
 * thread. The value stays null until set, unless given to the constructor.
 */
public class ValueHolder<T> {
    private T value;

    public ValueHolder() {
    }

    public ValueHolder(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
