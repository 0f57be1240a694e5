/*
 * Listener registry that gives each added listener a sequential integer id and keeps the listeners
 * in a map keyed by that id. Dispatched events and flush calls go to the listeners in id order. A
 * listener added through addListenerOnce is dropped from the map after the first dispatch that
 * reaches it.
 */
package com.mux.stats.sdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class c implements f {
    private int a_3;
    private ConcurrentHashMap<Integer, g> b_2;
    private HashSet<Integer> c;

    public c() {
        a_3 = 0;
        b_2 = new ConcurrentHashMap();
        c = new HashSet();
    }

    public void addListener(g listener) {
        // The listener learns its id before the counter advances, so ids run 0, 1, 2 and so on,
        // and none is ever reused.
        listener.a(a_3);
        b_2.put(a_3++, listener);
    }

    public void addListenerOnce(g listener) {
        // Records the id that addListener is about to assign, since a_3 has not been incremented
        // yet.
        c.add(a_3);
        addListener(listener);
    }

    @Override
    public void dispatch(e event) {
        ArrayList<Integer> listenerIdsToRemove = new ArrayList<Integer>();
        // Walks every id ever assigned; ids that have been removed have no map entry and are
        // skipped.
        for (int listenerId = 0; listenerId < a_3; listenerId++) {
            g listener = b_2.get(listenerId);
            if (listener != null) {
                listener.a(event);
                int detectedId = listener.a();
                // The id checked here is the one the listener reports back, not the loop index.
                if (c.contains(detectedId)) {
                    listenerIdsToRemove.add(detectedId);
                }
            }
        }
        // Removals are applied after the loop, so the map does not change while ids are being
        // walked.
        for (int id : listenerIdsToRemove) {
            b_2.remove(id);
        }
    }

    public void flush() {
        for (int listenerId = 0; listenerId < a_3; listenerId++) {
            g listener = b_2.get(listenerId);
            if (listener != null) {
                listener.b();
            }
        }
    }

    public void removeAllListeners() {
        // The map and once-set are replaced, but a_3 keeps counting, so later listeners get higher
        // ids.
        b_2 = new ConcurrentHashMap<Integer, g>();
        c = new HashSet<Integer>();
    }

    public void removeListener(g listener) {
        b_2.remove(listener.a());
    }
}
