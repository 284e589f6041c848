/*
 * Reads and writes security users, their role mappings, role permissions, and digest-auth realms
 * and hash records. Most methods build a fresh nnmapper Relation against the shared DSConf. Where
 * joins are declared (role maps, then the role, then its permissions), the aliases su, srm, sr and
 * srp must match the raw SQL fragments passed to the select calls. The configured software profile
 * picks the owner type code that marks users and realms belonging to a port rather than to a
 * standalone account.
 */
package cz.nn.common.spring.web.security.dao;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;
import cz.nn.common.spring.web.security.model.sub.SecRoleMaps;
import cz.nn.common.spring.web.security.model.sub.SecRolePermissions;
import cz.nn.common.spring.web.security.model.sub.SecRoles;
import cz.nn.common.spring.web.security.model.sub.SecUsers;
import cz.nn.common.spring.web.security.model.sub.SecUsersDigestHash;
import cz.nn.common.spring.web.security.model.sub.SipStackUsers;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.SimpleQuery;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
public class UserManageDaoImpl implements UserManageDao {

    /**
     * Every query and save in this class goes through this data source configuration.
     */
    @Autowired
    @Qualifier("publicDSConf")
    private DSConf dsConf;

    /**
     * Read only by getOwnerTypeCode.
     */
    @Value("${app.sw_profile}")
    private String swProfile;

    /**
     * Replaces the user's role mappings with one mapping per named role, then saves the user and
     * the mappings together.
     */
    @Override
    public void updateUser(SecUsers secUser, Set<String> secRoles) {
        Relation<SecRoles> secRolesRelation = new Relation<>(SecRoles.class).withAlias("sr");
        // An empty set skips the query, so the user is saved with no role maps and the old ones
        // are removed as orphans.
        List<SecRoles> roles = secRoles.size() > 0 ? secRolesRelation.selectMany(dsConf, new SimpleQuery(
                "where sr.name in (:roles)",
                Map.of("roles", secRoles)
        )) : List.of();
        // Every requested name must match a loaded role. For example, {"admin", "x"} where only
        // admin exists throws an invalid-value error for "roles" before anything is written.
        secRoles.stream().forEach(sr -> {
            if (!roles.stream().filter(r -> r.getName().equals(sr)).findFirst().isPresent()) {
                throw AxisErrorException.reportInvalidValue("roles", "Invalid role " + sr);
            }
        });
        List<SecRoleMaps> secRoleMaps = new ArrayList<>();
        roles.stream().forEach(r -> {
            SecRoleMaps secRoleMap = new SecRoleMaps();
            // Only the source type and role id are set here; srcid is left for the save through
            // the ToMany join.
            secRoleMap.setSrctype(1);
            secRoleMap.setRoleid(r.getId());
            secRoleMaps.add(secRoleMap);
        });
        secUser.setSecRoleMaps(secRoleMaps);

        // Delete-orphan makes the saved list authoritative, so existing mappings not in
        // secRoleMaps are deleted.
        Relation<SecUsers> usersRelation = new Relation<>(SecUsers.class)
                .withJoins(new ToMany(SecRoleMaps.class).withDeleteOrphan().withNonInsertableNulls()).withNonInsertableNulls();
        usersRelation.save(dsConf, secUser);
    }

    @Override
    public void updateUser(SecUsers secUser){
        // No joins are declared, so only the user row is saved and existing role mappings are left
        // as they are.
        Relation<SecUsers> secUserRelation = new Relation<>(SecUsers.class);
        secUserRelation.save(dsConf, secUser);
    }

    @Override
    public int saveDigestHash(SecUsersDigestHash hashRecord) {
        Relation<SecUsersDigestHash> secUsersDigestHashRelation = new Relation<>(SecUsersDigestHash.class);
        secUsersDigestHashRelation.save(dsConf, hashRecord);
        // The returned id is read from the record after save, so for a new row it relies on the
        // save filling in the generated id.
        return hashRecord.getId();
    }

    @Override
    public List<SecDigestRealms> getDigestRealmsForPort(int portId) {
        Relation<SecDigestRealms> secDigestRealmsRelation = new Relation<>(SecDigestRealms.class);
        // Realms owned by a port use the profile-dependent owner type code; user-owned realms use
        // 0 instead (see getDigestRealmForUser).
        return secDigestRealmsRelation.loadManyByFields(dsConf, Map.of("ownerType", getOwnerTypeCode(), "ownerId", portId));
    }

    @Override
    public List<SecUsersDigestHash> getDigestHashForUser(int userId) {
        Relation<SecUsersDigestHash> secUsersDigestHashRelation = new Relation<>(SecUsersDigestHash.class);
        return secUsersDigestHashRelation.loadManyByFields(dsConf, Map.of("userid", userId));
    }

    @Override
    public SecDigestRealms getRealm(int realmId) {
        Relation<SecDigestRealms> secDigestRealmsRelation = new Relation<>(SecDigestRealms.class);
        return secDigestRealmsRelation.loadOneById(dsConf, realmId);
    }

