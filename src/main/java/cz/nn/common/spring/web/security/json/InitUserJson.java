/*
 * Request body for first-time user initialization: new password, current password and a language.
 */
package cz.nn.common.spring.web.security.json;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InitUserJson {

    private String newPassword;

    private String originPassword;

    private String language;
}
