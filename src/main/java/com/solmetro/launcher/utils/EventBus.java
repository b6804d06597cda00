/*
 * Keeps one static list of subscriptions, each holding a listener, a payload class and a topic,
 * and hands posted data to every subscription whose topic matches and whose class accepts the
 * data. Posts made on the main thread call listeners at once. Posts from other threads are queued
 * on a main-looper handler, which is created on first need.
 */
package com.solmetro.launcher.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Topic based event bus of the launcher. Listeners are called on the main thread.
 */
public class EventBus {

    public interface EventListener<T> {
        void onEvent(T data);
    }

    public static class Event {
        private final String name;

        public Event(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private static class Subscription {
        final EventListener listener;
        final Class type;
        final String topic;

        Subscription(EventListener listener, Class type, String topic) {
            this.listener = listener;
            this.type = type;
            this.topic = topic;
        }
    }

    private static final CopyOnWriteArrayList<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();
    private static Handler mainHandler;

    public static void register(EventListener listener, Class type, String topic) {
        for (Subscription s : subscriptions) {
            // A listener is added only once per topic, so a second register for the same topic
            // keeps the first payload class.
            if (s.listener == listener && s.topic.equals(topic)) return;
        }
        subscriptions.add(new Subscription(listener, type, topic));
    }

    public static void unregister(EventListener listener) {
        for (Subscription s : subscriptions) {
            // Removing inside the loop works because the copy-on-write iterator walks a snapshot,
            // and every topic of the listener is dropped.
            if (s.listener == listener) subscriptions.remove(s);
        }
    }

    public static void post(Event event) {
        post(event, event.getName());
    }

    public static void post(final Object data, String topic) {
        for (final Subscription s : subscriptions) {
            // Null data passes the class check, so it reaches every listener on the topic.
            if (!s.topic.equals(topic) || (data != null && !s.type.isInstance(data))) continue;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                s.listener.onEvent(data);
            } else {
                synchronized (EventBus.class) {
                    if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This is checked again on the main thread so that a listener unregistered
                        // after the post was queued is not called.
                        if (subscriptions.contains(s)) s.listener.onEvent(data);
                    }
                });
            }
        }
    }
}
