// Stand-in for io.realm.Sort of Realm (io.realm:realm-android-library), whose native part cannot load on the
// JVM. See Realm.java.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
