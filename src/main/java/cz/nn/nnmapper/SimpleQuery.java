/*
 * Query holding a fixed SQL tail and its own copy of the named parameters; the second constructor
 * derives an extended query from an existing one.
 */
package cz.nn.nnmapper;

import java.util.HashMap;
import java.util.Map;

public class SimpleQuery implements Query {

    private final String tail;

    private final Map<String, Object> params;

    public SimpleQuery(String tail, Map<String, ?> params) {
        // A null tail becomes empty so toSql still produces text without the word null.
        this.tail = tail == null ? "" : tail;
        // Copied into a new map, so later changes to the caller's map do not reach this query.
        this.params = new HashMap<>(params);
    }

    /**
     * The given query with more tail appended and more parameters.
     */
    public SimpleQuery(SimpleQuery query, String moreTail, Map<String, ?> params) {
        // Goes through the first constructor, which copies the original parameters, so additions
        // here never change the original query. A parameter with the same name overrides the
        // original value.
        this(query.tail + moreTail, query.params);
        this.params.putAll(params);
    }

    @Override
    public String getTail() {
        return tail;
    }

    @Override
    public Map<String, ?> getParams() {
        return params;
    }
}
