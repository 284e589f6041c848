/*
 * Stores role permissions through one Relation shared by all methods, filtering on the roleid and
 * type columns through loadManyByFields.
 */
package cz.nn.common.spring.web.security.dao;

import cz.nn.common.spring.web.security.model.sub.SecRolePermissions;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class SecRolePermissionsDaoImpl implements SecRolePermissionsDao {

	private final DSConf dsConf;

	/**
	 * Created once per DAO and reused by every method; it holds only the entity class.
	 */
	private final Relation<SecRolePermissions> relation = new Relation<>(SecRolePermissions.class);

	public SecRolePermissionsDaoImpl(DSConf dsConf) {
		this.dsConf = dsConf;
	}

	@Override
	public List<SecRolePermissions> getPermissionsByRole(int roleId) {
		// An unknown role id gives whatever loadManyByFields returns for no matches; nothing here
		// maps it to an error.
		return relation.loadManyByFields(dsConf, Map.of("roleid", roleId));
	}

	@Override
	public Optional<SecRolePermissions> getPermission(Integer roleId, Integer type) {
		// Map.of rejects null keys and values, so a null roleId or type throws
		// NullPointerException before any query; of several matches only the first is returned.
		return relation.loadManyByFields(dsConf, Map.of("roleid", roleId, "type", type))
				.stream()
				.findFirst();
	}

	@Override
	public void addPermissionToRole(SecRolePermissions permission) {
		// No lookup of an existing pair precedes the save.
		relation.save(dsConf, permission);
	}

	@Override
	public void removePermissionFromRole(Integer roleId, Integer type) {
		// Deletes each matching row one by one, so duplicate pairs all go; with no match nothing
		// is deleted.
		relation.loadManyByFields(dsConf, Map.of("roleid", roleId, "type", type))
				.forEach(p -> relation.delete(dsConf, p));
	}
}
