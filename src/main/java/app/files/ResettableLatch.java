/*
 * A counter guarded by one lock: acquire waits while the count is zero and then decrements it,
 * release increments it, and await blocks until the count reaches zero.
 */
package app.files;

import java.util.concurrent.CountDownLatch;

public class ResettableLatch {
    private final Object lock = new Object();
    private CountDownLatch latch;

    public ResettableLatch(int permitCount) {
        latch = new CountDownLatch(permitCount);
    }

    public void acquire() throws InterruptedException {
        synchronized (lock) {
            while (latch.getCount() == 0) {
                lock.wait();
            }
            latch.countDown();
            lock.notifyAll();
        }
    }

    public void release() {
        synchronized (lock) {
            // CountDownLatch cannot count up, so it is replaced with one holding count+1.
            latch = new CountDownLatch((int) latch.getCount()+1);
            lock.notifyAll();
        }
    }

    public void await() throws InterruptedException {
        synchronized (lock) {
            while(latch.getCount() != 0)
                lock.wait();
        }
    }
}
