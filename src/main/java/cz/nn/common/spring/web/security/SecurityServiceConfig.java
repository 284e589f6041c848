/*
 * Spring component that binds the security.* properties into fields when the bean is created and
 * hands them out through getters. A key written without a ':' default must be present, or the
 * placeholder cannot be resolved and the bean fails to be created. digest-roles and
 * permissions-can-change-own-password default to null instead, so their getters can return null.
 * logoutCurrentUser is the one method that acts rather than reads.
 */
package cz.nn.common.spring.web.security;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Security settings read from application.properties (prefix {@code security.}).
 */
@Component
public class SecurityServiceConfig {

    /**
     * Permission type id to permission name, a SpEL map literal, e.g. {1:'CERTIFICATES',2:'USERS'}
     */
    @Value("#{${security.supported-permissions}}")
    private Map<Integer, String> supportedPermissions;

    /**
     * No default is given, so this key and the others without one must appear in the properties.
     */
    @Value("${security.user-must-have-at-least-one-role}")
    private boolean userMustHaveAtLeastOneRole;

    @Value("${security.new-user-initialized}")
    private boolean newUserInitialized;

    @Value("${security.admin-user-name-has-digest}")
    private boolean adminUserNameHasDigest;

    @Value("${security.admin-user-name}")
    private String adminUserName;

    /**
     * Roles whose users get digest hashes besides the bcrypt hash, null when the setting is absent
     */
    @Value("${security.digest-roles:#{null}}")
    private Set<String> digestRoles;

    /**
     * Null when the setting is absent
     */
    @Value("${security.permissions-can-change-own-password:#{null}}")
    private Set<String> permissionsCanChangeOwnPassword;

    @Value("${security.combine-roles-and-permissions}")
    private boolean combineRolesAndPermissions;

    public Map<Integer, String> getSupportedPermissions() {
        return supportedPermissions;
    }

    public boolean userMustHaveAtLeastOneRole() {
        return userMustHaveAtLeastOneRole;
    }

    public boolean isNewUserInitialized() {
        return newUserInitialized;
    }

    public boolean adminUserNameHasDigest() {
        return adminUserNameHasDigest;
    }

    public String getAdminUserName() {
        return adminUserName;
    }

    /**
     * Callers must handle null here, since the property is optional.
     */
    public Set<String> getDigestRoles() {
        return digestRoles;
    }

    public Set<String> getPermissionsCanChangeOwnPassword() {
        return permissionsCanChangeOwnPassword;
    }

    public boolean isCombineRolesAndPermissions() {
        return combineRolesAndPermissions;
    }

    /**
     * Clears only the context that SecurityContextHolder holds for the calling thread, so the rest
     * of this request runs unauthenticated.
     */
    public void logoutCurrentUser() {
        SecurityContextHolder.clearContext();
    }
}
