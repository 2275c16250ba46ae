// Stand-in for Realm 0.87's io.realm.RealmQuery (Realm is not served). Conditions are kept in the
// order they are called (implicit AND, or(), beginGroup()/endGroup()) and are evaluated
// against the model objects' fields by name through reflection; a dotted name follows links.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RealmQuery<E extends RealmObject> {
    /** Where a query takes its candidates from: a table, a list or earlier results. */
    interface Source<E> {
        List<E> objects();
    }

    private interface Condition {
        boolean test(Object value);
    }

    private static final Object OR = new Object();
    private static final Object BEGIN = new Object();
    private static final Object END = new Object();

    final Realm realm;
    final Class<E> clazz;
    private final Source<E> source;
    /** OR, BEGIN, END or an Object[]{field, Condition}, in call order. */
    private final List<Object> tokens = new ArrayList<Object>();

    RealmQuery(Realm realm, Class<E> clazz, Source<E> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
    }

    private RealmQuery<E> add(String fieldName, Condition condition) {
        // When clazz is null, as in a query from RealmList.where(), field names are not checked
        // when a condition or sort field is given; Realm instead rejects an unknown field name
        // with an IllegalArgumentException at that point.
        if (clazz != null) {
            checkPath(clazz, fieldName);
        }
        tokens.add(new Object[]{fieldName, condition});
        return this;
    }

    private static void checkPath(Class<?> clazz, String path) {
        for (String name : path.split("\\.")) {
            Field field = RealmStore.field(clazz, name);
            clazz = field.getType() == RealmList.class ? RealmStore.elementType(field) : field.getType();
        }
    }

    // ---- conditions ----

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalValue(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equalValue(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equalValue(fieldName, value, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return equalValue(fieldName, value, false);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return equalValue(fieldName, value, false);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return equalValue(fieldName, value, false);
    }

    private RealmQuery<E> equalValue(String fieldName, final Object value, final boolean equal) {
        return add(fieldName, new Condition() {
            public boolean test(Object v) {
                boolean same = value == null || v == null ? value == v : compare(v, value) == 0;
                return same == equal;
            }
        });
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return range(fieldName, value, 1);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return range(fieldName, value, 1);
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return range(fieldName, value, -1);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return range(fieldName, value, -1);
    }

    private RealmQuery<E> range(String fieldName, final Object value, final int sign) {
        return add(fieldName, new Condition() {
            public boolean test(Object v) {
                if (v == null) {
                    return false;
                }
                return Integer.signum(compare(v, value)) == sign;
            }
        });
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, final String value, final Case casing) {
        return add(fieldName, new Condition() {
            public boolean test(Object v) {
                return v != null && fold((String) v, casing).contains(fold(value, casing));
            }
        });
    }

    public RealmQuery<E> or() {
        tokens.add(OR);
        return this;
    }

    public RealmQuery<E> beginGroup() {
        tokens.add(BEGIN);
        return this;
    }

    public RealmQuery<E> endGroup() {
        tokens.add(END);
        return this;
    }

    private static String fold(String s, Case casing) {
        return casing == Case.INSENSITIVE ? s.toLowerCase(Locale.ROOT) : s;
    }

    /** Numbers by value, dates by time, strings, then booleans (false first). */
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return x < y ? -1 : (x == y ? 0 : 1);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
    }

    // ---- evaluation ----

    /** The values a dotted field name reaches from one object (several through a RealmList). */
    static List<Object> values(Object object, String path) {
        List<Object> current = Collections.singletonList(object);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<Object>();
            for (Object o : current) {
                if (o == null) {
                    continue;
                }
                Object value = RealmStore.read(o, RealmStore.field(o.getClass(), name));
                if (value instanceof RealmList) {
                    next.addAll((RealmList<?>) value);
                } else {
                    next.add(value);
                }
            }
            current = next;
        }
        return current;
    }

    private int pos;

    private boolean matches(E object) {
        pos = 0;
        return tokens.isEmpty() || orExpression(object);
    }

    private boolean orExpression(E object) {
        boolean result = andExpression(object);
        while (pos < tokens.size() && tokens.get(pos) == OR) {
            pos++;
            result |= andExpression(object);
        }
        return result;
    }

    private boolean andExpression(E object) {
        boolean result = true;
        while (pos < tokens.size() && tokens.get(pos) != OR && tokens.get(pos) != END) {
            result &= factor(object);
        }
        return result;
    }

    private boolean factor(E object) {
        Object token = tokens.get(pos++);
        if (token == BEGIN) {
            boolean result = orExpression(object);
            if (pos < tokens.size() && tokens.get(pos) == END) {
                pos++;
            }
            return result;
        }
        Object[] condition = (Object[]) token;
        List<Object> values = values(object, (String) condition[0]);
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        for (Object value : values) {
            if (((Condition) condition[1]).test(value)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the query now: the matching objects in table order. */
    synchronized List<E> run() {
        List<E> result = new ArrayList<E>();
        for (E object : source.objects()) {
            if (object.isValid() && matches(object)) {
                result.add(object);
            }
        }
        return result;
    }

    static <E> void sort(List<E> list, final String[] fieldNames, final Sort[] sortOrders) {
        Collections.sort(list, new Comparator<E>() {
            public int compare(E a, E b) {
                for (int i = 0; i < fieldNames.length; i++) {
                    Object x = values(a, fieldNames[i]).get(0);
                    Object y = values(b, fieldNames[i]).get(0);
                    int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : RealmQuery.compare(x, y));
                    if (c != 0) {
                        return sortOrders[i] == Sort.DESCENDING ? -c : c;
                    }
                }
                return 0;
            }
        });
    }

    // ---- results ----

    public RealmResults<E> findAll() {
        return new RealmResults<E>(this, null, null);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return findAllSorted(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmResults<E> findAllSorted(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return findAllSorted(new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    public RealmResults<E> findAllSorted(String[] fieldNames, Sort[] sortOrders) {
        if (clazz != null) {
            for (String fieldName : fieldNames) {
                checkPath(clazz, fieldName);
            }
        }
        return new RealmResults<E>(this, fieldNames, sortOrders);
    }

    public E findFirst() {
        List<E> result = run();
        return result.isEmpty() ? null : result.get(0);
    }

    public Number sum(String fieldName) {
        return RealmResults.sum(run(), fieldName);
    }

}
