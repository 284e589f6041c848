/*
 * Runs Bean Validation on an object and reports failures as an AxisErrorException with a 422
 * status. validate delegates to the injected Validator and throws only when violations exist; the
 * static converter also serves violations collected elsewhere.
 */
package cz.nn.validation.util;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.common.spring.web.error.ReasonType;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.util.Set;

import org.springframework.http.HttpStatus;

public class ValidatorHelper<T> {

    private final Validator validator;

    public ValidatorHelper(Validator validator) {
        this.validator = validator;
    }

    public void validate(T object) {
        Set<ConstraintViolation<T>> violations = validator.validate(object);
        if (!violations.isEmpty()) {
            throw toAxisErrorException(violations);
        }
    }

    /**
     * 422 with one data-field error per violation.
     */
    public static AxisErrorException toAxisErrorException(Set<? extends ConstraintViolation<?>> violations) {
        AxisErrorResponse resp = ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.REQUEST_DATA_INVALID, HttpStatus.UNPROCESSABLE_ENTITY.value());
        for (ConstraintViolation<?> violation : violations) {
            // The property path becomes the field name, so a failed check on address.city is
            // reported under address.city with the constraint's own message and reason
            // INVALID_DATA.
            resp.getError().addDataFieldError(violation.getPropertyPath().toString(), ReasonType.INVALID_DATA.name(), violation.getMessage());
        }
        return new AxisErrorException(resp);
    }
}
