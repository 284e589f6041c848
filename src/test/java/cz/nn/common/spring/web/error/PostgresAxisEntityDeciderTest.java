/*
 * Runs in a full Spring Boot context against the test database and checks which HTTP status
 * AxisResponseEntityDecider picks for an exception. Mapper and Spring exceptions map to 404 or
 * 403, a real unique-constraint failure from JDBC maps to 409, and any exception the decider does
 * not handle gives null.
 */
package cz.nn.common.spring.web.error;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

import cz.nn.nnmapper.exception.NoRecordException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.access.AccessDeniedException;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PostgresAxisEntityDeciderTest {

    @Autowired
    private AxisResponseEntityDecider decider;

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void decidesTheStatusOfMapperAndDatabaseErrors() {
        // A missing record from either the mapper or Spring's JDBC layer gives 404, and an access
        // denial gives 403; an unrelated exception gives null instead of a response.
        assertThat(decider.decide(new NoRecordException("gone")).getStatusCode().value()).isEqualTo(404);
        assertThat(decider.decide(new EmptyResultDataAccessException(1)).getStatusCode().value()).isEqualTo(404);
        assertThat(decider.decide(new AccessDeniedException("no")).getStatusCode().value()).isEqualTo(403);
        assertThat(decider.decide(new IllegalStateException("other"))).isNull();

        // The insert is expected to break the unique constraint on sec_roles.name; the decider
        // turns that into 409 with the column name as its message.
        DataAccessException duplicate = catchThrowableOfType(DataAccessException.class,
                () -> jdbc.update("insert into sec_roles (name) values ('admin')"));
        ResponseEntity<AxisErrorResponse> conflict = decider.decide(duplicate);
        assertThat(conflict.getStatusCode().value()).isEqualTo(409);
        assertThat(conflict.getBody().getError().getMessage()).isEqualTo("name");
        // A SQL syntax error is also a DataAccessException, but it is not a constraint failure, so
        // the decider returns null.
        assertThat(decider.decide(catchThrowableOfType(DataAccessException.class, () -> jdbc.update("select nothing")))).isNull();
    }
}
