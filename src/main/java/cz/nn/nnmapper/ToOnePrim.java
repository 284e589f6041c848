package cz.nn.nnmapper;

import java.util.List;

/**
 * A joined entity that fills the parent's field of this class (loaded only, never saved through the parent).
 */
public class ToOnePrim extends Mapping {

    public ToOnePrim(Class<?> type) {
        super(type);
    }

    public ToOnePrim withAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public ToOnePrim withNonInsertableNulls() {
        this.nonInsertableNulls = true;
        return this;
    }

    public ToOnePrim withJoins(Mapping... joins) {
        this.joins.addAll(List.of(joins));
        return this;
    }
}
