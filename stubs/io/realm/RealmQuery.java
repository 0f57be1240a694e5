// Stand-in for Realm's RealmQuery (Realm's native core cannot load on the JVM): filters the stored
// objects of one class by the values of their fields.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Condition> conditions = new ArrayList<>();

    private interface Condition {
        boolean matches(Object value);
    }

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, fieldValue -> Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        final List<String> allowed = Arrays.asList(values);
        return add(fieldName, allowed::contains);
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        synchronized (realm) {
            for (RealmObject object : realm.table(clazz)) {
                boolean matches = true;
                for (Condition condition : conditions) {
                    matches &= condition.matches(object);
                }
                if (matches) {
                    found.add((E) object);
                }
            }
        }
        return new RealmResults<>(realm, found);
    }

    private RealmQuery<E> add(String fieldName, Condition valueCondition) {
        final Field field;
        try {
            // Only a field declared on this class under exactly that name is found, so a dotted
            // link path, which Realm accepts to query through links, throws
            // IllegalArgumentException in this stub.
            field = clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + clazz.getSimpleName());
        }
        field.setAccessible(true);
        conditions.add(object -> {
            try {
                return valueCondition.matches(field.get(object));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        return this;
    }
}
