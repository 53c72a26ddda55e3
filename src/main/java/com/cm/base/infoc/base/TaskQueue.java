package com.cm.base.infoc.base;

import java.util.LinkedList;
import java.util.Queue;

import com.cm.base.infoc.log.Logger;

/**
 * Specializes on a queue of items processed by a single
 * sequential consumer asynchronously.
 *
 * @param <E> the element type of the items processed
 */
public final class TaskQueue<E> {
    /**
     * Receives items from the queue for processing with potential side effeect.
     *
     * @param <E> the element type
     */
    public interface ItemConsumer<E> {

        /**
         * Accept the elements from the TaskQueue and process the results for a possible
         * side effect like signalling through a Subject.
         *
         * @param e the consumed item
         */
        void accept(E e);

    }

    /**
     * Internal holder for a consumer function.
     * @param <E> the element type to safely reference the TaskQueue
     */
    static final class ListenerHolder<E> {
        /**
         * The consumer callback for the task queue items.
         */
        ItemConsumer<E> consumer;

        /**
         * Construct the consumer holder.
         */
        ListenerHolder() {
            consumer = null;
        }
    }

    /** The queue of items to deliver. */
    final Queue<E> queue;
    /** The single-threaded calback to deliver items to. */
    final ItemConsumer<E> consumer;

    /** Indicates to wait 3 seconds before the first consumption. */
    boolean firstRun = true;

    /** Defines the timeout for the poll. */
    int timeout = 17000;

    /**
     * Construct a TaskQueue.
     *
     * @param consumer the holder of the consumer called on the same thread sequentially; its consumer may be null
     */
    TaskQueue(ListenerHolder<E> consumer) {
        this.queue = new LinkedList<E>();
        // The consumer is read from the holder once here, so setting the holder's consumer later
        // has no effect on this queue.
        this.consumer = consumer.consumer;
    }

    /**
     * The running consumer thread, or null if none is running.
     */
    Thread consumerThread;

    /**
     * Construct and on-demand build a consumer thread
     * if not already running.
     */
    public void enqueue(final E input) {
        // Null items are dropped, so the consumer never receives null.
        if (input == null) {
            return;
        }
        synchronized (this.queue) {
            this.queue.offer(input);
            // start a consumer thread if none is running
            if (consumerThread == null) {
                // Created under the queue lock, and cleared under the same lock when it exits, so
                // at most one consumer thread runs at a time.
                consumerThread = new Thread() {
                    @Override
                    public void run() {
                        Logger.debug("创建消费队列线程");
                        while (true) {
                            E next;

                            // delay the first consumption after the start of the program
                            if (firstRun) {
                                firstRun = false;
                                try {
                                    // Only the first thread of this queue sleeps 3000 ms; an
                                    // interrupt just ends the delay early.
                                    sleep(3000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // wait up to the timeout for items when the queue is empty
                            synchronized (queue) {
                                if (queue.isEmpty()) {
                                    try {
                                        // Releases the lock while waiting, up to timeout ms (17000
                                        // by default), until enqueue's notify wakes it.
                                        queue.wait(timeout);
                                        // quit if the wait timed out with no elements
                                        if (queue.isEmpty()) {
                                            // An empty queue after the wait ends the thread; the
                                            // next enqueue sees null and starts a new one.
                                            consumerThread = null;
                                            return;
                                        }
                                    } catch (InterruptedException ex) {
                                        consumerThread = null;
                                        return;
                                    }
                                }
                                next = queue.poll();
                            }
                            // hand the item to the consumer outside the lock
                            if (consumer != null) {
                                // Called outside the lock so a slow consumer does not block
                                // enqueue.
                                consumer.accept(next);
                            }
                        }
                    }
                };
                consumerThread.start();
            }
            // send a signal to the consumer thread if it exists
            queue.notify();
        }
    }
}
