/*
 * Empties or removes database tables reached through a DataSource. truncate reads the schema's
 * base tables from information_schema and keeps those the truncate decider accepts. It then
 * disables every trigger on them, deletes all rows and re-enables the triggers in a finally block.
 * The decider accepts every table until setTruncateDecider replaces it, so call that before
 * truncate to narrow the set. dropPublic separately drops the public schema with cascade.
 */
package cz.nn.dbutil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TablesTruncater {

  private static final Logger LOGGER = LoggerFactory.getLogger(TablesTruncater.class);

  private static final String LIST_TABLES = "select * from information_schema.tables where table_schema=? and table_type='BASE TABLE'";

  /**
   * Called once per listed table name; true puts that table into the delete set.
   */
  private Function<String, Boolean> truncateDecider = t -> true;

  private DataSource dataSource;

  public TablesTruncater(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  public void dropPublic() {
    LOGGER.info("Dropping schema {}...", "public");
    try (Connection connection = dataSource.getConnection()) {
      Statement statement = connection.createStatement();
      statement.execute("drop schema if exists public cascade;");
    } catch (SQLException e) {
      throw new RuntimeException("Unable to drop public schema", e);
    }
    LOGGER.info("Dropping finished");
  }

  /**
   * Deletes all rows from the tables of the given schema accepted by the truncate decider.
   * Loop tables can prevent truncating so all triggers are disabled first
   *
   * @param schema database schema
   */
  public void truncate(String schema) {
    LOGGER.info("Truncating tables in schema {}...", schema);
    try (Connection connection = dataSource.getConnection()) {
      PreparedStatement listTables = connection.prepareStatement(LIST_TABLES);
      listTables.setString(1, schema);

      List<String> tableNames = new ArrayList<>();
      ResultSet rs = listTables.executeQuery();
      // All names are collected and the result set closed before any ALTER or DELETE runs on the
      // same connection.
      while (rs.next()) {
        String tableName = rs.getString("table_name");
        if (truncateDecider.apply(tableName)) {
          tableNames.add(tableName);
        }
      }

      rs.close();

      try {
        // Every chosen table has its triggers disabled before the first delete, so no trigger
        // fires while rows are removed in any order.
        for (String tableName : tableNames) {
          Statement disableTriggers = connection.createStatement();
          disableTriggers.execute("ALTER TABLE " + quoteIdentifier(schema) + "." + quoteIdentifier(tableName)
              + " DISABLE TRIGGER ALL");
        }

        for (String tableName : tableNames) {
          LOGGER.trace("Truncating {}", tableName);
          Statement truncate = connection.createStatement();
          truncate.execute("DELETE FROM " + quoteIdentifier(schema) + "." + quoteIdentifier(tableName));
        }
      } finally {
        // Runs even when a disable or delete fails, so triggers are switched back on before the
        // exception leaves the method.
        for (String tableName : tableNames) {
          Statement enableTriggers = connection.createStatement();
          enableTriggers.execute("ALTER TABLE " + quoteIdentifier(schema) + "." + quoteIdentifier(tableName)
              + " ENABLE TRIGGER ALL");
        }
      }

    } catch (SQLException e) {
      throw new RuntimeException("Unable to truncate tables", e);
    }
    LOGGER.info("Truncating finished");
  }

  public void setTruncateDecider(Function<String, Boolean> truncateDecider) {
    this.truncateDecider = truncateDecider;
  }

  // quotes an identifier exactly as stored in information_schema
  private static String quoteIdentifier(String name) {
    // Doubles embedded quotes and wraps the name, so my"tab becomes "my""tab", and the case is
    // kept as stored.
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }
}
