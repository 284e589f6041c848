/*
 * Principal for logged-in users that adds a fixed numeric id and mutable profile fields to
 * Spring's User; SecurityUtil reads the id from it.
 */
package cz.nn.common.spring.web.security;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * Logged user; equals/hashCode are User's (by username).
 */
@Getter
public class SimpleUserDetails extends User {

    /**
     * Final and set only in the constructor, so the id cannot change after login.
     */
    private final Integer id;

    @Setter
    private String name;

    @Setter
    private String email;

    @Setter
    private boolean validated;

    @Setter
    private int stsId;

    @Setter
    private boolean initialized;

    /**
     * Uses User's three-argument constructor, which marks the account enabled, unexpired, unlocked
     * and with valid credentials.
     */
    public SimpleUserDetails(Integer id, String username, String password, Collection<? extends GrantedAuthority> authorities) {
        super(username, password, authorities);
        this.id = id;
    }
}
