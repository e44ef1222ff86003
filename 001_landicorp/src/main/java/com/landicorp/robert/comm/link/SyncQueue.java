/*
 * FIFO queue whose methods all lock the queue itself. increase wakes every waiting decrease;
 * decrease blocks until an item arrives, the timeout passes, or the thread is interrupted.
 */
package com.landicorp.robert.comm.link;

import java.util.LinkedList;

/**
 * 线程安全的先进先出队列。
 */
public class SyncQueue<T> {
    private LinkedList<T> mList = new LinkedList<T>();

    public synchronized void increase(T item) {
        mList.addLast(item);
        notifyAll();
    }

    /**
     * 取出队首元素。
     * @param timeout 最长等待时间(ms)，0 表示一直等待。
     * @return 队首元素；超时或线程被中断时返回 null。
     */
    public synchronized T decrease(int timeout) {
        // With timeout 0, end is not used and wait(0) waits without limit. A spurious wakeup loops
        // back to the emptiness check.
        long end = System.currentTimeMillis() + timeout;
        while (mList.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (timeout > 0 && left <= 0) {
                return null;
            }
            try {
                wait(timeout > 0 ? left : 0);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return mList.removeFirst();
    }

    public synchronized void clear() {
        mList.clear();
    }

    public synchronized int getCurrentCount() {
        return mList.size();
    }
}
