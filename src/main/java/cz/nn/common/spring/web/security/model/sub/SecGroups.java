/*
 * Adds to the group columns the role mappings whose srcid matches this group's id, resolved as an
 * nnmapper association.
 */
package cz.nn.common.spring.web.security.model.sub;

import cz.nn.common.spring.web.security.model.base.SecGroupsBase;
import cz.nn.nnmapper.Assoc;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString(callSuper = true)
public class SecGroups extends SecGroupsBase {

    @Assoc(fkThere="srcid=id")
    private List<SecRoleMaps> secRoleMaps;

}
