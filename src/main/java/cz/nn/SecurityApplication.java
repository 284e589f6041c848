/*
 * Boots the Spring application with retry support and registers the shared infrastructure beans.
 * These are a DSConf over the DataSource, which every Relation-based DAO takes in its constructor,
 * a listener that logs failed retry attempts and a request filter. It also registers the decider
 * that AxisExceptionHandler consults for other runtime exceptions, a BCrypt password encoder and
 * the security filter chain.
 */
package cz.nn;

import cz.nn.common.spring.web.error.AxisResponseEntityDecider;
import cz.nn.common.spring.web.error.PostgresAxisEntityDecider;
import cz.nn.common.spring.web.filter.UuidMdcEnhanceFilter;
import cz.nn.nnmapper.DSConf;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryListener;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;

@SpringBootApplication
@EnableRetry
public class SecurityApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(SecurityApplication.class, args);
    }

    /**
     * One DSConf over the application's DataSource; each DAO shown receives it by constructor
     * injection and passes it on every Relation call.
     */
    @Bean
    public DSConf publicDSConf(DataSource dataSource) {
        return new DSConf(dataSource);
    }

    /**
     * Runs on each failed attempt of a retried call and logs the context's retry count with the
     * exception message at warn level.
     */
    @Bean
    public RetryListener retryLogger() {
        return new RetryListener() {
            @Override
            public <T, E extends Throwable> void onError(RetryContext context, RetryCallback<T, E> callback, Throwable throwable) {
                LOGGER.warn("Attempt {} failed: {}", context.getRetryCount(), throwable.getMessage());
            }
        };
    }

    @Bean
    public UuidMdcEnhanceFilter uuidMdcEnhanceFilter() {
        UuidMdcEnhanceFilter filter = new UuidMdcEnhanceFilter();
        // Query string and request payload are both switched on for what this filter records.
        filter.setIncludeQueryString(true);
        filter.setIncludePayload(true);
        return filter;
    }

    /**
     * AxisExceptionHandler asks this decider about runtime exceptions without a dedicated handler;
     * a null decision there makes the handler rethrow.
     */
    @Bean
    public AxisResponseEntityDecider axisResponseEntityDecider() {
        return new PostgresAxisEntityDecider();
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // Every request needs an authenticated user, and credentials come via HTTP Basic. CSRF
        // tokens are not required on state-changing requests.
        return http.authorizeHttpRequests(requests -> requests.anyRequest().authenticated())
                .httpBasic(Customizer.withDefaults())
                .csrf(csrf -> csrf.disable())
                .build();
    }
}
