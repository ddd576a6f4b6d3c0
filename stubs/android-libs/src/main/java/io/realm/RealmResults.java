// Stand-in for io.realm.RealmResults of Realm (io.realm:realm-android-library), whose native part cannot load
// on the JVM. See Realm.java.
package io.realm;

import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The live result of a query: it reads the store again after each commit.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final RealmQuery<E> query;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private List<E> rows;
    private long readAt = -1;
    private long notifiedAt;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
        notifiedAt = Realm.version;
    }

    private synchronized List<E> rows() {
        long version = Realm.version;
        if (version != readAt) {
            rows = query.evaluate();
            readAt = version;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Runs the listener on the main thread after each commit. */
    void addListener(Runnable listener) {
        listeners.add(listener);
        Realm.observe(this, true);
    }

    void removeListener(Runnable listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            Realm.observe(this, false);
        }
    }

    void notifyListeners() {
        long version = Realm.version;
        if (version != notifiedAt) {
            notifiedAt = version;
            for (Runnable listener : listeners) {
                listener.run();
            }
        }
    }
}
