package com.milefen.gaming.remote;

import com.milefen.gaming.event.CachedEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Where events go: each is stored in the EventQueue and the queue is sent, on one worker thread,
 * so events are stored and posted in the order they were submitted.
 */
public class EventSink {
    private final EventQueue queue;
    private final EventClient client;
    /**
     * One thread: enqueue and send never overlap, and submit order is kept.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public EventSink(EventQueue queue) {
        this.queue = queue;
        this.client = new EventClient(queue);
    }

    public void submit(CachedEvent event) {
        // Stored before the send, so the event stays in the queue when the post fails.
        executor.execute(() -> {
            queue.enqueue(event);
            client.sendPending();
        });
    }

    /**
     * Sends what the queue holds now.
     */
    public void flush() {
        // On the same thread as submit, so it runs after every event submitted before it is
        // stored.
        executor.execute(client::sendPending);
    }
}
