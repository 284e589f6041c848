package cz.nn.nnmapper;

import java.util.ArrayList;
import java.util.List;

/**
 * An entity class under an alias, with the joined entities below it.
 * The root is a {@link Relation}; the joined ones are {@link ToMany} and {@link ToOnePrim}.
 */
public abstract class Mapping {

    final EntityMeta meta;
    final List<Mapping> joins = new ArrayList<>();
    String alias;
    boolean nonInsertableNulls;
    boolean deleteOrphan;

    Mapping(Class<?> type) {
        this.meta = EntityMeta.of(type);
    }

    String alias() {
        return alias != null ? alias : meta.table;
    }

    /** This mapping and all mappings joined below it, parents first. */
    List<Mapping> all() {
        List<Mapping> result = new ArrayList<>();
        result.add(this);
        joins.forEach(j -> result.addAll(j.all()));
        return result;
    }
}
