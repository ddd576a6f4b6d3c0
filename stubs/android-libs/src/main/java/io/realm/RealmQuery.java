// Stand-in for io.realm.RealmQuery of Realm (io.realm:realm-android-library), whose native part cannot load on
// the JVM. See Realm.java.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Conditions on the model's fields, named as declared; all must hold.
 */
public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean holds(Object value);
    }

    private final Class<E> cls;
    private final List<String> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();
    private String sortField;
    private Sort sortOrder;

    RealmQuery(Class<E> cls) {
        this.cls = cls;
    }

    public RealmQuery<E> equalTo(String field, final String value) {
        return add(field, v -> value == null ? v == null : value.equals(v));
    }

    public RealmQuery<E> equalTo(String field, final Boolean value) {
        return add(field, v -> value == null ? v == null : value.equals(v));
    }

    public RealmQuery<E> isNotNull(String field) {
        return add(field, v -> v != null);
    }

    public RealmQuery<E> contains(String field, final String value, final Case casing) {
        return add(field, v -> v != null && (casing == Case.INSENSITIVE
                ? v.toString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                : v.toString().contains(value)));
    }

    public RealmQuery<E> sort(String field, Sort order) {
        sortField = field;
        sortOrder = order;
        return this;
    }

    public E findFirst() {
        List<E> found = evaluate();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    /**
     * Realm rejects a condition whose value type does not match the field's type. This stub
     * accepts any declared field, so a String or Boolean compared with a field of another type
     * just never equals, and the condition never holds.
     */
    private RealmQuery<E> add(String field, Condition condition) {
        read(field, null);
        fields.add(field);
        conditions.add(condition);
        return this;
    }

    /** The objects that match now, in insertion order unless sorted. */
    List<E> evaluate() {
        List<E> found = new ArrayList<>();
        for (Object object : Realm.table(cls)) {
            boolean holds = true;
            for (int i = 0; i < conditions.size() && holds; i++) {
                holds = conditions.get(i).holds(read(fields.get(i), object));
            }
            if (holds) {
                found.add(cls.cast(object));
            }
        }
        if (sortField != null) {
            Comparator<E> comparator = new Comparator<E>() {
                @Override
                @SuppressWarnings({"unchecked", "rawtypes"})
                public int compare(E a, E b) {
                    Comparable x = (Comparable) read(sortField, a);
                    Comparable y = (Comparable) read(sortField, b);
                    return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
                }
            };
            Collections.sort(found, sortOrder == Sort.DESCENDING ? Collections.reverseOrder(comparator) : comparator);
        }
        return found;
    }

    /** The field's value in the object; with no object, only checks that the model has the field. */
    private Object read(String name, Object object) {
        // Only a field declared on the model or one of its superclasses is found here. A dotted
        // path through a link, which Realm accepts, ends in IllegalArgumentException.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return object == null ? null : field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "'");
    }
}
