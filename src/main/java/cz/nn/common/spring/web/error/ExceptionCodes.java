/*
 * Error codes expose a message template and a dotted key derived from the enum constant name.
 */
package cz.nn.common.spring.web.error;

public interface ExceptionCodes {
    String getMessage();
    /**
     * Only enums can implement this, because the cast to Enum fails otherwise; for example
     * FIELD_NOT_NULL yields the key field.not.null.
     */
    default String getKey() {
        return ((Enum<?>)this).name().toLowerCase().replace("_", ".");
    }
}
