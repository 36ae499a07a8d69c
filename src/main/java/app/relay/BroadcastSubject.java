/*
 * Hot multicast relay: each value pushed through onNext goes to every Observer subscribed at that
 * moment, and nothing is replayed to later subscribers. Subscribers are kept in a copy-on-write
 * array held in an AtomicReference. add and remove build a new array and swap it in with
 * compareAndSet, retrying when another thread won the race, so onNext can read a snapshot without
 * locking. Each Observer is wrapped in a RelaySubscriber whose disposed flag stops delivery and
 * unregisters it from the parent.
 */
package app.relay;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Relay that multicasts each value to the Observers that are currently subscribed to it.
 *
 * @param <T> the value type
 */
public final class BroadcastSubject<T> extends Relay<T> {

    /**
     * The array is only ever replaced, never written in place, so a snapshot taken by a reader
     * stays stable while others subscribe or dispose.
     */
    final AtomicReference<RelaySubscriber<T>[]> subscribers;

    /**
     * Shared zero-length array; remove compares against it by identity to return early, and reuses
     * it when the last subscriber leaves.
     */
    static final RelaySubscriber[] EMPTY = new RelaySubscriber[0];

    /**
     * Creates a new instance.
     * @param <T> the value type
     */
    public static <T> BroadcastSubject<T> create() {
        return new BroadcastSubject<T>();
    }

    /**
     * Creates a new instance without subscribers.
     */
    @SuppressWarnings("unchecked")
    BroadcastSubject() {
        subscribers = new AtomicReference<RelaySubscriber<T>[]>(EMPTY);
    }


    @Override
    public void onNext(T t) {
        Objects.requireNonNull(t, "value == null");

        // The snapshot is taken once, so an Observer added during this loop misses this value, and
        // one disposed mid-loop is skipped by emit.
        for (RelaySubscriber<T> pair : subscribers.get()) {
            pair.emit(t);
        }
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        RelaySubscriber<T> ps = new RelaySubscriber<>(observer, this);
        // onSubscribe runs before add, so an Observer that disposes inside onSubscribe finds
        // nothing to remove, gets added anyway, and is then removed by the isDisposed check below.
        observer.onSubscribe(ps);
        add(ps);
        if (ps.isDisposed()) {
            remove(ps);
        }
    }

    @Override
    public boolean hasSubscribers() {
        return subscribers.get().length != 0;
    }

    @SuppressWarnings("unchecked")
    void add(RelaySubscriber<T> ps) {
        for (;;) {
            RelaySubscriber<T>[] a = subscribers.get();
            int n = a.length;

            RelaySubscriber<T>[] b = new RelaySubscriber[n + 1];
            System.arraycopy(a, 0, b, 0, n);
            b[n] = ps;

            if (subscribers.compareAndSet(a, b)) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    void remove(RelaySubscriber<T> ps) {
        for (;;) {
            RelaySubscriber<T>[] a = subscribers.get();
            if (a == EMPTY) {
                return;
            }
            int  n = a.length;

            int j = -1;
            // The search compares by identity; j stays -1 when ps is absent, for example because a
            // concurrent dispose already removed it, and the method then returns unchanged.
            for (int i = 0; i < n; i++) {
                if (a[i] == ps) {
                    j = i;
                    break;
                }
            }

            if (j < 0) {
                return;
            }

            RelaySubscriber<T>[] b;

            if (n == 1) {
                b = EMPTY;
            } else {
                b = new RelaySubscriber[n - 1];
                System.arraycopy(a, 0, b, 0, j);
                System.arraycopy(a, j + 1, b, j, n - j - 1);
            }

            if (subscribers.compareAndSet(a, b)) {
                return;
            }
        }
    }

    static final class RelaySubscriber<T> extends AtomicBoolean implements Disposable {

        final Observer<? super T> downstream;

        final BroadcastSubject<T> parent;

        RelaySubscriber(Observer<? super T> observer, BroadcastSubject<T> parent) {
            this.downstream = observer;
            this.parent = parent;
        }

        public void emit(T t) {
            if (!get()) {
                downstream.onNext(t);
            }
        }

        @Override
        public boolean isDisposed() {
            return  get();
        }

        @Override
        public void dispose() {
            // compareAndSet lets only the first dispose call flip the flag and unregister, so
            // repeated calls do nothing.
            if (compareAndSet(false, true)) {
                parent.remove(this);
            }
        }
    }
}
