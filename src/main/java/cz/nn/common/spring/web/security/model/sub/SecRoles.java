/*
 * Mapper entity for a role, with its permission rows attached as an association.
 */
package cz.nn.common.spring.web.security.model.sub;

import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString(callSuper = true)
public class SecRoles {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected String name;

    /**
     * Predefined role which can't be deleted or updated
     */
    protected Boolean isdefault;

    protected Boolean web;

    /**
     * fkThere roleid=id: each SecRolePermissions row whose roleid equals this role's id belongs to
     * this list.
     */
    @Assoc(fkThere = "roleid=id")
    private List<SecRolePermissions> secRolePermissions;
}
