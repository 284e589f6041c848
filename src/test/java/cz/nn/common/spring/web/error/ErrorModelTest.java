/*
 * Checks how error responses are built. ExceptionCodesUtils formats a code's message template with
 * its parameters. The AxisErrorException report factories each describe the offending field as a
 * single error entry. The Validate helpers throw for null, empty or invalid input and stay silent
 * otherwise.
 */
package cz.nn.common.spring.web.error;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

import java.util.List;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.Test;

class ErrorModelTest {

    /**
     * Always uses status 422 and returns only the error body, so the checks cover formatting and
     * not the status.
     */
    private static AxisErrorResponse.ErrorData prepare(GeneralExceptionCodes code, Object... params) {
        return ExceptionCodesUtils.prepareAxisErrorResponse(code, 422, params).getError();
    }

    /**
     * Returns "none" when nothing is thrown; otherwise it returns the reason of the first error
     * entry, which lets one list compare many calls at once.
     */
    private static String reason(ThrowingCallable call) {
        AxisErrorException e = catchThrowableOfType(call, AxisErrorException.class);
        return e == null ? "none" : e.getAxisErrorResponse().getError().getErrors().get(0).getReason();
    }

    @Test
    void prepareFormatsMessageAndKey() {
        // The parameters 5, 1 and 3 fill the range template in order and are also stored as
        // strings in messageParams.
        AxisErrorResponse.ErrorData e = prepare(GeneralExceptionCodes.VALUE_OUT_OF_RANGE, 5, 1, 3);

        assertThat(List.<Object>of(e.getCode(), e.getMessage(), e.getMessageKey(), e.getMessageParams()))
                .containsExactly(422, "Value [5] is not in range <1; 3>", "value.out.of.range", List.of("5", "1", "3"));
        // A code without parameters keeps its message exactly as it is.
        assertThat(prepare(GeneralExceptionCodes.DEFAULT_ROLE_CAN_NOT_DELETE).getMessage()).isEqualTo("Default role can't be deleted");
        // A single List argument is expanded like varargs, so it gives the same message and
        // parameters as passing 5, 1, 3 separately.
        AxisErrorResponse.ErrorData listed = prepare(GeneralExceptionCodes.VALUE_OUT_OF_RANGE, List.of(5, 1, 3));
        assertThat(listed.getMessage()).isEqualTo(e.getMessage());
        assertThat(listed.getMessageParams()).isEqualTo(e.getMessageParams());
    }

    @Test
    void reportFactoriesDescribeTheField() {
        // Each row pairs a factory call with "status messageKey reason"; a field-based report
        // always adds the field name "f" as location and DATA_FIELD as location type.
        Object[][] cases = {
            {AxisErrorException.reportDuplicitValue("f"), "409 duplicity.data UNIQUE_CONSTRAINT"},
            {AxisErrorException.reportEmptyValue("f"), "422 field.mandatory EMPTY_DATA"},
            {AxisErrorException.reportNullValue("f"), "422 field.null NULL_DATA"},
            {AxisErrorException.reportInvalidValue("f"), "422 field.invalid INVALID_DATA"},
            {AxisErrorException.reportInvalidValue("f", "d"), "422 field.invalid.desc INVALID_DATA"},
            {AxisErrorException.reportUnique("f", 5), "409 value.already.exists UNIQUE_CONSTRAINT"},
            {AxisErrorException.reportFk("f", 5), "409 value.invalid.in.relate FK_CONSTRAINT"},
            {AxisErrorException.reportInvalidQueryParam("f"), "422 query.parameter.invalid INVALID_QUERY_PARAMETER"},
            {AxisErrorException.reportInvalidQueryParam("f", "d"), "422 query.parameter.invalid.desc INVALID_QUERY_PARAMETER"}};
        for (Object[] c : cases) {
            AxisErrorResponse.ErrorData e = ((AxisErrorException) c[0]).getAxisErrorResponse().getError();
            // containsExactly with one expected string also proves that each factory produces
            // exactly one error entry.
            assertThat(e.getErrors()).extracting(d -> e.getCode() + " " + e.getMessageKey() + " " + d.getReason() + " " + d.getLocation()
                    + " " + d.getLocationType()).containsExactly(c[1] + " f DATA_FIELD");
        }
        // The free-text description passed in becomes part of the message.
        assertThat(AxisErrorException.reportInvalidQueryParam("f", "bad date").getAxisErrorResponse().getError().getMessage()).contains("bad date");
    }

    @Test
    void validateReportsNullEmptyAndInvalidInput() {
        // A null value is reported as NULL_DATA even by notEmpty and notEmptyList, while an empty
        // string or list gives EMPTY_DATA; "+420" is rejected as a phone number.
        assertThat(List.of(reason(() -> Validate.notNull(null, "f")), reason(() -> Validate.notEmpty(null, "f")),
                reason(() -> Validate.notEmpty("", "f")), reason(() -> Validate.notEmptyList(null, "f")),
                reason(() -> Validate.notEmptyList(List.of(), "f")), reason(() -> Validate.mustBeNull("x", "f")),
                reason(() -> Validate.mustBePhoneNumber("+420", "f"))))
                .containsExactly("NULL_DATA", "NULL_DATA", "EMPTY_DATA", "NULL_DATA", "EMPTY_DATA", "INVALID_DATA", "INVALID_DATA");
        // Valid input, including "123" as a phone number, throws nothing.
        assertThat(List.of(reason(() -> Validate.notNull(1, "f")), reason(() -> Validate.notEmpty("a", "f")),
                reason(() -> Validate.notEmptyList(List.of(1), "f")), reason(() -> Validate.mustBeNull(null, "f")),
                reason(() -> Validate.mustBePhoneNumber("123", "f")))).containsOnly("none");
    }
}
