/*
 * Builds SQL from the EntityMeta of the root and of each joined Mapping, runs it through the
 * DSConf's template and turns flat result rows into object trees. selectMany aliases every column
 * by position and readRow reads them back by the same position. instance builds one entity from
 * its values, and fold attaches joined entities under their parents, reusing ones already built.
 * save inserts or updates the root, then recurses into ToMany children, taking the foreign key
 * from the parent's @Assoc; ToOnePrim joins are never written.
 */
package cz.nn.nnmapper;

import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.nnmapper.exception.SaveException;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Loads and saves entities of one class, with the entities joined to them.
 * Every select is {@code select <columns of every joined alias> from <table> <alias> <tail>}: the tail holds the
 * joins, so the mapper reads each alias's columns and folds the rows into one root per id.
 */
public class Relation<T> extends Mapping {

    public Relation(Class<T> type) {
        super(type);
    }

    public Relation<T> withAlias(String alias) {
        this.alias = alias;
        return this;
    }

    /** Inserts leave null fields out, so the column defaults apply. */
    public Relation<T> withNonInsertableNulls() {
        this.nonInsertableNulls = true;
        return this;
    }

    /**
     * Joins keep the order given, and that order decides where each mapping's columns sit in the
     * select.
     */
    public Relation<T> withJoins(Mapping... joins) {
        this.joins.addAll(List.of(joins));
        return this;
    }

    public T loadOneById(DSConf dsConf, Object id) {
        return loadOneByIdOpt(dsConf, id).orElseThrow(() -> new NoRecordException("No " + meta.table + " with id " + id));
    }

    public Optional<T> loadOneByIdOpt(DSConf dsConf, Object id) {
        // Goes through loadMany, so joins load too. With alias p and id column id, the tail is
        // "where p.id = :id".
        return loadMany(dsConf, "where " + alias() + "." + meta.idColumn() + " = :id", Map.of("id", id)).stream().findFirst();
    }

    public List<T> loadManyAll(DSConf dsConf) {
        return selectMany(dsConf, "");
    }

    /** Rows whose fields (by Java field name) equal the given values. */
    public List<T> loadManyByFields(DSConf dsConf, Map<String, ?> fieldValues) {
        // Example: alias p with {"roleid": 3} gives "where p.roleid = :roleid". Each key must name
        // a column field, or meta.field throws. An empty map gives an empty tail, so every row is
        // loaded.
        String where = fieldValues.keySet().stream()
                .map(f -> alias() + "." + EntityMeta.column(meta.field(f)) + " = :" + f)
                .collect(Collectors.joining(" and ", "where ", ""));
        return loadMany(dsConf, fieldValues.isEmpty() ? "" : where, fieldValues);
    }

    public List<T> loadMany(DSConf dsConf, String tail, Map<String, ?> params) {
        return selectMany(dsConf, new SimpleQuery(tail, params));
    }

    public T selectOne(DSConf dsConf, String tail, Map<String, ?> params) {
        // Takes the first root in result order and ignores the rest. An empty result raises
        // NoRecordException naming the params.
        List<T> result = loadMany(dsConf, tail, params);
        if (result.isEmpty()) {
            throw new NoRecordException("No " + meta.table + " found " + params);
        }
        return result.get(0);
    }

    public List<T> selectMany(DSConf dsConf, String tail) {
        return selectMany(dsConf, new SimpleQuery(tail, Map.of()));
    }

    @SuppressWarnings("unchecked")
    public List<T> selectMany(DSConf dsConf, Query query) {
        // all() lists parents before their joins, and readRow walks the same list, so positions in
        // the select and in each row line up.
        List<Mapping> mappings = all();
        List<String> columns = new ArrayList<>();
        for (Mapping m : mappings) {
            // Positional aliases c0, c1 and so on run across all mappings. A root with 4 columns
            // takes c0 to c3, and its first join starts at c4, which keeps equal column names of
            // different tables apart.
            m.meta.columns.forEach(f -> columns.add(m.alias() + "." + EntityMeta.column(f) + " c" + columns.size()));
        }
        // readRow reads by position, so a Query's toSql must keep these columns first and in this
        // order. PostgresPagingAndSorting only adds nn_rank after them.
        String sql = query.toSql(String.join(", ", columns), "from " + meta.table + " " + alias(), alias() + "." + meta.idColumn());
        // Keyed by root id and kept in insertion order, so each root appears once, in the order of
        // its first row, which keeps the tail's ORDER BY.
        Map<Object, Object> roots = new LinkedHashMap<>();
        // Keyed by parent instance identity, so known children are looked up per parent object,
        // whatever the entities' own equals does.
        Map<Object, Map<List<Object>, Object>> children = new IdentityHashMap<>();
        dsConf.getTemplate().query(sql, query.getParams(), (RowCallbackHandler) rs -> {
            Map<Mapping, Object[]> row = readRow(rs, mappings);
            Object[] values = row.get(this);
            // A root repeats once per joined row. Only its first row builds it; later rows only
            // feed fold.
            Object root = roots.computeIfAbsent(values[meta.columns.indexOf(meta.id)], k -> instance(this, values));
            fold(this, root, row, children);
        });
        return new ArrayList<>((Collection<T>) roots.values());
    }

