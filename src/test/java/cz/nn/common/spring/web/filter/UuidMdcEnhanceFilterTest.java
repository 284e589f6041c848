/*
 * Runs UuidMdcEnhanceFilter on a mock POST request and captures its log output with an in-memory
 * logback appender. The test checks that a request UUID sits in the MDC while the chain runs and
 * is removed afterwards. It also checks that the password in both the query string and the JSON
 * body is masked in the logged messages.
 */
package cz.nn.common.spring.web.filter;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class UuidMdcEnhanceFilterTest {

    @Test
    void tagsRequestWithUuidAndMasksPasswords() throws Exception {
        // The cast to the logback Logger is needed to attach a ListAppender; DEBUG makes sure the
        // filter's request messages are recorded.
        Logger logger = (Logger) LoggerFactory.getLogger(UuidMdcEnhanceFilter.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        logger.setLevel(Level.DEBUG);
        UuidMdcEnhanceFilter filter = new UuidMdcEnhanceFilter();
        filter.setIncludeQueryString(true);
        filter.setIncludePayload(true);
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login");
        request.setQueryString("password=secret");
        request.setContentType("application/json");
        request.setContent("{\"password\":\"secret\"}".getBytes(StandardCharsets.UTF_8));
        // A one-element array lets the lambda pass the MDC value out of the chain.
        String[] uuid = new String[1];
        try {
            filter.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
                uuid[0] = MDC.get("requestUuid");
                // The chain consumes the body as a real handler would.
                req.getInputStream().readAllBytes();
            });
        } finally {
            // The logger is shared by the whole JVM, so the appender and level are reset even if
            // the filter throws; a null level makes logback inherit the level again.
            logger.detachAppender(appender);
            logger.setLevel(null);
        }

        // Parsing and printing back the same string shows that the value is a canonical UUID.
        assertThat(UUID.fromString(uuid[0])).hasToString(uuid[0]);
        assertThat(MDC.getCopyOfContextMap()).isNullOrEmpty();
        // Exactly two messages are expected, and each must contain the mask and never the password
        // value.
        assertThat(appender.list).hasSize(2).extracting(ILoggingEvent::getFormattedMessage)
                .allMatch(m -> m.contains("xxxxx") && !m.contains("secret"));
    }
}
