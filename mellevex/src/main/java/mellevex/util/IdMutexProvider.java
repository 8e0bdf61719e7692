/*
 * Hands out one shared lock object per id string. Threads that synchronize on the returned Mutex
 * for the same id exclude each other, while different ids never share a lock. A WeakHashMap holds
 * the mutexes, and its value is only a weak reference to the key itself, so an id's entry can be
 * reclaimed once no caller still holds its mutex; a later call then creates a fresh one.
 */
package mellevex.util;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class IdMutexProvider
{
    public static interface Mutex { }

    private final Map<Mutex, WeakReference<Mutex>> mutexMap = new WeakHashMap<Mutex, WeakReference<Mutex>>();

    public Mutex getMutex(String id)
    {
        if (id == null) {
            // Checked up front because MutexImpl calls id.hashCode() and id.equals(), which need a
            // non-null id.
            throw new NullPointerException();
        }
        // The probe is built on every call and found by id equality; it becomes the shared mutex
        // only when no live one exists.
        MutexImpl mTest = new MutexImpl(id);
        synchronized (mutexMap) {
            WeakReference<Mutex> ref = mutexMap.get(mTest);
            if (ref == null) {
                mutexMap.put(mTest, new WeakReference (mTest));
                return mTest;
            } else {
                Mutex val = ref.get();
                // The referent was collected but its entry was not yet purged, so the probe
                // replaces it as the id's mutex.
                if (val == null) {
                    mutexMap.put(mTest, new WeakReference(mTest));
                    return mTest;
                } else {
                    return val;
                }
            }
        }
    }

    private static class MutexImpl implements Mutex
    {
        private final String id;

        protected MutexImpl(String id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this.getClass() == o.getClass()) {
                // toString returns the other mutex's id, so two MutexImpl objects are equal
                // exactly when their ids are equal.
                return id.equals(o.toString());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return id;
        }
    }
}
