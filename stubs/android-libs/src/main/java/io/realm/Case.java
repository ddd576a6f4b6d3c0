// Stand-in for io.realm.Case of Realm (io.realm:realm-android-library), whose native part cannot load on the
// JVM. See Realm.java.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
