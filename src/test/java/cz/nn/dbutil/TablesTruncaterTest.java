/*
 * Runs TablesTruncater against the test PostgreSQL database. The first test builds a throwaway
 * schema with tables, a view and a trigger, truncates only the tables the decider accepts, and
 * checks that the trigger works again afterwards. The second test creates a separate database,
 * removes its public schema through dropPublic and drops the database again.
 */
package cz.nn.dbutil;

import static org.assertj.core.api.Assertions.assertThat;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TablesTruncaterTest {

    @Autowired
    private DataSource dataSource;

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * The JDBC url of the test database; its last path segment is used as a base for the second
     * database name.
     */
    @Value("${spring.datasource.url}")
    private String url;

    @Test
    void truncatesTheAcceptedTablesOfASchemaAndEnablesTriggersAgain() {
        // Both kept and emptied start with one row, and an insert into emptied writes its id into
        // log through the trigger.
        jdbc.execute("drop schema if exists truncater cascade; create schema truncater;"
                + " create table truncater.kept (id int); create table truncater.emptied (id int); create table truncater.log (id int);"
                + " create view truncater.emptied_view as select * from truncater.emptied;"
                + " insert into truncater.kept values (1); insert into truncater.emptied values (1);"
                + " create function truncater.log() returns trigger language plpgsql as 'begin insert into truncater.log values (new.id); return new; end';"
                + " create trigger logged after insert on truncater.emptied for each row execute function truncater.log()");

        TablesTruncater truncater = new TablesTruncater(dataSource);
        // The decider receives bare table names, without the schema; it rejects kept, so only that
        // table keeps its row.
        truncater.setTruncateDecider(table -> !table.equals("kept"));
        truncater.truncate("truncater");

        assertThat(jdbc.queryForObject("select count(*) from truncater.kept", Integer.class)).isEqualTo(1);
        assertThat(jdbc.queryForObject("select count(*) from truncater.emptied", Integer.class)).isZero();
        jdbc.update("insert into truncater.emptied values (2)");
        // One row in log after the new insert shows that the trigger on emptied fires again after
        // truncation.
        assertThat(jdbc.queryForObject("select count(*) from truncater.log", Integer.class)).isEqualTo(1);
        // The schema is dropped so the next run starts clean.
        jdbc.execute("drop schema truncater cascade");
    }

    @Test
    void dropsThePublicSchemaOfItsOwnDatabase() {
        // For a url ending in "/app" this gives "app_drop_public", which sits next to the test
        // database on the same server.
        String name = url.substring(url.lastIndexOf('/') + 1) + "_drop_public";
        jdbc.execute("drop database if exists " + name);
        jdbc.execute("create database " + name);
        // With suppressClose set to true, one connection is reused for every call on this data
        // source.
        SingleConnectionDataSource other = new SingleConnectionDataSource(url + "_drop_public", "security", "security", true);
        try {
            new JdbcTemplate(other).execute("create table dropped (id int)");
            new TablesTruncater(other).dropPublic();
            // After dropPublic, pg_namespace has no schema named public in that database.
            assertThat(new JdbcTemplate(other).queryForObject("select count(*) from pg_namespace where nspname = 'public'", Integer.class)).isZero();
        } finally {
            // PostgreSQL refuses to drop a database while connections to it are open, so the
            // connection is closed first.
            other.destroy();
            jdbc.execute("drop database " + name);
        }
    }
}
