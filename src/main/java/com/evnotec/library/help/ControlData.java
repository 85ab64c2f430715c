/*
 * A one-slot handoff for a received packet: a producer calls set to copy bytes in and raise done,
 * while a consumer blocks in one of the await methods until done is up, then calls getData, which
 * copies the bytes out and clears done for the next packet. Every state change runs under one
 * monitor, the object itself, and set wakes any waiters with notifyAll. While done stays true,
 * further set calls are ignored, so each packet has to be taken with getData before the next one
 * can be stored.
 */
package com.evnotec.library.help;

import java.util.concurrent.TimeUnit;

public class ControlData {

    private static ControlData instance;

    private boolean done;
    private int waiters;
    private byte[] data;
    private byte[] backup;
    private int dataLength;
    /**
     * Default limit of 20 bytes; a set with a longer length throws ArrayIndexOutOfBoundsException
     * from arraycopy unless setLength raised the limit first.
     */
    private int bufferSize = 20;
    private final Object lock;

    /**
     * set_id counts packets stored by set(byte[], int, int) and read_id counts getData calls;
     * set() without data changes neither.
     */
    public int set_id = 0;
    public int read_id = 0;

    // 构造方法
    public ControlData() {
        data = new byte[bufferSize];
        backup = new byte[bufferSize];
        lock = this;
    }


    public static ControlData getInstance() {
        if (instance == null) {
            instance = new ControlData();
        }
        return instance;
    }

    //阻塞，直到被唤醒
    public void await() throws InterruptedException {

        synchronized (lock) {
            while (!done) {
                waiters++;
                try {
                    // Wakes at least every 5 s to recheck done, and the method returns only once
                    // done is true.
                    lock.wait(5000L);
                } finally {
                    waiters--;

                    if (!done)
                        loadStackClasses();


                }
            }
        }

    }

    //阻塞，直到被唤醒
    public boolean await(long timeout, TimeUnit unit)
            throws InterruptedException {
        return await(unit.toMillis(timeout));
    }

    //阻塞，直到被唤醒
    public boolean await(long timeoutMillis) throws InterruptedException {
        return waitLocked(timeoutMillis, true);
    }

    //阻塞，直到被唤醒
    public void awaitUninterruptibly() {
        try {
            waitLocked(Long.MAX_VALUE, false);
        } catch (InterruptedException e) {
            // nothing, can't happen
        }
    }

    //阻塞，直到被唤醒
    public boolean awaitUninterruptibly(long timeout, TimeUnit unit) {
        return awaitUninterruptibly(unit.toMillis(timeout));
    }

    //阻塞，直到被唤醒
    public boolean awaitUninterruptibly(long timeoutMillis) {
        try {
            return waitLocked(timeoutMillis, false);
        } catch (InterruptedException e) {
            // can't happen
            throw new InternalError();
        }
    }

    //阻塞，直到被唤醒
    private boolean waitLocked(long timeoutMillis, boolean interruptable)
            throws InterruptedException {
        long endtime = System.currentTimeMillis() + timeoutMillis;
        // A huge timeout such as the Long.MAX_VALUE passed by awaitUninterruptibly makes the sum
        // wrap negative, so the deadline is clamped to Long.MAX_VALUE.
        if (endtime < 0)
            // reset to max value if overflow
            endtime = Long.MAX_VALUE;
        synchronized (lock) {
            if (done)
                return done;
            else if (timeoutMillis <= 0)
                return done;

            waiters++;
            try {
                do {
                    try {
                        // Each wait lasts at most min(timeoutMillis, 5000) ms, and done and the
                        // deadline are rechecked after every wake, whether notified or timed out.
                        lock.wait(Math.min(timeoutMillis, 5000L));
                    } catch (InterruptedException e) {
                        // In the uninterruptible variants an interrupt is swallowed and the loop
                        // keeps waiting.
                        if (interruptable)
                            throw e;
                    }
                    if (done)
                        return true;
                    else if (endtime < System.currentTimeMillis())
                        return done;
                } while (true);
            } finally {
                waiters--;
                if (!done) {
                    loadStackClasses();
                }
            }
        }
    }

    // 加载当前调用栈上的所有类
    private void loadStackClasses() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();

        for (StackTraceElement e : elements) {

        }

        // Asks ControlData's class loader for each class named on the current thread's stack,
        // ignoring any failure.
        for (StackTraceElement e : elements) {
            try {
                ClassLoader loader = ControlData.class.getClassLoader();
                loader.loadClass(e.getClassName());
            } catch (Exception e1) {
            }
        }
    }

    // if done is false block reader
    public boolean isDone() {
        synchronized (lock) {
            return done;
        }
    }

    public void set(byte[] data, int offset, int length) {
        synchronized (lock) {
            if (done)
                return;
            this.dataLength = length;
            System.arraycopy(data, offset, this.data, 0, this.dataLength);
            System.arraycopy(data, offset, this.backup, 0, this.dataLength);
            set_id++;
            done = true;
            if (waiters > 0)
                lock.notifyAll();
        }
    }

    public void set() {
        synchronized (lock) {
            if (done)
                return;
            done = true;
            if (waiters > 0)
                lock.notifyAll();
        }
    }

    public byte[] getData() {
        synchronized (lock) {
            // Clearing done lets the next set be accepted; backup keeps the last packet while data
            // is replaced by a zeroed buffer, so set() with no data followed by getData returns
            // dataLength zero bytes.
            done = false;
            byte[] tempData = new byte[this.dataLength];
            System.arraycopy(data, 0, tempData, 0, dataLength);
            data = new byte[bufferSize];
            read_id++;
            return tempData;
        }
    }

    public int getLength() {
        synchronized (lock) {
            return dataLength;
        }
    }

    public void setLength(int n) {
        // Replaces data and backup with empty arrays of n bytes, dropping any unread packet.
        synchronized (lock) {
            bufferSize = n;
            data = new byte[bufferSize];
            backup = new byte[bufferSize];
        }
    }

}