    @Override
    public int getDigestRealmForUser(int userId) {
        Relation<SecDigestRealms> secDigestRealmsRelation = new Relation<>(SecDigestRealms.class);
        // Owner type 0 selects realms owned directly by the user.
        List<SecDigestRealms> foundRealms = secDigestRealmsRelation.loadManyByFields(dsConf, Map.of("ownerType", 0, "ownerId", userId));
        if (foundRealms == null || foundRealms.isEmpty()) {
            // 0 is returned as the "no realm" value. When several realms match, the first one
            // loaded wins.
            return 0;
        } else {
            return foundRealms.get(0).getId();
        }
    }

    @Override
    public Integer getPortForUser(int userId) {
        // Returns the user's port only for users owned by a port under the current profile. It
        // returns null for any other owner type, or when no SIP stack user row exists for the
        // owner id.
        Relation<SecUsers> secUsersRelation = new Relation<>(SecUsers.class);
        SecUsers user = secUsersRelation.loadOneById(dsConf, userId);
        // Integer.equals is needed here because both codes lie outside the Integer cache, so ==
        // would compare two different boxed objects and fail.
        if (user.getOwnerType().equals(getOwnerTypeCode())) {
            Relation<SipStackUsers> sipStackUsersRelation = new Relation<>(SipStackUsers.class);
            SipStackUsers sipStackUser = sipStackUsersRelation.loadOneByIdOpt(dsConf, user.getOwnerId()).orElse(null);
            return sipStackUser == null ? null : sipStackUser.getPort();
        } else {
            return null;
        }
    }

    @Override
    public SecUsersDigestHash getDigestHashRecord(int userId, int realmId) {
        Relation<SecUsersDigestHash> secUsersDigestHashRelation = new Relation<>(SecUsersDigestHash.class);
        // Returns the stored record for this user and realm if one exists. Otherwise it returns a
        // new unsaved record with only the two ids set, which the caller can fill in and pass to
        // saveDigestHash.
        List<SecUsersDigestHash> actualHashList = secUsersDigestHashRelation.loadManyByFields(dsConf, Map.of("userid", userId, "realmid", realmId));
        if (actualHashList == null || actualHashList.isEmpty()) {
            SecUsersDigestHash actualHash = new SecUsersDigestHash();
            actualHash.setUserid(userId);
            actualHash.setRealmid(realmId);
            return actualHash;
        } else {
            // If duplicates exist, the first loaded record is used.
            return actualHashList.get(0);
        }
    }

    @Override
    public void deleteUser(int userId) {
        Relation<SecUsers> secUserRelation = new Relation<>(SecUsers.class)
                .withJoins(new ToMany(SecRoleMaps.class).withAlias("srm").withDeleteOrphan());
        // The delete-orphan join removes the user's role mappings along with the user row.
        secUserRelation.deleteOneById(dsConf, userId);
    }

    @Override
    public Page<SecUsers> getUsers(Pageable pageable, String query, Integer roleId, int ownerType) {
        Relation<SecUsers> relation = new Relation<>(SecUsers.class)
                .withAlias("su")
                .withJoins(
                        new ToMany(SecRoleMaps.class).withAlias("srm")
                                .withJoins(new ToOnePrim(SecRoles.class).withAlias("sr")
                                        .withJoins(new ToMany(SecRolePermissions.class).withAlias("srp"))
                                )
                );
        // One mutable map is shared by each wrapping SimpleQuery, so every parameter is put before
        // the query that uses it is built.
        HashMap<String, Object> queryParameters = new HashMap<>();
        queryParameters.put("ownerType", ownerType);
        SimpleQuery simpleQuery = new SimpleQuery("left join sec_role_maps srm on su.id=srm.srcid " +
                "left join sec_roles sr on srm.roleid=sr.id " +
                "left join sec_role_permissions srp on srp.roleid=sr.id " +
                "where su.owner_type=:ownerType", queryParameters);
        // Null or empty input adds no text filter. Otherwise "jo" becomes "jo%" and matches users
        // whose login or name starts with jo.
        if (query != null && !"".equals(query)) {
            queryParameters.put("username", query + "%");
            queryParameters.put("name", query + "%");

            simpleQuery = new SimpleQuery(simpleQuery, " and (su.login LIKE :username or su.name LIKE :name)", queryParameters);
        }

        if (roleId != null) {
            queryParameters.put("roleId", roleId);
            // Restricting sr.id drops the user's other role rows from the join, so users found
            // this way are loaded with only the matching role.
            simpleQuery = new SimpleQuery(simpleQuery, " and su.owner_type=:ownerType and sr.id=:roleId", queryParameters);
        }
        // Paging is applied with su as the root alias, so the page is counted in users rather than
        // joined rows.
        return RSPageUtil.selectPagedResult(dsConf, relation, pageable, simpleQuery, "su");
    }

