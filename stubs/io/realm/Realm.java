// Stand-in for Realm (its native core cannot load on the JVM): keeps the objects of each store (a
// name in the app's files folder, as Realm's file) in memory for the life of the process. Objects made by createObject are the stored ones
// ("managed"), so their setters change the store; copyFromRealm hands out detached copies.
package io.realm;

import android.content.Context;

import java.io.File;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Map<String, Realm> realms = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;
    private static File folder;

    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context context) {
        folder = context.getFilesDir();
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        String path = new File(folder, defaultConfiguration.getName()).getPath();
        Realm realm = realms.get(path);
        if (realm == null) {
            realm = new Realm();
            realms.put(path, realm);
        }
        return realm;
    }

    /** Runs the transaction with this store locked, so no other thread sees it half done. */
    public void executeTransaction(Transaction transaction) {
        synchronized (this) {
            transaction.execute(this);
        }
    }

    /**
     * Needs no write transaction here, unlike Realm, which throws IllegalStateException outside
     * one.
     */
    public synchronized <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            table(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** A detached copy: its setters no longer change the store. */
    @SuppressWarnings("unchecked")
    public synchronized <E extends RealmObject> E copyFromRealm(E object) {
        try {
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            // Fields are copied shallowly, so linked objects stay shared, unlike Realm's deep
            // copy.
            for (Field field : object.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(copy, field.get(object));
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    synchronized List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    synchronized boolean remove(RealmObject object) {
        return table(object.getClass()).remove(object);
    }
}
