/*
 * Runs a fixed set of worker threads that take image tasks from one shared FIFO queue and try to
 * load each one from local storage first. Callers get the lazily created singleton through
 * getInstance and enqueue tasks with addNewTask, which wakes the waiting workers. A GENERAL task
 * that misses locally is passed on to the net pool, and a SYSTEM task to the video pool. A local
 * hit calls removeTask or removeVideoTask with the URL. destroyThreadPool clears the singleton, so
 * a later getInstance starts a fresh pool with new threads.
 */
package com.letv.cache.asyn;

import com.letv.cache.LetvCacheMannager;
import com.letv.cache.LetvCacheTools;

import java.util.LinkedList;

/**
 * 本地加载图片的任务队列实现multi-thread模型
 */
public final class LetvLocationImageThreadPool {
    private static LetvLocationImageThreadPool mThreadPool = null;
    private LinkedList<LetvImageTask> mTaskQueue = null;
    private ThreadUnit[] mThreadUnits = null;
    // 线程池的线程数目
    private static final int POOL_CAPACITY = LetvCacheTools.BasicParams.locationThreadPoolNum;
    /**
     * Milliseconds per wait on an empty queue; the timeout lets idle workers re-check isRunning
     * about every 50 ms even when no notify arrives.
     */
    public final static long WAIT_PERIOD = 50;

    private LetvLocationImageThreadPool() {
        mTaskQueue = new LinkedList<LetvImageTask>();
        mThreadUnits = new ThreadUnit[POOL_CAPACITY];

        for (int i = 0; i < POOL_CAPACITY; i++) {
            mThreadUnits[i] = new ThreadUnit();
            new Thread(mThreadUnits[i]).start();
        }
    }

    /**
     * Each worker ends after its current wait on the queue or its current task.
     */
    public synchronized void destroyThreadPool() {
        for (int i = 0; i < POOL_CAPACITY; i++) {
            mThreadUnits[i].isRunning = false;
        }
        synchronized (mTaskQueue) {
            mTaskQueue.clear();
        }
        // Dropping the reference makes the next getInstance build a new pool rather than return
        // this stopped one.
        mThreadPool = null;
    }

    public static synchronized LetvLocationImageThreadPool getInstance() {
        if (mThreadPool == null) {
            mThreadPool = new LetvLocationImageThreadPool();
        }
        return mThreadPool;
    }

    /**
     * 增加新的任务到队列中
     */
    public boolean addNewTask(LetvImageTask task) {
        boolean isSuccess = false;
        synchronized (mTaskQueue) {
            // LinkedList.offer appends to the tail and returns true, so tasks are taken in the
            // order they were added.
            isSuccess = mTaskQueue.offer(task);
            if (isSuccess) {
                mTaskQueue.notifyAll();
            }
        }
        return isSuccess;
    }

    class ThreadUnit implements Runnable {
        public volatile boolean isRunning = true;
        private LetvImageTask task = null;

        @Override
        public void run() {
            while (isRunning) {
                synchronized (mTaskQueue) {
                    /**
                     * 若检测到队列为空则进入一次循环一直阻塞，若已经在阻塞状态再次间隔 50ms 调用 wait，看后续外部变化
                     */
                    while (isRunning && mTaskQueue.isEmpty()) {
                        try {
                            mTaskQueue.wait(WAIT_PERIOD);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Returns null when the wait loop ended because isRunning went false while the
                    // queue was still empty; the null check below then skips the work and the
                    // outer loop exits.
                    task = mTaskQueue.poll();
                }

                // 执行任务
                if (task != null) {
                    try {
                        if (task.getType() == LetvImageTask.Type.GENERAL) {
                            boolean isSucceed = task.loadLocationImage();
                            if (!isSucceed) {
                                LetvNetImageThreadPool.getInstance().addNewTask(task);
                            } else {
                                LetvCacheMannager.getInstance().removeTask(task.getUrl());
                            }
                            
                        } else if (task.getType() == LetvImageTask.Type.SYSTEM) {
                            boolean isSucceed = task.loadLocationImage();
                            if (!isSucceed) {
                                LetvVideoImageThreadPool.getInstance().addNewTask(task);
                            } else {
                                LetvCacheMannager.getInstance().removeVideoTask(task.getUrl());
                            }
                        }
                    } catch (Exception e) {
                        // An exception drops the current task, and the worker goes back to the
                        // queue for the next one.
                        continue;
                    }
                }
            }
        }
    }
}
