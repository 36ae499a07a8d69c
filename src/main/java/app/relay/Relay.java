package app.relay;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

/**
 * An Observable that also accepts values pushed into it and passes them on to its Observers.
 *
 * @param <T> the value type
 */
public abstract class Relay<T> extends Observable<T> implements Consumer<T> {

    /**
     * Returns this Relay if it already is serialized, else wraps it so that values
     * pushed from several threads reach it one at a time.
     * @return the serialized relay
     */
    public final Relay<T> toSerialized() {
        // Wrapping twice would add a second lock with no benefit, so an already serialized relay
        // is returned as is.
        if (this instanceof SerializedRelay) {
            return this;
        }
        return new SerializedRelay<>(this);
    }

    /**
     * Provides a mechanism for pushing the given <T> value through this {@code Relay}.
     *
     * @param value the value to emit
     */
    public abstract void onNext(T value);

    @Override
    public final void accept(T value) {
        onNext(value);
    }

    /**
     * Returns true if the {@code Relay} has any Observers.
     *
     * @return true if the {@code Relay} has any Observers
     */
    public abstract boolean hasSubscribers();
}