    @Override
    public List<SecUsers> getUsersWithRole(Integer roleId) {
        // Finds users holding the given role but loads all of their roles. The role test sits in a
        // subquery, so the joined rows for other roles are not filtered out.
        Relation<SecUsers> relation = new Relation<>(SecUsers.class)
                .withAlias("su")
                .withJoins(
                        new ToMany(SecRoleMaps.class).withAlias("srm")
                                .withJoins(new ToOnePrim(SecRoles.class).withAlias("sr"))
                );
        SimpleQuery simpleQuery = new SimpleQuery("left join sec_role_maps srm on su.id=srm.srcid " +
                "left join sec_roles sr on srm.roleid=sr.id " +
                "where su.id in (select srcid from sec_role_maps where roleid=:roleId)", Map.of("roleId", roleId));
        return relation.selectMany(dsConf, simpleQuery);
    }

    @Override
    public SecUsers getUser(int userId) {
        Relation<SecUsers> relation = new Relation<>(SecUsers.class)
                .withAlias("su")
                .withJoins(
                        new ToMany(SecRoleMaps.class).withAlias("srm")
                                .withJoins(new ToOnePrim(SecRoles.class).withAlias("sr"))
                );
        // Loads the user by id regardless of owner type, with all role mappings and their roles
        // but without permissions.
        return relation.selectOne(dsConf, "left join sec_role_maps srm on su.id=srm.srcid" +
                " left join sec_roles sr on srm.roleid=sr.id" +
                " where su.id=:userId", Map.of("userId", userId));
    }

    @Override
    public SecUsers getUser(int userId, int ownerType) {
        Relation<SecUsers> relation = new Relation<>(SecUsers.class)
                .withAlias("su")
                .withJoins(
                        new ToMany(SecRoleMaps.class).withAlias("srm")
                                .withJoins(new ToOnePrim(SecRoles.class).withAlias("sr"))
                );
        // Same as getUser(int) but also requires the owner type to match.
        return relation.selectOne(dsConf, "left join sec_role_maps srm on su.id=srm.srcid" +
                " left join sec_roles sr on srm.roleid=sr.id" +
                " where su.id=:userId and su.owner_type=:ownerType", Map.of("userId", userId, "ownerType", ownerType));
    }

    @Override
    public SecUsers getUser(String username) {
        Relation<SecUsers> relation = new Relation<>(SecUsers.class)
                .withAlias("su")
                .withJoins(
                        new ToMany(SecRoleMaps.class).withAlias("srm")
                                .withJoins(new ToOnePrim(SecRoles.class).withAlias("sr"))
                );
        // Login lookup is limited to owner type 0 and owner id 0, so port-owned users with the
        // same login are never returned here.
        return relation.selectOne(dsConf, "left join sec_role_maps srm on su.id=srm.srcid" +
                " left join sec_roles sr on srm.roleid=sr.id" +
                " where su.login=:username" +
                " and su.owner_type=0" +
                " and su.owner_id=0", Map.of("username", username));
    }

    @Override
    public SecUsers getUserWithPermissions(String username) {
        Relation<SecUsers> relation = new Relation<>(SecUsers.class)
                .withAlias("su")
                .withJoins(
                        new ToMany(SecRoleMaps.class).withAlias("srm")
                                .withJoins(new ToOnePrim(SecRoles.class).withAlias("sr")
                                        .withJoins(new ToMany(SecRolePermissions.class).withAlias("srp"))
                                )
                );
        // The permission join is an inner join, so a user none of whose roles has a permission is
        // not found at all.
        return relation.selectOne(dsConf, "left join sec_role_maps srm on su.id=srm.srcid" +
                " left join sec_roles sr on srm.roleid=sr.id" +
                " join sec_role_permissions srp on sr.id=srp.roleid" +
                " where su.login=:username and su.owner_type=0 and su.owner_id=0", Map.of("username", username));

    }

    @Override
    public SecUsers getUserWithPermissions(String username, int ownerType) {
        Relation<SecUsers> relation = new Relation<>(SecUsers.class)
                .withAlias("su")
                .withJoins(
                        new ToMany(SecRoleMaps.class).withAlias("srm")
                                .withJoins(new ToOnePrim(SecRoles.class).withAlias("sr")
                                        .withJoins(new ToMany(SecRolePermissions.class).withAlias("srp"))
                                )
                );
        // Unlike getUserWithPermissions(String), no owner_id condition is applied, and the owner
        // type comes from the caller.
        return relation.selectOne(dsConf, "left join sec_role_maps srm on su.id=srm.srcid" +
                " left join sec_roles sr on srm.roleid=sr.id" +
                " join sec_role_permissions srp on sr.id=srp.roleid" +
                " where su.login=:username and su.owner_type=:ownertype", Map.of("username", username, "ownertype", ownerType));

    }

    @Override
    public boolean checkLoginExists(String login) {
        String sql = "select count(1) from sec_users where login = :login";
        Map<String, Object> params = Map.of("login", login);
        // A count above zero means the login is taken under any owner type or owner.
        return RsCommand.selectOneScalar(dsConf, Long.class, sql, params) != 0;
    }

    // Owner type code depends on the configured software profile
    private Integer getOwnerTypeCode() {
        // "sw_netstar" yields 1048576, and any other profile yields 1114112, including an unset
        // one, since equals is called on the literal.
        return "sw_netstar".equals(swProfile) ? 1048576 : 1114112;
    }
}
