package cz.nn.nnmapper;

import java.util.Map;

/**
 * SQL tail (joins, conditions, order) that follows {@code select <columns> from <table> <alias>}, with its named parameters.
 */
public interface Query {

    String getTail();

    Map<String, ?> getParams();

    /**
     * Builds the whole select from the columns, the {@code from <table> <alias>} part and the root's id column.
     */
    default String toSql(String columns, String from, String rootId) {
        return "select " + columns + " " + from + " " + getTail();
    }
}
