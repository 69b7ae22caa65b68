/*
 * Wraps a LinkedBlockingQueue of Message2 created with no capacity bound, so producers enqueue, a
 * consumer blocks in dequeue until a message arrives, and clear drops every pending message.
 */
package com.quavador.message;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 消息队列
 */
public final class MessageQueue {
    // 队列
    private LinkedBlockingQueue<Message2> queue;

    public MessageQueue() {
        queue = new LinkedBlockingQueue<Message2>();
    }

    // 向队列里面添加一个元素
    public final void enqueue(Message2 message2) {
        try {
            queue.put(message2);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // 取出队列里面的一个元素
    public final Message2 dequeue() {
        Message2 message2 = null;
        try {
            // Blocks until a message is available; if the waiting thread is interrupted, the stack
            // trace is printed and null is returned.
            message2 = queue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return message2;
    }

    // 清空队列
    public final void clear() {
        queue.clear();
    }
}
