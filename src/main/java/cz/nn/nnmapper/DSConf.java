package cz.nn.nnmapper;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Data source configuration of the mapper. Its connections take part in Spring's transactions.
 */
public class DSConf {

    private final NamedParameterJdbcTemplate template;

    public DSConf(DataSource dataSource) {
        this.template = new NamedParameterJdbcTemplate(dataSource);
    }

    NamedParameterJdbcTemplate getTemplate() {
        return template;
    }
}
