package cz.nn.common.spring.web.security.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class SecRoleMaps {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * Id of the user or group the role is mapped to
     */
    protected Integer srcid;

    protected Integer srctype;

    protected Integer roleid;

    private SecRoles secRole;
}
