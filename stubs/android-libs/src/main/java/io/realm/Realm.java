// Stand-in for io.realm.Realm of Realm (io.realm:realm-android-library). Maven Central serves only 10.x, whose
// native library (librealm-jni.so, built for Android's C library only) cannot load on the JVM, so the app's
// messages are kept in this small in-memory store instead: what is committed lives as long as the process.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One store shared by every instance and thread. Write transactions run one at a time; a commit makes the
 * changes visible to every {@link RealmResults} and then tells their listeners on the main thread.
 */
public class Realm implements Closeable {

    private static final Map<Class<?>, List<Object>> tables = new ConcurrentHashMap<>();
    private static final ReentrantLock writeLock = new ReentrantLock();
    private static final Set<RealmResults<?>> observed = Collections.newSetFromMap(new WeakHashMap<RealmResults<?>, Boolean>());
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Counts the commits; results read again when it has moved. */
    static volatile long version;

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> cls) {
        return new RealmQuery<>(cls);
    }

    public void beginTransaction() {
        writeLock.lock();
    }

    public void commitTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Not in a transaction");
        }
        version++;
        writeLock.unlock();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<RealmResults<?>> results;
                synchronized (observed) {
                    results = new ArrayList<>(observed);
                }
                for (RealmResults<?> result : results) {
                    result.notifyListeners();
                }
            }
        });
    }

    /**
     * Stores the object itself (it becomes the managed object) and returns it.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing a Realm is only possible inside a transaction");
        }
        table(object.getClass()).add(object);
        return object;
    }

    @Override
    public void close() {
        // Nothing is held per instance.
    }

    static List<Object> table(Class<?> cls) {
        return tables.computeIfAbsent(cls, k -> new CopyOnWriteArrayList<>());
    }

    static void observe(RealmResults<?> results, boolean on) {
        synchronized (observed) {
            if (on) {
                observed.add(results);
            } else {
                observed.remove(results);
            }
        }
    }
}
