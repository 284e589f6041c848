package cz.nn.common.spring.web.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.security.json.RoleJson;
import cz.nn.common.spring.web.security.json.WebUserJson;
import cz.nn.common.spring.web.security.service.PermissionService;
import cz.nn.common.spring.web.security.service.RoleService;
import cz.nn.common.spring.web.security.service.WebUserService;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.Set;
import java.util.UUID;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RoleServiceTest {

    @Autowired
    private RoleService roles;

    @Autowired
    private PermissionService permissions;

    @Autowired
    private WebUserService users;

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * A random prefix keeps names unique across runs against a shared database, since created
     * roles and users are not removed.
     */
    private final String prefix = "r" + UUID.randomUUID().toString().substring(0, 8) + "-";

    /**
     * The seeded 'admin' role is a default role, which may be neither updated nor deleted.
     */
    private int defaultRoleId() {
        return jdbc.queryForObject("select id from sec_roles where name = 'admin'", Integer.class);
    }

    /**
     * Creates a user holding the given roles. Only the username gets the prefix; role names are
     * used as given.
     */
    private WebUserJson user(String name, String... roleNames) {
        WebUserJson json = new WebUserJson();
        json.setUsername(prefix + name);
        json.setPassword("p");
        json.setRoles(Set.of(roleNames));
        return users.createUser(json);
    }

    private static void assertRefused(ThrowingCallable call, int code, String messageKey) {
        assertThatThrownBy(call).isInstanceOfSatisfying(AxisErrorException.class, e -> {
            assertThat(e.getAxisErrorResponse().getError().getCode()).isEqualTo(code);
            assertThat(e.getAxisErrorResponse().getError().getMessageKey()).isEqualTo(messageKey);
        });
    }

    @Test
    void createsReadsUpdatesAndDeletesRolesWithTheirMapsAndPermissions() {
        // Id and isDefault are left null for the service to fill; a role created this way reads
        // back as not default.
        RoleJson role = roles.createRole(new RoleJson(null, prefix + "role", null));
        assertThat(roles.getRolesNames()).contains(prefix + "role");
        assertThat(roles.getRolesEntities()).extracting(RoleJson::getId).contains(role.getId());

        roles.updateRole(role.getId(), new RoleJson(null, prefix + "renamed", null));
        RoleJson read = roles.getRoleEntity(role.getId());
        assertThat(read.getName()).isEqualTo(prefix + "renamed");
        assertThat(read.getIsDefault()).isFalse();

        permissions.addPermission(role.getId(), "USERS");
        // The user holds two roles, so deleting the renamed one is allowed and leaves only
        // "admin".
        WebUserJson user = user("two-roles", "admin", prefix + "renamed");
        // Deleting a role also removes its user mappings and its permission rows.
        roles.deleteRole(role.getId());

        assertThatThrownBy(() -> roles.getRoleEntity(role.getId())).isInstanceOf(NoRecordException.class);
        assertThat(users.getUser(user.getUserId()).getRoles()).containsExactly("admin");
        assertThat(jdbc.queryForObject("select count(*) from sec_role_permissions where roleid = ?", Integer.class, role.getId())).isZero();
    }

    @Test
    void refusesToChangeDefaultRolesAndToDeleteTheOnlyRoleOfAUser() {
        assertRefused(() -> roles.updateRole(defaultRoleId(), new RoleJson(null, "x", null)), 422, "default.role.can.not.update");
        assertRefused(() -> roles.deleteRole(defaultRoleId()), 422, "default.role.can.not.delete");

        // Deleting a user's only role is refused with 409, and the error location carries that
        // user's id.
        RoleJson role = roles.createRole(new RoleJson(null, prefix + "only", null));
        WebUserJson user = user("only", prefix + "only");
        assertThatThrownBy(() -> roles.deleteRole(role.getId())).isInstanceOfSatisfying(AxisErrorException.class, e -> {
            assertThat(e.getAxisErrorResponse().getError().getCode()).isEqualTo(409);
            assertThat(e.getAxisErrorResponse().getError().getErrors().get(0).getLocation()).isEqualTo(String.valueOf(user.getUserId()));
        });
    }

    @Test
    void addsAndRemovesPermissionsOfRoles() {
        RoleJson role = roles.createRole(new RoleJson(null, prefix + "perms", null));

        permissions.addPermission(role.getId(), "CERTIFICATES");
        permissions.addPermission(role.getId(), "ROLES");
        assertThat(permissions.getPermissionsByRole(role.getId())).containsExactlyInAnyOrder("CERTIFICATES", "ROLES");
        // A duplicate permission gives 409 permission.type.exists. An unknown name fails with
        // IllegalStateException, not an AxisErrorException.
        assertRefused(() -> permissions.addPermission(role.getId(), "ROLES"), 409, "permission.type.exists");
        assertThatThrownBy(() -> permissions.addPermission(role.getId(), "UNKNOWN")).isInstanceOf(IllegalStateException.class);

        permissions.removePermission(role.getId(), "CERTIFICATES");
        assertThat(permissions.getPermissionsByRole(role.getId())).containsExactly("ROLES");
    }
}
