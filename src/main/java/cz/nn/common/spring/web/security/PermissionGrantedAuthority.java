/*
 * Spring Security authority whose name is a permission string, with value equality so sets and
 * contains checks treat two instances with the same permission as one.
 */
package cz.nn.common.spring.web.security;

import java.util.Objects;

import org.springframework.security.core.GrantedAuthority;

/**
 * Authority holding a permission name of the supported permissions.
 */
public class PermissionGrantedAuthority implements GrantedAuthority {

    private final String permission;

    public PermissionGrantedAuthority(String permission) {
        this.permission = permission;
    }

    @Override
    public String getAuthority() {
        return permission;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the permission text; two null permissions count as equal, and subclasses
        // pass the instanceof test.
        if (this == o) return true;
        if (!(o instanceof PermissionGrantedAuthority)) return false;
        return Objects.equals(permission, ((PermissionGrantedAuthority) o).permission);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(permission);
    }

    @Override
    public String toString() {
        return permission;
    }
}
