/*
 * Append-only store of values in a singly linked list of fixed-size arrays. Each chunk has
 * chunkSize value slots plus one extra slot at index chunkSize that holds the next chunk. add
 * fills the tail chunk and links a fresh chunk when it is full. Both forEach methods walk from
 * head and treat the first null slot in a chunk as the end of that chunk's data.
 */
package app.relay;

/**
 * An append-only buffer that keeps its content in linked chunks of arrays, growing by one
 * chunk at a time.
 *
 * @param <T> the element type
 */
class ChunkedBuffer<T> {

    private final int chunkSize;

    private final Object[] head;

    private Object[] tail;

    private int size;

    ChunkedBuffer(int capacityHint) {
        this.chunkSize = capacityHint;
        this.head = new Object[capacityHint + 1];
        this.tail = head;
    }

    void forEach(Relay<? super T> consumer) {
        Object[] h = head;
        int c = chunkSize;

        while (h != null) {
            for (int i = 0; i < c; i++) {
                T o = (T)h[i];
                if (o == null) {
                    break;
                }
                consumer.onNext(o);
            }

            h = (Object[])h[c];
        }
    }

    void add(T value) {
        int c = chunkSize;
        int s = size;
        // Example with chunkSize 4: the fifth add finds size 4, links a new chunk into tail[4],
        // stores the value at index 0 of that chunk and leaves size at 1.
        if (s == c) {
            Object[] next = new Object[c + 1];
            tail[c] = next;
            tail = next;
            s = 0;
        }
        tail[s] = value;
        size = s + 1;
    }



    void forEachWhile(Predicate<? super T> consumer) {
        Object[] h = head;
        int c = chunkSize;

        while (h != null) {
            for (int i = 0; i < c; i++) {
                T o = (T)h[i];
                if (o == null) {
                    break;
                }
                if (consumer.test(o)) {
                    // stops iteration over all remaining chunks
                    return;
                }
            }

            h = (Object[])h[c];
        }
    }

    public interface Predicate<T> extends io.reactivex.functions.Predicate<T> {

        @Override
        boolean test(T t);
    }
}
