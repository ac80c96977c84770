/*
 * Collects the callbacks a control sends to its listener into one list, guarded by the object's
 * own monitor, so a test thread can query and wait while other threads report. onInit, onProgress
 * and onFinish tag each call with a kind string and all go through the synchronized add, which
 * appends the event and wakes any waiter. count and of filter the list, and awaitNext waits on the
 * same monitor until an event at a given index exists. Events are kept in arrival order and never
 * removed, so indexes count from the listener's first event.
 */
package com.elrevia.software.Recognition;

import java.util.ArrayList;
import java.util.List;

import utils.ControlListener;
import utils.QEvent;

/**
 * Records what a control reports, from any thread.
 */
public class ControlEvents implements ControlListener {
    /**
     * Kind tags; count and of compare them with equals, so any other string matches no event.
     */
    public static final String INIT = "init", PROGRESS = "progress", FINISH = "finish";

    public static class Event {
        public final String kind;
        public final QEvent code;
        public final Object[] objects;

        Event(String kind, QEvent code, Object[] objects) {
            this.kind = kind;
            this.code = code;
            this.objects = objects;
        }
    }

    /**
     * Read and written only inside synchronized methods.
     */
    private final List<Event> events = new ArrayList<Event>();

    @Override
    public void onInit(QEvent code, Object... objects) {
        add(INIT, code, objects);
    }

    @Override
    public void onProgress(QEvent code, Object... objects) {
        add(PROGRESS, code, objects);
    }

    @Override
    public void onFinish(QEvent code, Object... objects) {
        add(FINISH, code, objects);
    }

    private synchronized void add(String kind, QEvent code, Object[] objects) {
        events.add(new Event(kind, code, objects));
        // Wakes an awaitNext blocked in wait(100), so it rechecks at once instead of after its
        // timeout.
        notifyAll();
    }

    public synchronized int count(String kind, QEvent code) {
        int count = 0;
        for (Event event : events) {
            // The kind is matched with equals, the code by reference.
            if (event.kind.equals(kind) && event.code == code) {
                count++;
            }
        }
        return count;
    }

    public synchronized List<Event> of(String kind) {
        // A fresh list, so the caller can use it after the lock is released while listeners keep
        // adding.
        List<Event> found = new ArrayList<Event>();
        for (Event event : events) {
            if (event.kind.equals(kind)) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Waits up to 20 s until there are more than `seen` events of the kind, and returns the next.
     */
    public synchronized Event awaitNext(String kind, int seen) throws InterruptedException {
        // Counted in waits: this package's System clock is Robolectric's.
        for (int waits = 0; of(kind).size() <= seen && waits < 200; waits++) {
            // wait releases the monitor so add can append. A wake by notifyAll also counts as one
            // of the 200 waits.
            wait(100);
        }
        List<Event> found = of(kind);
        if (found.size() <= seen) {
            throw new AssertionError("no " + kind + " event after " + seen);
        }
        // seen is a zero-based index: awaitNext(FINISH, 0) returns the first finish, and
        // awaitNext(FINISH, 2) returns the third.
        return found.get(seen);
    }
}
