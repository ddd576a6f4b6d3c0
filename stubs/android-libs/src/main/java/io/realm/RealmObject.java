// Stand-in for io.realm.RealmObject of Realm (io.realm:realm-android-library): the real library's native part
// (librealm-jni.so, built for Android's C library only) cannot load on the JVM. See Realm.java.
package io.realm;

/**
 * The base class of stored models. Objects that {@link Realm#copyToRealm} stored are kept as they are, so
 * their setters write to the store.
 */
public abstract class RealmObject {
}
