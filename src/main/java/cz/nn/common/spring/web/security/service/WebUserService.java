package cz.nn.common.spring.web.security.service;

import cz.nn.common.spring.web.security.json.InitUserJson;
import cz.nn.common.spring.web.security.json.PasswordChangeJson;
import cz.nn.common.spring.web.security.json.WebUserJson;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.userdetails.UserDetailsService;

public interface WebUserService extends UserDetailsService {

    Page<WebUserJson> getUsers(Pageable pageable, String query, Integer roleId);

    WebUserJson createUser(WebUserJson webUserJson);

    WebUserJson getUser(int userId);

    void deleteUser(int userId);

    void updateUser(int userId, WebUserJson webUserJson);

    void assignRoleToUser(int userId, String roleId);

    void unassignRoleFromUser(int userId, String roleId);

    /**
     * Changes the password and logs the current user out.
     *
     * @param loggedUsername login of the user doing the change
     */
    void passwordChange(int userId, PasswordChangeJson passwordChangeJson, String loggedUsername);

    /**
     * Initialization of a user with {@code initialized} false: sets new password and language.
     */
    void initUser(int userId, InitUserJson initUserJson);

    WebUserJson getCurrentUser();

    boolean hasSetPassword(String username);
}
