package cz.nn.nnmapper;

import java.util.List;

/**
 * Joined entities that fill the parent's {@code List} of this class.
 */
public class ToMany extends Mapping {

    public ToMany(Class<?> type) {
        super(type);
    }

    public ToMany withAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public ToMany withNonInsertableNulls() {
        this.nonInsertableNulls = true;
        return this;
    }

    /** On save, children no longer in the parent's list are deleted; on delete, children go first. */
    public ToMany withDeleteOrphan() {
        this.deleteOrphan = true;
        return this;
    }

    public ToMany withJoins(Mapping... joins) {
        this.joins.addAll(List.of(joins));
        return this;
    }
}
