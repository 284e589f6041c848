/*
 * Spring component that reads and writes security roles through the mapper, optionally with their
 * permission rows. Most methods build a fresh Relation per call, while delete, create and update
 * share the field relation configured with non-insertable nulls.
 */
package cz.nn.common.spring.web.security.dao;

import cz.nn.common.spring.web.security.model.sub.SecRolePermissions;
import cz.nn.common.spring.web.security.model.sub.SecRoles;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class SecRoleDaoImpl implements SecRolesDao {

	private final DSConf dsConf;

	/**
	 * Shared by deleteRole, createRole and updateRole, so changing its configuration affects all
	 * three.
	 */
	Relation<SecRoles> relation = new Relation<>(SecRoles.class).withNonInsertableNulls();

	public SecRoleDaoImpl(DSConf dsConf) {
		this.dsConf = dsConf;
	}

	@Override
	public List<SecRoles> getAllRoles() {
		var relation = new Relation<>(SecRoles.class);
		return relation.loadManyAll(dsConf);
	}

	@Override
	public List<SecRoles> getAllWebRoles() {
		// Only roles whose web column is true are returned.
		return new Relation<>(SecRoles.class)
				.withAlias("sc")
				.loadMany(dsConf," where sc.web=:web", Map.of("web", true));
	}

	@Override
	public void createRoleWithPermissions(SecRoles secRole) {
		// Both the role and the joined permissions use non-insertable nulls, and the permissions
		// are mapped as a to-many join under alias srp.
		var relation = new Relation<>(SecRoles.class)
				.withAlias("sr")
				.withNonInsertableNulls()
				.withJoins(new ToMany(SecRolePermissions.class).withAlias("srp").withNonInsertableNulls());
		relation.save(dsConf,secRole);
	}

	@Override
	public SecRoles getRole(int id) {
		var relation = new Relation<>(SecRoles.class);
		return relation.loadOneById(dsConf, id);
	}

	@Override
	public SecRoles getRoleWithPermissions(int id) {
		var relation = new Relation<>(SecRoles.class)
				.withAlias("sr")
				.withJoins(new ToMany(SecRolePermissions.class).withAlias("srp"));
		// Because this is an inner join, a role with no permission rows matches no row.
		return relation.selectOne(dsConf, " join sec_role_permissions srp on srp.roleid = sr.id where sr.id = :id",
				Map.of("id", id));
	}

	@Override
	public void deleteRole(int roleId) {
		relation.deleteOneById(dsConf,roleId);
	}

	@Override
	public void createRole(SecRoles secRole) {
		relation.save(dsConf,secRole);
	}

	/**
	 * Update uses the same save call as createRole; the relation decides from the entity whether
	 * to insert or update.
	 */
	@Override
	public void updateRole(SecRoles secRole) {
		relation.save(dsConf,secRole);
	}
}
