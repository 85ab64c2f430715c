/*
 * A single shared packet slot: write copies bytes in under the write lock and sets ready, and read
 * copies them out under the read lock with a timeout and clears ready.
 */
package com.evnotec.library.help;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
 *  \class  PacketBuffer
 *
 *  \brief  read/write n byte packets guarded by a read/write lock
 */
public class PacketBuffer {

    private static PacketBuffer instance;

    private ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private Lock mutex = new ReentrantLock();
    private Condition readyCondition = mutex.newCondition();
    private Condition emptyCondition = mutex.newCondition();
    private Lock readLock = rwLock.readLock();
    private Lock writeLock = rwLock.writeLock();

    private byte[] buffer;
    private int length;
    private volatile boolean ready;
    private int capacity;
    // ready=true 代表数据可被读取
    // ready=false 代表用户可写入新数据


    public static PacketBuffer getInstance() {
        if (instance == null) {
            instance = new PacketBuffer();
        }
        return instance;
    }

    public PacketBuffer() {
        capacity = 20;
        buffer = new byte[capacity];
        ready = false;
    }

    //return true 代表数据可被读取
    //return false 代表用户可写入新数据
    public boolean isReady() {
        return ready;
    }

    //writeLock：写入数据缓存区len长度的数据
    public void write(byte[] data, int len) throws InterruptedException {
        writeLock.lock();
        try {
            // Takes the read lock while still holding the write lock, which ReentrantReadWriteLock
            // allows; both are released in finally, also when arraycopy throws for a len above the
            // 20-byte capacity.
            readLock.lock();  // 锁降级
            length = len;
            System.arraycopy(data, 0, buffer, 0, length);
            ready = true;
        } finally {
            writeLock.unlock();
            readLock.unlock();  // 释放读写锁
        }
    }

    // readLock：重新开辟一个数据缓存区，上锁的时候把旧的数据缓存区复制到新的数据缓存区
    public byte[] read(long timeout) throws InterruptedException {
        if (readLock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
            try {
                byte[] tempData = new byte[length];
                System.arraycopy(buffer, 0, tempData, 0, length);
                // The slot is swapped for a zeroed buffer but length is kept, so a second read
                // without a new write returns length zero bytes.
                buffer = new byte[capacity];
                ready = false;
                return tempData;
            } finally {
                readLock.unlock(); // 释放读写锁
            }
        } else {
            // On timeout ready is still cleared and null is returned, so callers must check for
            // null.
            ready = false;
            return null;
        }
    }
}
