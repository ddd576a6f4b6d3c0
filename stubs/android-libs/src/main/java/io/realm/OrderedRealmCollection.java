// Stand-in for io.realm.OrderedRealmCollection of Realm (io.realm:realm-android-library), whose native part
// cannot load on the JVM. See Realm.java.
package io.realm;

import java.util.List;

/**
 * An ordered collection of stored objects.
 */
public interface OrderedRealmCollection<E> extends List<E> {
}
