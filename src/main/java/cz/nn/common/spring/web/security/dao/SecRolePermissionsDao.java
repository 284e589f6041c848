/*
 * Access contract for role-to-permission rows keyed by a role id and an integer permission type,
 * covering listing, single lookup, adding and removing by pair.
 */
package cz.nn.common.spring.web.security.dao;

import cz.nn.common.spring.web.security.model.sub.SecRolePermissions;

import java.util.List;
import java.util.Optional;

public interface SecRolePermissionsDao {
	List<SecRolePermissions> getPermissionsByRole(int roleId);

	Optional<SecRolePermissions> getPermission(Integer roleId, Integer type);

	void addPermissionToRole(SecRolePermissions permission);

	void removePermissionFromRole(Integer roleId, Integer type);
}