    /** Counts the distinct root rows that the query's tail selects. */
    public long selectCount(DSConf dsConf, Query query) {
        // Uses the tail, not toSql, so paging is ignored and every matching root is counted.
        // distinct stops joined rows from inflating the count.
        String sql = "select count(distinct " + alias() + "." + meta.idColumn() + ") from " + meta.table + " " + alias() + " " + query.getTail();
        return dsConf.getTemplate().queryForObject(sql, query.getParams(), Long.class);
    }

    /** Inserts the entity when its id is null, else updates it; then saves the children of its {@link ToMany} joins. */
    public void save(DSConf dsConf, T entity) {
        save(dsConf, this, entity);
    }

    public void delete(DSConf dsConf, T entity) {
        deleteOneById(dsConf, EntityMeta.get(meta.id, entity));
    }

    /** Deletes the row with the given id, the children of its delete-orphan joins first. */
    public void deleteOneById(DSConf dsConf, Object id) {
        for (Mapping join : joins) {
            if (join.deleteOrphan) {
                // The first part of fkThere is the child field holding the parent's value. Only
                // direct delete-orphan joins are cleared here, not their own joins.
                Field fk = join.meta.field(fkThere(this, join)[0]);
                dsConf.getTemplate().update("delete from " + join.meta.table + " where " + EntityMeta.column(fk) + " = :id", Map.of("id", id));
            }
        }
        // Runs after the child deletes. When no row matches, it raises NoRecordException.
        int deleted = dsConf.getTemplate().update("delete from " + meta.table + " where " + meta.idColumn() + " = :id", Map.of("id", id));
        if (deleted == 0) {
            throw new NoRecordException("No " + meta.table + " with id " + id + " to delete");
        }
    }

