/*
 * Adds to the user columns the role mappings whose srcid matches this user's id, resolved as an
 * nnmapper association.
 */
package cz.nn.common.spring.web.security.model.sub;

import cz.nn.common.spring.web.security.model.base.SecUsersBase;
import cz.nn.nnmapper.Assoc;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString(callSuper = true)
public class SecUsers extends SecUsersBase {

    @Assoc(fkThere = "srcid=id")
    private List<SecRoleMaps> secRoleMaps;
}
