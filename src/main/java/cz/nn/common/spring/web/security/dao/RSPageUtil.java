/*
 * Runs a paged and sorted select through the mapper and wraps the result in a Spring Data Page.
 * The Pageable's sort orders become an ORDER BY fragment, and every property is checked to be a
 * plain identifier before being concatenated. A separate count query runs only when the page comes
 * back full.
 */
package cz.nn.common.spring.web.security.dao;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Query;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.dbprofile.PostgresPagingAndSorting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

public class RSPageUtil {
    /**
     * Matches a single character; the check is applied to one character at a time.
     */
    private static final Pattern allowedCharacters = Pattern.compile("[a-zA-Z_0-9]");

    public static <T> Page<T> selectPagedResult(DSConf dsConf, Relation<T> relation, Pageable pageable, Query query, String orderAlias){
        if(orderAlias == null) throw new IllegalArgumentException("orderAlias is null");

        // Each order becomes alias.property direction, joined by commas; for example, alias r with
        // sorts name ASC and id DESC gives "r.name ASC, r.id DESC".
        var postgresPagingAndSorting = new PostgresPagingAndSorting(
                pageable.getSort()
                        .get()
                        .map(o -> orderAlias + "." + checkPureColumnIdentAndReturn(o.getProperty()) + " " + o.getDirection())
                        .collect(Collectors.joining(", ")),
                pageable.getPageSize(),
                pageable.getPageNumber(),
                query);

        var entities = relation.selectMany(dsConf, postgresPagingAndSorting);
        // If fewer rows than the page size come back, their number is used as the count, which
        // saves a query; for example, page size 20 with 7 rows gives 7.
        long count = pageable.getPageSize() > entities.size() ? entities.size() : relation.selectCount(dsConf, query);

        return new PageImpl<>(entities, pageable, count);
    }

    /**
     * Rejects any character outside letters, digits and underscore; an empty property passes
     * unchanged.
     */
    private static String checkPureColumnIdentAndReturn(String str) {
        for (int i = 0; i < str.length(); i++) {
            final char charAt = str.charAt(i);
            String strLetter = String.valueOf(charAt);

            final Matcher matcher = allowedCharacters.matcher(strLetter);
            if (!matcher.find()) {
                throw new IllegalArgumentException("Not valid column name " + str);
            }
        }
        return str;
    }
}
