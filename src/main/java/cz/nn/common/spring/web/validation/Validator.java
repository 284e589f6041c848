/*
 * Collects field-level validation failures through chained check calls and turns them into one
 * AxisErrorException when throwExceptionIfFailed is called. Each failed check appends a DATA_FIELD
 * error whose message supplier is evaluated only on failure. The keyed check also gathers message
 * parameters and a message key for the response, and the top-level message is built only when
 * throwing.
 */
package cz.nn.common.spring.web.validation;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.LocationType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.helpers.MessageFormatter;
import org.springframework.http.HttpStatus;

public class Validator {

  private final Supplier<String> msgSupplier;
  private final List<AxisErrorResponse.ConcreteErrorData> errors = new ArrayList<>();
  private final List<String> msgParams = new ArrayList<>();
  /**
   * Overwritten by every failing keyed check, so the last such failure's key is sent.
   */
  private String msgKey = null;

  public Validator(Supplier<String> msgSupplier) {
    this.msgSupplier = msgSupplier;
  }

  public Validator(String message) {
    this.msgSupplier = () -> message;
  }

  /**
   * Does nothing when no check failed. The errors are never cleared, so calling it again after a
   * failure throws again.
   */
  public void throwExceptionIfFailed(HttpStatus status) {
    if (!errors.isEmpty()) {
      AxisErrorResponse resp = new AxisErrorResponse(msgSupplier.get(), status);
      resp.getError().setMessageKey(msgKey);
      resp.getError().setMessageParams(msgParams);
      resp.getError().setErrors(errors);
      throw new AxisErrorException(resp);
    }
  }

  public Validator check(boolean value, String field, Supplier<String> msgSupplier) {
    if (!value) {
      AxisErrorResponse.ConcreteErrorData error = new AxisErrorResponse.ConcreteErrorData();
      error.setLocation(field);
      error.setLocationType(LocationType.DATA_FIELD);
      // Reason is always the fixed value "UNKNOWN".
      error.setReason("UNKNOWN");
      error.setMessage(msgSupplier.get());
      errors.add(error);
    }
    return this;
  }

  public Validator check(String msgKey, String fieldValue, boolean value, String field, String message) {
    if (!value) {
      // Parameters build up across all failing keyed checks, while only the key is replaced.
      msgParams.add(fieldValue);
      this.msgKey = msgKey;
    }
    return this.check(value, field, () -> message);
  }

  public Validator check(boolean value, String field, String message) {
    return this.check(value, field, () -> message);
  }

  /**
   * Formatting with slf4j {} placeholders is deferred until the check fails.
   */
  public Validator check(boolean value, String field, String messagePattern, Object arg) {
    return this.check(value, field, () -> MessageFormatter.format(messagePattern, arg).getMessage());
  }

  public Validator check(boolean value, String field, String messagePattern, Object arg1, Object arg2) {
    return this.check(value, field, () -> MessageFormatter.format(messagePattern, arg1, arg2).getMessage());
  }

  public Validator checkNotNull(Object any, String field) {
    // For example, a null value with field "name" yields "name must not be null".
    return check((any != null), field, "{} must not be null", field);
  }
}
