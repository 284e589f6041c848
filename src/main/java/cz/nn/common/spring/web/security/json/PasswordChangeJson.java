package cz.nn.common.spring.web.security.json;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PasswordChangeJson {

    private String password;

    /**
     * Current password; checked when present
     */
    private String originPassword;
}
