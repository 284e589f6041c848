/*
 * Reads the numeric id of the logged-in user from SecurityContextHolder; only a SimpleUserDetails
 * principal yields an id.
 */
package cz.nn.common.spring.web.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public final class SecurityUtil {

    private SecurityUtil() {
    }

    public static int getCurrentUserId() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Anonymous logins and other principal types, such as a plain User, all fail here with
        // IllegalStateException instead of getting a default id.
        if (authentication == null || !authentication.isAuthenticated()
                || !(authentication.getPrincipal() instanceof SimpleUserDetails)) {
            throw new IllegalStateException("No authenticated user");
        }
        Integer id = ((SimpleUserDetails) authentication.getPrincipal()).getId();
        // Checked before returning because unboxing a null Integer into the int result would throw
        // NullPointerException.
        if (id == null) {
            throw new IllegalStateException("Authenticated user has no id");
        }
        return id;
    }
}
