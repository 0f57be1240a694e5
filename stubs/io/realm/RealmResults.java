// Stand-in for Realm's RealmResults (Realm's native core cannot load on the JVM): the stored
// objects that a query found.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> objects;

    RealmResults(Realm realm, List<E> objects) {
        this.realm = realm;
        this.objects = objects;
    }

    @Override
    public E get(int index) {
        return objects.get(index);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /** Deletes the first found object from the store; false when nothing was found. */
    public boolean deleteFirstFromRealm() {
        // Needs no write transaction here, unlike Realm, which throws outside one.
        return !objects.isEmpty() && realm.remove(objects.remove(0));
    }
}
