/*
 * Serializes concurrent pushes into a wrapped relay using an emitter loop. The first thread into
 * onNext becomes the emitter and delivers directly, while threads arriving meanwhile append to a
 * ChunkedBuffer under the lock. The emitter then drains: it swaps the buffer out under the lock
 * and replays it outside the lock until it finds none, and only then clears emitting.
 * Subscriptions and hasSubscribers pass straight through to the wrapped relay.
 */
package app.relay;

import io.reactivex.Observer;

/**
 * Wraps a Relay and passes values to it in a serialized fashion.
 *
 * @param <T> the value type
 */
final class SerializedRelay<T> extends Relay<T> {
    private final Relay<T> actual;

    private boolean emitting;

    private ChunkedBuffer<T> queue;

    SerializedRelay(Relay<T> actual) {
        this.actual = actual;
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        actual.subscribe(observer);
    }

    @Override
    public boolean hasSubscribers() {
        return actual.hasSubscribers();
    }

    private void drain() {
        for (;;) {
            ChunkedBuffer<T> q;
            synchronized (this) {
                q = queue;
                if (q == null) {
                    emitting = false;
                    return;
                }
                queue = null;
            }

            q.forEach(actual);
        }
    }

    @Override
    public void onNext(T t) {
        synchronized (this) {
            if (emitting) {
                ChunkedBuffer<T> q = queue;
                if (q == null) {
                    q = new ChunkedBuffer<>(4);
                    queue = q;
                }
                q.add(t);
                return;
            }

            emitting = true;
        }
        actual.onNext(t);
        drain();
    }

}
