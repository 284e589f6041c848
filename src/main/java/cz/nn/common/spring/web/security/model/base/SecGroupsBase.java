package cz.nn.common.spring.web.security.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Model pro zobrazeni skupiny uzivatelu
 */
@Getter
@Setter
@ToString(callSuper = true)
public class SecGroupsBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * Name of group
     */
    protected String name;

    /**
     * Default roleid for users under this group
     */
    protected Integer defaultroleid;

    /**
     * Parent id.
     */
    protected Integer parentid;

}
