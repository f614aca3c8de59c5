/*
 * Loads SYSTEM-type image tasks that missed in the local pool, using a queue served by exactly one
 * worker thread, so these loads run one at a time in the order queued. The pool follows the same
 * singleton, addNewTask and destroyThreadPool pattern as the other pools. A successful
 * loadVideoImage notifies the task's observers and then calls removeVideoTask with the URL.
 */
package com.letv.cache.asyn;

import com.letv.cache.LetvCacheMannager;

import java.util.LinkedList;

/**
 * 该线程主要是针对视频加载的图片
 */

public final class LetvVideoImageThreadPool {
    private static LetvVideoImageThreadPool mThreadPool = null;
    private LinkedList<LetvImageTask> mTaskQueue = null;
    private ThreadUnit[] mThreadUnits = null;
    // 线程池的线程数目
    private static final int POOL_CAPACITY = 1;
    public final static long WAIT_PERIOD = 50;

    private LetvVideoImageThreadPool() {
        mTaskQueue = new LinkedList<LetvImageTask>();
        mThreadUnits = new ThreadUnit[POOL_CAPACITY];

        for (int i = 0; i < POOL_CAPACITY; i++) {
            mThreadUnits[i] = new ThreadUnit();
            new Thread(mThreadUnits[i]).start();
        }
    }

    public synchronized void destroyThreadPool() {
        for (int i = 0; i < POOL_CAPACITY; i++) {
            mThreadUnits[i].isRunning = false;
        }
        synchronized (mTaskQueue) {
            mTaskQueue.clear();
        }
        // Clearing the singleton lets a later getInstance start a new worker after shutdown.
        mThreadPool = null;
    }

    public static synchronized LetvVideoImageThreadPool getInstance() {
        if (mThreadPool == null) {
            mThreadPool = new LetvVideoImageThreadPool();
        }
        return mThreadPool;
    }

    public boolean addNewTask(LetvImageTask task) {
        boolean isSuccess = false;
        synchronized (mTaskQueue) {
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
                    while (isRunning && mTaskQueue.isEmpty()) {
                        try {
                            // The timed wait lets the worker notice isRunning turning false within
                            // about 50 ms.
                            mTaskQueue.wait(WAIT_PERIOD);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    task = mTaskQueue.poll();
                }

                if (task != null) {
                    try {
                        boolean isSucceed = task.loadVideoImage();
                        // On a miss the task is dropped: it is not passed to any other pool and
                        // removeVideoTask is not called.
                        if (isSucceed) {
                            LetvCacheMannager.getInstance().removeVideoTask(task.getUrl());
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        }
    }
}
