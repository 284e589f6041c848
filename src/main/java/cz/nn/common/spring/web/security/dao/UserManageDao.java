/*
 * Declares persistence operations for user accounts. These cover paged search and role filters,
 * lookups by id or login, with optional ownerType scoping and permission loading. They also cover
 * updates, deletion, a login existence check and per-user digest realm, port and hash records.
 */
package cz.nn.common.spring.web.security.dao;

import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;
import cz.nn.common.spring.web.security.model.sub.SecUsers;
import cz.nn.common.spring.web.security.model.sub.SecUsersDigestHash;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface UserManageDao {
    /**
     * Paging comes from pageable. The roleId is boxed and can be null, while ownerType is always
     * required.
     */
    Page<SecUsers> getUsers(Pageable pageable, String fullNameSearchTerm, Integer roleId, int ownerType);

    List<SecUsers> getUsersWithRole(Integer roleId);

    void updateUser(SecUsers secUsers, Set<String> roles);

    void deleteUser(int id);

    SecUsers getUser(int id);

    SecUsers getUser(int id, int ownerType);

    SecUsers getUser(String username);

    SecUsers getUserWithPermissions(String username);

    SecUsers getUserWithPermissions(String username, int ownerType);

    void updateUser(SecUsers newUser);

    /**
     * The realm id is a primitive int, so it cannot signal absence with null, unlike
     * getPortForUser's Integer.
     */
    int getDigestRealmForUser(int userId);

    Integer getPortForUser(int userId);

    List<SecDigestRealms> getDigestRealmsForPort(int portNumber);

    List<SecUsersDigestHash> getDigestHashForUser(int userId);

    /**
     * A record is looked up by both user and realm, matching the pair used by saveDigestHash.
     */
    SecUsersDigestHash getDigestHashRecord(int userId, int realmId);

    int saveDigestHash(SecUsersDigestHash digestHash);

    SecDigestRealms getRealm(int realmId);

    boolean checkLoginExists(String login);
}
