// Stand-in for Realm's RealmObject (Realm's native core cannot load on the JVM): the base class of
// the objects that a Realm stores.
package io.realm;

/**
 * Empty here, unlike Realm's RealmObject, which offers deleteFromRealm and isValid.
 */
public abstract class RealmObject {
}
