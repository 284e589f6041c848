/*
 * User representation exchanged with the web API, with role names carried as strings and nullable
 * Boolean flags.
 */
package cz.nn.common.spring.web.security.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WebUserJson {

    private Integer userId;

    private String username;

    /**
     * WRITE_ONLY lets clients send a password, while Jackson leaves it out of serialized
     * responses.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;

    private String email;

    private String name;

    private Set<String> roles;

    private Boolean validated;

    private Boolean initialized;

    /**
     * True for the configured admin user
     */
    private Boolean defaultAdmin;
}
