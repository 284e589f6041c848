/*
 * A request-logging filter that tags each request's log context with a random request id and, when
 * authenticated, the user name. It masks password values in the logged before and after messages
 * and hides bodies of /oauth/ requests entirely. The MDC values are set before the opening log
 * line and cleared only after the closing one, so both lines carry them.
 */
package cz.nn.common.spring.web.filter;

import jakarta.servlet.http.HttpServletRequest;

import java.util.UUID;

import org.slf4j.MDC;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.web.filter.CommonsRequestLoggingFilter;

public class UuidMdcEnhanceFilter extends CommonsRequestLoggingFilter {
    /**
     * Group 1 keeps the key and colon, and group 2 is the quoted value that gets replaced.
     */
    private static String OBFUSCATE_JSON_REGEX = "(\"password\"\\s*:\\s*)(\"[^\"]*\")";
    private static String OBFUSCATE_PARAM_REGEX = "(password\\s*=\\s*)([^\"]*)";

    @Override
    protected void beforeRequest(HttpServletRequest request, String message) {
        // A fresh id is made per request, and the put runs before super.beforeRequest so that log
        // line already carries it.
        MDC.put("requestUuid", UUID.randomUUID().toString());
        String principal = getPrincipal();
        if (principal != null) {
            MDC.put("userId", principal);
        }

        super.beforeRequest(request, toSafeMessage(message));
    }

    @Override
    protected void afterRequest(HttpServletRequest request, String message) {
        super.afterRequest(request, toSafeMessage(message));
        // MDC.clear removes every key on this thread, not just the two set above. It runs after
        // logging so the closing line still has them.
        MDC.clear();
    }

    private String toSafeMessage(String message) {
        // nothing to mask when no password is mentioned
        if (!message.contains("password")) return message;

        // Example: {"password" : "abc"} becomes {"password" : "xxxxx"}.
        message = message.replaceAll(OBFUSCATE_JSON_REGEX, "$1\"xxxxx\"");
        // [^"]* is greedy, so in "password=abc&user=x" everything up to the next quote or the end
        // is masked, giving "password=xxxxx".
        message = message.replaceAll(OBFUSCATE_PARAM_REGEX, "$1xxxxx");
        return message;
    }

    @Override
    protected String getMessagePayload(HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        // Any URI containing "/oauth/" has its payload replaced before logging.
        if (requestURI.contains("/oauth/")) {
            return "*************";
        } else {
            return super.getMessagePayload(request);
        }
    }

    /**
     * A String principal is used as-is, a Spring User gives its username, and any other type falls
     * back to toString.
     */
    private static String getPrincipal() {
        SecurityContext context = SecurityContextHolder.getContext();
        if (context == null) return null;

        Authentication authentication = context.getAuthentication();
        if (authentication == null) return null;

        Object principal = authentication.getPrincipal();
        if (principal == null) return null;

        if (principal instanceof String) return (String) principal;
        if (principal instanceof User) return ((User) principal).getUsername();

        return principal.toString();
    }
}
