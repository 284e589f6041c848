/*
 * Builds a paged and sorted Postgres query from a Spring Pageable, then runs it together with a
 * count query to produce a Page. Sort properties are translated through a caller-supplied map, so
 * only mapped names can be sorted on. Unmapped names are rejected. The filter condition and
 * parameters go into both the data query and the count query, but only the data query gets
 * ordering and paging.
 */
package cz.nn.nnmapper.pagingsorting;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Query;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.SimpleQuery;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

public class PostgresPageUtil {

  public static Query createPagingQuery(Pageable pageable,
                                        Map<String, String> remapSortName,
                                        String sortingColumnAlias,
                                        Query conditionAndParams) {

    PostgresPagingAndSortingAndFilter.Builder builder = new PostgresPagingAndSortingAndFilter.Builder();
    // Default ordering by the alias's name column, replaced below when the request carries a sort.
    builder.setOrderColumns(sortingColumnAlias + ".name");

    if (pageable != null && pageable.getSort().isSorted()) {
      // For example, sort createdAt DESC with map createdAt→created_at and alias t gives
      // "t.created_at DESC". Multiple orders are joined with commas.
      builder.setOrderColumns(pageable.getSort().get()
          .map(o -> sortingColumnAlias + "." + remapSortName(remapSortName,o.getProperty()) + " " + o.getDirection())
          .collect(Collectors.joining(", ")));
    }

    // An unpaged or null pageable leaves page size and number unset on the builder.
    if (pageable != null && pageable.isPaged()) {
      builder.setPageSize(pageable.getPageSize());
      builder.setPageNumber(pageable.getPageNumber());
    }

    if (conditionAndParams != null) {
      builder.setConditionAndParams(conditionAndParams);
    }

    return builder.build();
  }

  /**
   * Throws IllegalArgumentException for any sort property missing from the map, which fails the
   * whole query.
   */
  private static String remapSortName(Map<String, String> remapSortName, String name) {
    String newName = remapSortName.get(name);
    if (newName == null) {
        throw new IllegalArgumentException("Sorting column " + name + " not supported");
    }
    return newName;
  }

  public static <T> Page<T> selectPagedResult(DSConf dsConf,
                                              Relation<T> relation,
                                              Pageable pageable,
                                              Map<String, String> remapSortName,
                                              String sortingColumnAlias,
                                              String condition,
                                              Map<String, Object> parameters) {

    SimpleQuery simpleQuery = new SimpleQuery(condition, parameters);

    Query pagingQuery = createPagingQuery(pageable, remapSortName, sortingColumnAlias, simpleQuery);

    List<T> entities = relation.selectMany(dsConf, pagingQuery);

    // Pageable must be non-null here, unlike in createPagingQuery. When unpaged or sized
    // Integer.MAX_VALUE, the count is taken from the fetched list, skipping the extra count query.
    long count = pageable.isPaged() && pageable.getPageSize() != Integer.MAX_VALUE
        ? relation.selectCount(dsConf, simpleQuery) : entities.size();

    return new PageImpl<>(entities, pageable, count);
  }

}
