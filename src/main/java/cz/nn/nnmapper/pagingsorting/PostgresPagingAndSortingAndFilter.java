/*
 * Builds a paged, sorted query over a filtering condition from values gathered on a mutable
 * Builder; build() hands them to the parent constructor, which ranks root entities and wraps the
 * condition's tail. Instances come only from the Builder, since the constructor is private.
 */
package cz.nn.nnmapper.pagingsorting;

import cz.nn.nnmapper.Query;
import cz.nn.nnmapper.SimpleQuery;
import cz.nn.nnmapper.dbprofile.PostgresPagingAndSorting;

import java.util.Map;

/**
 * Paging and sorting over a filtering condition, built step by step.
 */
public class PostgresPagingAndSortingAndFilter extends PostgresPagingAndSorting {

    private PostgresPagingAndSortingAndFilter(String orderBy, int pageSize, int pageNumber, Query conditionAndParams) {
        super(orderBy, pageSize, pageNumber, conditionAndParams);
    }

    public static class Builder {

        private String orderColumns;
        /**
         * An unset size stays 0, which the parent treats as no paging, returning every row.
         */
        private int pageSize;
        private int pageNumber;
        /**
         * Defaults to an empty-string SimpleQuery with no parameters, so build() never passes a
         * null condition.
         */
        private Query conditionAndParams = new SimpleQuery("", Map.of());

        public Builder setOrderColumns(String orderColumns) {
            this.orderColumns = orderColumns;
            return this;
        }

        public Builder setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder setPageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
            return this;
        }

        public Builder setConditionAndParams(Query conditionAndParams) {
            this.conditionAndParams = conditionAndParams;
            return this;
        }

        public PostgresPagingAndSortingAndFilter build() {
            return new PostgresPagingAndSortingAndFilter(orderColumns, pageSize, pageNumber, conditionAndParams);
        }
    }
}
