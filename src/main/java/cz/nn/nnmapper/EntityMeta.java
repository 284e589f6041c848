/*
 * Builds the reflective description the mapper uses to write SQL and fill objects, once per class,
 * and caches it: the table name, the column fields, the association fields and the @Id field.
 * Relation walks these lists in the order built here. That order fixes the column order of every
 * select and of every row read back. The get and set helpers turn reflection failures into
 * IllegalStateException.
 */
package cz.nn.nnmapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the mapper knows of an entity class: the table is the class's simple name in snake case, the columns are
 * its fields (and its superclasses') in snake case, an enum field holding its constant's name; a field holding an entity
 * or a list of entities is an association.
 */
final class EntityMeta {

    /**
     * computeIfAbsent builds each class's metadata at most once. A constructor that throws leaves
     * nothing cached, so the next call tries again.
     */
    private static final Map<Class<?>, EntityMeta> CACHE = new ConcurrentHashMap<>();

    final Class<?> type;
    final String table;
    final List<Field> columns = new ArrayList<>();
    final List<Field> associations = new ArrayList<>();
    Field id;

    static EntityMeta of(Class<?> type) {
        return CACHE.computeIfAbsent(type, EntityMeta::new);
    }

    private EntityMeta(Class<?> type) {
        this.type = type;
        this.table = snake(type.getSimpleName());
        // Walks from the class up to Object, so inherited fields come after the class's own.
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || f.isSynthetic()) continue;
                f.setAccessible(true);
                // Example: Integer, String and byte[] are columns. A SecRoles field, or any List
                // (a Collection), becomes an association.
                boolean column = f.getType().isPrimitive() || f.getType().isArray() || f.getType().isEnum()
                        || (f.getType().getName().startsWith("java.") && !Collection.class.isAssignableFrom(f.getType()));
                (column ? columns : associations).add(f);
                if (f.isAnnotationPresent(Id.class)) id = f;
            }
        }
        // Every entity needs an @Id field, because loads key roots by it and save chooses insert
        // or update by it.
        if (id == null) throw new IllegalStateException("No @Id field in " + type);
    }

    /**
     * Puts an underscore between a lowercase letter or digit and the capital after it, then
     * lowercases. SecRolePermissions becomes sec_role_permissions and ownerType becomes
     * owner_type; a run of capitals is not split.
     */
    static String snake(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    static String column(Field f) {
        return snake(f.getName());
    }

    String idColumn() {
        return column(id);
    }

    /**
     * Searches columns only, so the name of an association throws IllegalArgumentException.
     */
    Field field(String name) {
        return columns.stream().filter(f -> f.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No field " + name + " in " + type));
    }

    /** The association field whose type, or list element type, is the given class. */
    Field associationOf(Class<?> target) {
        // Matches the exact class, not a subclass, and the first match wins. For a List field, the
        // element type is compared.
        for (Field f : associations) {
            Class<?> t = f.getType();
            if (List.class.isAssignableFrom(t) && f.getGenericType() instanceof ParameterizedType p) {
                t = (Class<?>) p.getActualTypeArguments()[0];
            }
            if (t == target) return f;
        }
        throw new IllegalArgumentException("No association to " + target + " in " + type);
    }

    Object newInstance() {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create " + type, e);
        }
    }

    static Object get(Field f, Object entity) {
        try {
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object entity, Object value) {
        // A null from a database column cannot go into a primitive field, so the field keeps its
        // current value.
        if (value == null && f.getType().isPrimitive()) return;
        try {
            f.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
