package cz.nn.common.spring.web.validation;

import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.helpers.MessageFormatter;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class Verify {

  /**
   * @throws ResponseStatusException with status 422 and given message when expression is false
   */
  public static void isTrue(boolean expression, String message) {
    if (!expression) {
      throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, message);
    }
  }

  // synonym for isTrue
  /**
   * @throws ResponseStatusException with status 422 and given message when expression is false
   */
  public static void processable(boolean expression, String message) {
    if (!expression) {
      throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, message);
    }
  }

  /**
   * @throws ResponseStatusException with status 422 and given message when expression is false
   */
  public static void processable(boolean expression, String messagePattern, Object arg) {

    if (!expression) {
      String message = MessageFormatter.format(messagePattern, arg).getMessage();
      throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, message);
    }

  }

  /**
   * @throws ResponseStatusException with status 422 and given message when expression is false
   */
  public static void processable(boolean expression, String messagePattern, Object arg1, Object arg2) {
    if (!expression) {
      String message = MessageFormatter.format(messagePattern, arg1, arg2).getMessage();
      throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, message);
    }
  }

  /**
   * @throws ResponseStatusException with status 422 and given message when expression is false
   */
  public static void processable(boolean expression, Supplier<String> supplier) {
    if (!expression) {
      throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, safeGet(supplier));
    }
  }

  /**
   * @throws ResponseStatusException with status 422 and given message when expression is false
   */
  public static void processable(boolean expression, Supplier<String> supplier, Object arg) {
    if (!expression) {
      String message = MessageFormatter.format(safeGet(supplier), arg).getMessage();
      throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, message);
    }
  }

  /**
   * @throws ResponseStatusException with status 422 and given message when expression is false
   */
  public static void processable(boolean expression, Supplier<String> supplier, Object arg1, Object arg2) {
    if (!expression) {
      String message = MessageFormatter.format(safeGet(supplier), arg1, arg2).getMessage();
      throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, message);
    }
  }

  /**
   * @throws ResponseStatusException with status 409 and given message when expression is false
   */
  public static void noConflict(boolean expression, String message) {

    if (!expression) {
      throw new ResponseStatusException(HttpStatus.CONFLICT, message);
    }

  }

  /**
   * @throws ResponseStatusException with status 409 and given message when expression is false
   */
  public static void noConflict(boolean expression, String messagePattern, Object arg) {

    if (!expression) {
      String message = MessageFormatter.format(messagePattern, arg).getMessage();
      throw new ResponseStatusException(HttpStatus.CONFLICT, message);
    }

  }

  /**
   * @throws ResponseStatusException with status 409 and given message when expression is false
   */
  public static void noConflict(boolean expression, String messagePattern, Object arg1, Object arg2) {

    if (!expression) {
      String message = MessageFormatter.format(messagePattern, arg1, arg2).getMessage();
      throw new ResponseStatusException(HttpStatus.CONFLICT, message);
    }

  }

  /**
   * @throws ResponseStatusException with status 409 and given message when expression is false
   */
  public static void noConflict(boolean expression, Supplier<String> supplier) {

    noConflict(expression, safeGet(supplier));

  }

  /**
   * @throws ResponseStatusException with status 409 and given message when expression is false
   */
  public static void noConflict(boolean expression, Supplier<String> supplier, Object arg) {

    if (!expression) {
      String message = MessageFormatter.format(safeGet(supplier), arg).getMessage();
      throw new ResponseStatusException(HttpStatus.CONFLICT, message);
    }

  }

  /**
   * @throws ResponseStatusException with status 409 and given message when expression is false
   */
  public static void noConflict(boolean expression, Supplier<String> supplier, Object arg1, Object arg2) {

    if (!expression) {
      String message = MessageFormatter.format(safeGet(supplier), arg1, arg2).getMessage();
      throw new ResponseStatusException(HttpStatus.CONFLICT, message);
    }

  }

  /**
   * @throws ResponseStatusException with status 422 and given message when object is null
   */
  public static void notNull(final Object object, final String message) {
    isTrue(object != null, message);
  }

  /**
   * @throws ResponseStatusException with status 422 and given message when object is null
   */
  public static void notNull(final Object object, final Supplier<String> supplier) {
    processable(object != null, supplier);
  }

  private static String safeGet(Supplier<String> supplier) {
    return Optional.ofNullable(supplier.get()).orElse("");
  }

}
