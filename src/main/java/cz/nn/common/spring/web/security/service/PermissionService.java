package cz.nn.common.spring.web.security.service;

import java.util.List;

public interface PermissionService {

    /**
     * Names of the permissions of the role
     */
    List<String> getPermissionsByRole(int roleId);

    void addPermission(Integer roleId, String permissionType);

    void removePermission(Integer roleId, String permissionType);
}
