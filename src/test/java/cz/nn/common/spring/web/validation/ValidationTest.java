/*
 * Checks the two request-validation helpers. Validator collects failed checks and throws a single
 * AxisErrorException with the status it is given. Verify throws a ResponseStatusException with a
 * fixed status and a message with its placeholders filled in. Passing checks throw nothing.
 */
package cz.nn.common.spring.web.validation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;

import java.util.List;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

class ValidationTest {

    /**
     * Gives "none" when nothing is thrown, otherwise "status reason", so one list can compare many
     * calls.
     */
    private static String status(ThrowingCallable call) {
        ResponseStatusException e = catchThrowableOfType(call, ResponseStatusException.class);
        return e == null ? "none" : e.getStatusCode().value() + " " + e.getReason();
    }

    @Test
    void validatorThrowsCollectedFieldErrorsOnRequest() {
        // The first two checks fail and the third passes; the overall message is only built from
        // the supplier.
        Validator failed = new Validator(() -> "invalid user").checkNotNull(null, "name")
                .check("age.invalid", "-1", false, "age", "bad age").check("other.key", "x", true, "f", "ok");

        AxisErrorException ex = catchThrowableOfType(() -> failed.throwExceptionIfFailed(HttpStatus.BAD_REQUEST), AxisErrorException.class);

        AxisErrorResponse.ErrorData e = ex.getAxisErrorResponse().getError();
        // The status comes from the throw call, the message from the supplier, and the key and
        // parameters from the failed check with the explicit key.
        assertThat(List.of(e.getCode(), e.getMessage(), e.getMessageKey(), e.getMessageParams()))
                .containsExactly(400, "invalid user", "age.invalid", List.of("-1"));
        // Only failed checks appear, in the order they were called, each located at its field
        // name.
        assertThat(e.getErrors()).extracting(d -> d.getLocation() + ": " + d.getMessage() + " " + d.getLocationType())
                .containsExactly("name: name must not be null DATA_FIELD", "age: bad age DATA_FIELD");
        // When every check passes, throwExceptionIfFailed returns normally.
        assertThatCode(() -> new Validator("m").checkNotNull(1, "f").check(true, "f", "m").throwExceptionIfFailed(HttpStatus.BAD_REQUEST))
                .doesNotThrowAnyException();
    }

    @Test
    void verifyThrowsStatusWithFormattedMessage() {
        // The {} placeholders are filled in order from the arguments or from the supplied
        // template; isTrue, processable and notNull give 422, and noConflict gives 409.
        assertThat(List.of(status(() -> Verify.isTrue(false, "a")), status(() -> Verify.processable(false, "b {}", 1)),
                status(() -> Verify.processable(false, () -> "c {} {}", 1, 2)), status(() -> Verify.notNull(null, "d")),
                status(() -> Verify.noConflict(false, "e {} {}", 1, 2)), status(() -> Verify.noConflict(false, () -> "f"))))
                .containsExactly("422 a", "422 b 1", "422 c 1 2", "422 d", "409 e 1 2", "409 f");
        // True conditions and non-null values throw nothing.
        assertThat(List.of(status(() -> Verify.isTrue(true, "a")),
                status(() -> Verify.notNull(1, "d")), status(() -> Verify.noConflict(true, "e {} {}", 1, 2)))).containsOnly("none");
    }
}
