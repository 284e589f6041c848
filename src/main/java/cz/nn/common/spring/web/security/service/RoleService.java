package cz.nn.common.spring.web.security.service;

import cz.nn.common.spring.web.security.json.RoleJson;

import java.util.List;

public interface RoleService {

    /**
     * List of system role names
     */
    List<String> getRolesNames();

    /**
     * List of system roles
     */
    List<RoleJson> getRolesEntities();

    /**
     * Single system role
     */
    RoleJson getRoleEntity(int roleId);

    /**
     * Delete role. Fails for predefined roles and for roles that are the only role of some user
     * (when users must have at least one role).
     *
     * @param roleId
     */
    void deleteRole(int roleId);

    /**
     * Create role
     *
     * @param role
     */
    RoleJson createRole(RoleJson role);

    void updateRole(int roleId, RoleJson role);
}