    private static Map<Mapping, Object[]> readRow(ResultSet rs, List<Mapping> mappings) throws SQLException {
        Map<Mapping, Object[]> row = new HashMap<>();
        int index = 1;
        for (Mapping m : mappings) {
            Object[] values = new Object[m.meta.columns.size()];
            for (int i = 0; i < values.length; i++, index++) {
                Class<?> type = m.meta.columns.get(i).getType();
                // byte[] is read with getBytes, an enum from its stored constant name, and
                // anything else through getObject with the boxed type.
                values[i] = type == byte[].class ? rs.getBytes(index)
                        : type.isEnum() ? enumOf(type, rs.getString(index)) : rs.getObject(index, boxed(type));
            }
            row.put(m, values);
        }
        return row;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumOf(Class type, String name) {
        return name == null ? null : Enum.valueOf(type, name);
    }

    private static Class<?> boxed(Class<?> type) {
        // Only int, long, boolean and double primitives are supported. A short, float, char or
        // byte field fails here when a row is read.
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        throw new IllegalArgumentException("Unsupported column type " + type);
    }

    private static Object instance(Mapping m, Object[] values) {
        Object entity = m.meta.newInstance();
        for (int i = 0; i < values.length; i++) {
            EntityMeta.set(m.meta.columns.get(i), entity, values[i]);
        }
        for (Mapping join : m.joins) {
            if (join instanceof ToMany) {
                // ToMany list fields start empty so fold can add to them, and an entity without
                // children gets an empty list rather than null.
                EntityMeta.set(m.meta.associationOf(join.meta.type), entity, new ArrayList<>());
            }
        }
        return entity;
    }

    @SuppressWarnings("unchecked")
    private static void fold(Mapping m, Object parent, Map<Mapping, Object[]> row, Map<Object, Map<List<Object>, Object>> children) {
        for (Mapping join : m.joins) {
            Object[] values = row.get(join);
            Object id = values[join.meta.columns.indexOf(join.meta.id)];
            // A null child id means this row carries no entity of that join, as with a left join,
            // so that branch is skipped.
            if (id == null) continue;
            Map<List<Object>, Object> known = children.computeIfAbsent(parent, k -> new HashMap<>());
            // The key pairs the mapping with the id, so the same id under two joins of one parent
            // stays apart.
            Object child = known.get(List.of(join, id));
            if (child == null) {
                child = instance(join, values);
                known.put(List.of(join, id), child);
                Field field = m.meta.associationOf(join.meta.type);
                if (join instanceof ToMany) {
                    ((List<Object>) EntityMeta.get(field, parent)).add(child);
                } else {
                    EntityMeta.set(field, parent, child);
                }
            }
            // Recurses even for a known child, since a later row may bring a grandchild not seen
            // yet.
            fold(join, child, row, children);
        }
    }

    private static void save(DSConf dsConf, Mapping m, Object entity) {
        EntityMeta meta = m.meta;
        Object id = EntityMeta.get(meta.id, entity);
        Map<String, Object> params = new LinkedHashMap<>();
        for (Field f : meta.columns) {
            Object value = EntityMeta.get(f, entity);
            if (value instanceof Enum<?> e) value = e.name();
            // The id is never in the column list. An update writes every column, nulls included.
            // An insert drops null values only under nonInsertableNulls, so that those columns
            // take their defaults.
            if (f != meta.id && (id != null || value != null || !m.nonInsertableNulls)) {
                params.put(f.getName(), value);
            }
        }
        try {
            if (id == null) {
                // With nothing to insert it uses "default values". Both forms end with returning
                // the id column, which queryForObject reads back.
                String sql = params.isEmpty() ? "insert into " + meta.table + " default values returning " + meta.idColumn()
                        : "insert into " + meta.table + " (" + params.keySet().stream().map(n -> EntityMeta.column(meta.field(n))).collect(Collectors.joining(", "))
                        + ") values (" + params.keySet().stream().map(n -> ":" + n).collect(Collectors.joining(", ")) + ") returning " + meta.idColumn();
                // The new id is stored before the children are saved, because saveChildren copies
                // it into their foreign key.
                EntityMeta.set(meta.id, entity, dsConf.getTemplate().queryForObject(sql, params, meta.id.getType()));
            } else {
                String sql = "update " + meta.table + " set "
                        + params.keySet().stream().map(n -> EntityMeta.column(meta.field(n)) + " = :" + n).collect(Collectors.joining(", "))
                        + " where " + meta.idColumn() + " = :" + meta.id.getName();
                // Added after the set list is built, so the id appears only in the where clause.
                params.put(meta.id.getName(), id);
                if (dsConf.getTemplate().update(sql, params) == 0) {
                    throw new SaveException("No " + meta.table + " with id " + id + " to update");
                }
            }
        } catch (DataAccessException e) {
            // Only Spring's DataAccessException is wrapped, with the message of its deepest cause.
            // The SaveException thrown above passes through unchanged.
            throw new SaveException("Unable to save " + meta.table + ": " + e.getMostSpecificCause().getMessage(), e);
        }
        // Children are saved after the parent, so the parent's key already exists.
        for (Mapping join : m.joins) {
            if (join instanceof ToMany) {
                saveChildren(dsConf, m, entity, join);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void saveChildren(DSConf dsConf, Mapping parent, Object entity, Mapping join) {
        List<Object> list = (List<Object>) EntityMeta.get(parent.meta.associationOf(join.meta.type), entity);
        // A null list leaves the stored children untouched, even under delete-orphan. An empty
        // list under delete-orphan removes them all.
        if (list == null) return;
        String[] fk = fkThere(parent, join);
        Field childFk = join.meta.field(fk[0]);
        // With fkThere "srcid=id", childFk is the child's srcid field and parentKey is the
        // parent's id value.
        Object parentKey = EntityMeta.get(parent.meta.field(fk[1]), entity);
        if (join.deleteOrphan) {
            // New children still have null ids, so only saved ones count as kept. The delete runs
            // before the saves below, so new inserts are never removed.
            List<Object> kept = list.stream().map(c -> EntityMeta.get(join.meta.id, c)).filter(Objects::nonNull).toList();
            Map<String, Object> params = new HashMap<>(Map.of("key", parentKey));
            String sql = "delete from " + join.meta.table + " where " + EntityMeta.column(childFk) + " = :key";
            // An empty kept list would make an invalid "not in ()", so the clause is dropped and
            // every child of the key is deleted.
            if (!kept.isEmpty()) {
                sql += " and " + join.meta.idColumn() + " not in (:kept)";
                params.put("kept", kept);
            }
            dsConf.getTemplate().update(sql, params);
        }
        for (Object child : list) {
            // Each child's foreign key is overwritten with the parent's key before it is saved.
            EntityMeta.set(childFk, child, parentKey);
            save(dsConf, join, child);
        }
    }

    /** {childField, parentField} of the parent's {@link Assoc} towards the join's class. */
    private static String[] fkThere(Mapping parent, Mapping join) {
        Assoc assoc = parent.meta.associationOf(join.meta.type).getAnnotation(Assoc.class);
        if (assoc == null) throw new IllegalStateException("No @Assoc on the association to " + join.meta.type);
        // Example: "srcid = id" splits and trims to {"srcid", "id"}. A value without "=" makes
        // fk[1] throw ArrayIndexOutOfBoundsException.
        String[] fk = assoc.fkThere().split("=");
        return new String[] { fk[0].trim(), fk[1].trim() };
    }
}
