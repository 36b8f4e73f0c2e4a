/*
 * Moves items from a BlockingQueue into an RxJava emitter on a dedicated thread. start spawns that
 * thread, which blocks on take and forwards each item. stop interrupts it, after which the thread
 * forwards whatever is still queued without blocking and then completes the emitter. A null
 * emitter means items are consumed and dropped.
 */
package com.garnoren.pcmmanager.util;

import io.reactivex.ObservableEmitter;

import java.util.concurrent.BlockingQueue;

import timber.log.Timber;

public class QueueFetcher<T> implements Runnable {
    private Thread mThread = null;
    private BlockingQueue<T> mQueue;
    private ObservableEmitter<? super T> mSubscriber;

    private QueueFetcher(BlockingQueue<T> queue, ObservableEmitter<? super T> subscriber) {
        mQueue = queue;
        mSubscriber = subscriber;

    }

    public static <T> QueueFetcher<T> create(BlockingQueue<T> queue, ObservableEmitter<? super T> subscriber) {
        return new QueueFetcher<>(queue,subscriber);
    }

    /**
     * Each call creates a new thread, and stop interrupts only the most recent one.
     */
    public QueueFetcher<T> start() {
        mThread = new Thread(this);
        mThread.start();
        return this;
    }

    public QueueFetcher<T> stop() {
        if (mThread != null) {
            mThread.interrupt();
        }
        return this;
    }

    @Override
    public void run() {
        Timber.d("Queue fetch thread starting on thread 0x%08X", Thread.currentThread().getId());
        try {
            while (true) {
                // Blocks while the queue is empty. An interrupt raised here, or one left pending
                // by onNext, moves execution to the drain below.
                final T item = mQueue.take();
                if (mSubscriber != null) {
                    mSubscriber.onNext(item);
                }
            }
        }
        catch (InterruptedException e) {
            Timber.d("Queue fetch thread stopping, sending remaining items");
            while (true) {
                final T item = mQueue.poll();
                if (item == null) {
                    break;
                }
                if (mSubscriber != null) {
                    mSubscriber.onNext(item);
                }
            }
            if (mSubscriber != null) {
                mSubscriber.onComplete();
            }
        }
     }
}
