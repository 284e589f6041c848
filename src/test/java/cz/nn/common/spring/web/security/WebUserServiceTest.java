/*
 * Runs against the full Spring Boot context and its database to check WebUserService. It covers
 * basic-auth login, user creation with bcrypt and digest hashes, paging and role filters, updates
 * and deletes, protection of the default admin, password changes and one-time initialisation.
 * Users are created through the service and checked both through it and through direct SQL on the
 * security tables. Random name prefixes keep repeated runs in the shared database from clashing.
 */
package cz.nn.common.spring.web.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cz.nn.common.encrypt.EncryptUtils;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.security.json.InitUserJson;
import cz.nn.common.spring.web.security.json.PasswordChangeJson;
import cz.nn.common.spring.web.security.json.WebUserJson;
import cz.nn.common.spring.web.security.service.RoleService;
import cz.nn.common.spring.web.security.service.WebUserService;
import cz.nn.common.spring.web.security.json.RoleJson;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.Set;
import java.util.UUID;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WebUserServiceTest {

    @Autowired
    private WebUserService users;

    @Autowired
    private RoleService roles;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private SecurityServiceConfig config;

    /**
     * JUnit creates a new instance for each test by default, so each test gets its own 8-character
     * random prefix, for example "u1a2b3c4d-", that keeps usernames unique.
     */
    private final String prefix = "u" + UUID.randomUUID().toString().substring(0, 8) + "-";

    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Only the username gets the prefix; the returned object comes from the service and carries
     * the new userId that the other helpers use.
     */
    private WebUserJson create(String name, String password, String... roleNames) {
        WebUserJson json = new WebUserJson();
        json.setUsername(prefix + name);
        json.setName("Name " + name);
        json.setEmail(name + "@example.com");
        json.setPassword(password);
        json.setRoles(Set.of(roleNames));
        return users.createUser(json);
    }

    /**
     * Reads the stored bcrypt hash straight from the table, bypassing the service.
     */
    private String bcrypt(int userId) {
        return jdbc.queryForObject("select bcrypthash from sec_users where id = ?", String.class, userId);
    }

    /**
     * Reads the digest hash kept for the NnLibRealm realm, joined through the realm id.
     */
    private String digest(int userId) {
        return jdbc.queryForObject("select h.hash from sec_users_digest_hash h join sec_digest_realms r on r.id = h.realmid"
                + " where h.userid = ? and r.realm = 'NnLibRealm'", String.class, userId);
    }

    /**
     * A refusal must be an AxisErrorException with exactly this status code and message key.
     */
    private static void assertRefused(ThrowingCallable call, int code, String messageKey) {
        assertThatThrownBy(call).isInstanceOfSatisfying(AxisErrorException.class, e -> {
            assertThat(e.getAxisErrorResponse().getError().getCode()).isEqualTo(code);
            assertThat(e.getAxisErrorResponse().getError().getMessageKey()).isEqualTo(messageKey);
        });
    }

    @Test
    void loginAuthenticatesWithThePermissionsAndRolesOfTheUser() {
        // The admin role supplies the permissions that the certificates endpoint needs.
        WebUserJson user = create("login", "pass1", "admin");

        // Valid credentials give 200, while a wrong password and an unknown user both give 401.
        assertThat(rest.withBasicAuth(user.getUsername(), "pass1").getForEntity("/webapi/v1/certificates", String.class).getStatusCode().value()).isEqualTo(200);
        assertThat(rest.withBasicAuth(user.getUsername(), "wrong").getForEntity("/webapi/v1/certificates", String.class).getStatusCode().value()).isEqualTo(401);
        assertThat(rest.withBasicAuth(prefix + "nobody", "pass1").getForEntity("/webapi/v1/certificates", String.class).getStatusCode().value()).isEqualTo(401);

        UserDetails details = users.loadUserByUsername(user.getUsername());
        assertThat(((SimpleUserDetails) details).getId()).isEqualTo(user.getUserId());
        // The authorities hold the role's permissions plus the role name itself.
        assertThat(details.getAuthorities()).extracting(GrantedAuthority::getAuthority).containsExactlyInAnyOrder("CERTIFICATES", "USERS", "ROLES", "admin");
    }

    @Test
    void createsUsersWithBcryptAndDigestHashes() {
        // The role is created only when missing, because the database keeps data between tests and
        // runs.
        if (!roles.getRolesNames().contains("digest")) {
            roles.createRole(new RoleJson(null, "digest", false));
        }
        WebUserJson user = create("digest", "pass1", "digest");

        assertThat(user.getRoles()).containsExactly("digest");
        assertThat(new BCryptPasswordEncoder().matches("pass1", bcrypt(user.getUserId()))).isTrue();
        // Recomputing the digest from username, realm and password must give the stored value.
        assertThat(digest(user.getUserId())).isEqualTo(EncryptUtils.getDigestHash(user.getUsername(), "NnLibRealm", "pass1"));
        // Reusing a username gives 409, and a user without roles gives 422.
        assertRefused(() -> create("digest", "pass1", "admin"), 409, "username.taken");
        assertRefused(() -> create("noroles", "pass1"), 422, "role.not.passed");

        Set<String> digestRoles = config.getDigestRoles();
        // Setting digestRoles to null through reflection shows that creation still works and
        // stores bcrypt without a digest-role configuration; the finally block restores it for the
        // other tests that share the context.
        ReflectionTestUtils.setField(config, "digestRoles", null);
        try {
            WebUserJson plain = create("no-digest-roles", "pass1", "admin");
            assertThat(new BCryptPasswordEncoder().matches("pass1", bcrypt(plain.getUserId()))).isTrue();
        } finally {
            ReflectionTestUtils.setField(config, "digestRoles", digestRoles);
        }
    }

    @Test
    void readsPagesUpdatesAndDeletesUsers() {
        WebUserJson a = create("page-a", "p", "admin");
        create("page-b", "p", "admin");
        create("page-c", "p", "admin");
        // The role name carries the run prefix so that only user a can have it.
        roles.createRole(new RoleJson(null, prefix + "role", false));
        users.assignRoleToUser(a.getUserId(), prefix + "role");

        // Filtering on the name prefix finds the three page users; two per page, in descending
        // login order, puts page-c and page-b on the first page.
        Page<WebUserJson> page = users.getUsers(PageRequest.of(0, 2, Sort.by(Sort.Direction.DESC, "login")), prefix + "page", null);
        assertThat(page.getTotalElements()).isEqualTo(3);
        assertThat(page.getContent()).extracting(WebUserJson::getUsername).containsExactly(prefix + "page-c", prefix + "page-b");
        int roleId = roles.getRolesEntities().stream().filter(r -> r.getName().equals(prefix + "role")).findFirst().get().getId();
        // Filtering by role id leaves only user a.
        assertThat(users.getUsers(PageRequest.of(0, 10, Sort.by("login")), prefix, roleId).getContent()).extracting(WebUserJson::getUserId).containsExactly(a.getUserId());

        assertThat(users.getUser(a.getUserId()).getRoles()).containsExactlyInAnyOrder("admin", prefix + "role");
        users.unassignRoleFromUser(a.getUserId(), prefix + "role");
        assertThat(users.getUser(a.getUserId()).getRoles()).containsExactly("admin");
        // Assigning the digest role to an existing user is expected to fail with
        // IllegalArgumentException.
        assertThatThrownBy(() -> users.assignRoleToUser(a.getUserId(), "digest")).isInstanceOf(IllegalArgumentException.class);

        a.setName("Renamed");
        // A null password on update keeps the existing password, as hasSetPassword then shows.
        a.setPassword(null);
        users.updateUser(a.getUserId(), a);
        WebUserJson updated = users.getUser(a.getUserId());
        assertThat(updated.getName()).isEqualTo("Renamed");
        // Users created through createUser are not the default admin.
        assertThat(updated.getDefaultAdmin()).isFalse();
        assertThat(users.hasSetPassword(a.getUsername())).isTrue();

        users.deleteUser(a.getUserId());
        assertThatThrownBy(() -> users.getUser(a.getUserId())).isInstanceOf(NoRecordException.class);
        // Deleting a user also removes its role mappings.
        assertThat(jdbc.queryForObject("select count(*) from sec_role_maps where srcid = ?", Integer.class, a.getUserId())).isZero();
    }

    @Test
    void adminKeepsItsLoginAndIsTheCurrentUserWhenLoggedIn() {
        // The test logs in as the existing admin account by placing an authentication in the
        // security context; logout clears it after each test.
        int adminId = jdbc.queryForObject("select id from sec_users where login = 'admin'", Integer.class);
        UserDetails admin = users.loadUserByUsername("admin");
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(admin, null, admin.getAuthorities()));

        WebUserJson current = users.getCurrentUser();
        assertThat(current.getUserId()).isEqualTo(adminId);
        assertThat(current.getDefaultAdmin()).isTrue();
        current.setUsername("root");
        // The default admin cannot be renamed.
        assertThatThrownBy(() -> users.updateUser(adminId, current)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void changesPasswordsAsValidateCanChangePasswordRules() {
        WebUserJson user = create("pwd", "old", "admin");
        WebUserJson other = create("pwd-other", "other", "admin");
        PasswordChangeJson change = new PasswordChangeJson();
        change.setPassword("new");

        // An admin changes the password without an origin password; both hashes are rewritten and
        // the user is marked initialized.
        users.passwordChange(user.getUserId(), change, "admin");
        assertThat(new BCryptPasswordEncoder().matches("new", bcrypt(user.getUserId()))).isTrue();
        assertThat(digest(user.getUserId())).isEqualTo(EncryptUtils.getDigestHash(user.getUsername(), "NnLibRealm", "new"));
        assertThat(users.getUser(user.getUserId()).getInitialized()).isTrue();

        // A non-admin user may not change another user's password and gets 401.
        assertRefused(() -> users.passwordChange(other.getUserId(), change, user.getUsername()), 401, "permission.insufficient.other");
        // The same change object, now with a wrong origin password, gives 417 even for the admin.
        change.setOriginPassword("bad");
        assertRefused(() -> users.passwordChange(other.getUserId(), change, "admin"), 417, "password.invalid");
    }

    @Test
    void initialisesUserOnce() {
        WebUserJson user = create("init", "first", "admin");
        InitUserJson init = new InitUserJson();
        init.setNewPassword("second");
        init.setOriginPassword("bad");
        init.setLanguage("cs");

        // A wrong current password gives 401 and changes nothing, so the next call with the right
        // one still succeeds.
        assertRefused(() -> users.initUser(user.getUserId(), init), 401, "credentials.invalid");
        init.setOriginPassword("first");
        // A successful init sets the new password and the language and marks the user initialized.
        users.initUser(user.getUserId(), init);

        assertThat(new BCryptPasswordEncoder().matches("second", bcrypt(user.getUserId()))).isTrue();
        assertThat(jdbc.queryForObject("select language from sec_users where id = ?", String.class, user.getUserId())).isEqualTo("cs");
        assertThat(users.getUser(user.getUserId()).getInitialized()).isTrue();
        init.setOriginPassword("second");
        // A second init is refused even with the correct current password, because the user is
        // already initialized.
        assertRefused(() -> users.initUser(user.getUserId(), init), 401, "permission.insufficient.own");
    }
}
