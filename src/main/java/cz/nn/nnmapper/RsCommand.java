/*
 * Static helper that runs a named-parameter SQL query for a single scalar through DSConf's
 * template; queryForObject throws when the result is not exactly one row.
 */
package cz.nn.nnmapper;

import java.util.Map;

public class RsCommand {

    private RsCommand() {
    }

    public static <T> T selectOneScalar(DSConf dsConf, Class<T> type, String sql, Map<String, ?> params) {
        return dsConf.getTemplate().queryForObject(sql, params, type);
    }
}
