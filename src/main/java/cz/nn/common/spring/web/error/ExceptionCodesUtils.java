/*
 * Builds an AxisErrorResponse from an ExceptionCodes entry by filling its message template with
 * the supplied parameters and also keeping those parameters as strings.
 */
package cz.nn.common.spring.web.error;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ExceptionCodesUtils {

    private ExceptionCodesUtils() {
        throw new IllegalStateException("Utility class");
    }

    public static AxisErrorResponse prepareAxisErrorResponse(ExceptionCodes exceptionCodes, int errorCode, Object... params) {
        List<String> stringParams;
        // A List passed as the only leading argument is unpacked, so its elements become the
        // format arguments; for example prepareAxisErrorResponse(code, 400, List.of("a", 1))
        // formats with "a" and 1, not with the list itself.
        if(params.length > 0 && params[0] instanceof List) {
            @SuppressWarnings("unchecked")
            List<Object> objectParams = (List<Object>) params[0];
            stringParams = new ArrayList<>(objectParams.stream().map(Objects::toString).toList());
            params = objectParams.toArray();
        }else {
            stringParams = Arrays.stream(params).map(Objects::toString).toList();
        }
        // Apostrophes are doubled so MessageFormat prints them literally; an unescaped quote in
        // "Can't find {0}" would start a quoted section and leave {0} unreplaced.
        return new AxisErrorResponse(MessageFormat.format(exceptionCodes.getMessage().replace("'", "''"), params), exceptionCodes.getKey(), stringParams, errorCode);
    }

}
