/*
 * REST advice with three handlers. AxisErrorException already carries its response, and that
 * response's error code becomes the HTTP status. Constraint violations are first turned into such
 * an exception by ValidatorHelper and then take the same path. Other runtime exceptions go to the
 * injected AxisResponseEntityDecider, a PostgresAxisEntityDecider in this application.
 */
package cz.nn.common.spring.web.error;

import cz.nn.validation.util.ValidatorHelper;

import jakarta.validation.ConstraintViolationException;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Answers the exceptions of the REST controllers with an {@link AxisErrorResponse}.
 */
@RestControllerAdvice
public class AxisExceptionHandler {

    private final AxisResponseEntityDecider decider;

    public AxisExceptionHandler(AxisResponseEntityDecider decider) {
        this.decider = decider;
    }

    @ExceptionHandler(AxisErrorException.class)
    public ResponseEntity<AxisErrorResponse> handleAxisError(AxisErrorException ex) {
        AxisErrorResponse response = ex.getAxisErrorResponse();
        // The error code is used directly as the status, so it has to be a three-digit HTTP status
        // such as 400 or 409.
        return ResponseEntity.status(response.getError().getCode()).body(response);
    }

    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<AxisErrorResponse> handleConstraintViolation(ConstraintViolationException ex) {
        // Reuses handleAxisError so validation failures get the same body shape and status rule.
        return handleAxisError(ValidatorHelper.toAxisErrorException(ex.getConstraintViolations()));
    }

    @ExceptionHandler(RuntimeException.class)
    public ResponseEntity<AxisErrorResponse> handleOther(RuntimeException ex) {
        ResponseEntity<AxisErrorResponse> response = decider.decide(ex);
        if (response == null) {
            // Rethrowing hands the exception back to Spring's default handling when the decider
            // has no answer.
            throw ex;
        }
        return response;
    }
}
