package cz.nn.nnmapper.dbprofile;

import cz.nn.nnmapper.Query;

import java.util.Map;

/**
 * A page of root entities of a query, in the given order. Roots are ranked with {@code dense_rank}, so a page
 * counts root entities, not joined rows. A page size of 0 (or {@code Integer.MAX_VALUE}) means all rows.
 */
public class PostgresPagingAndSorting implements Query {

    private final String orderBy;
    private final int pageSize;
    private final int pageNumber;
    private final Query query;

    public PostgresPagingAndSorting(String orderBy, int pageSize, int pageNumber, Query query) {
        this.orderBy = orderBy;
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
        this.query = query;
    }

    @Override
    public String getTail() {
        return query.getTail();
    }

    @Override
    public Map<String, ?> getParams() {
        return query.getParams();
    }

    @Override
    public String toSql(String columns, String from, String rootId) {
        String order = (orderBy == null || orderBy.isBlank() ? "" : orderBy + ", ") + rootId;
        String sql = "select * from (select " + columns + ", dense_rank() over (order by " + order + ") nn_rank "
                + from + " " + getTail() + ") nn_page";
        if (pageSize > 0 && pageSize != Integer.MAX_VALUE) {
            long offset = (long) pageSize * pageNumber;
            sql += " where nn_rank > " + offset + " and nn_rank <= " + (offset + pageSize);
        }
        return sql + " order by nn_rank";
    }
}
