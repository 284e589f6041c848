/*
 * Holds one user row's column values for nnmapper, with Lombok generating accessors and toString.
 * Subclasses add associations that join on id.
 */
package cz.nn.common.spring.web.security.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class SecUsersBase {

    /**
     * This key is the target of srcid=id in the subclasses' role-map associations.
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * name
     */
    protected String name;

    /**
     * Owner type
     */
    protected Integer ownerType;

    /**
     * Owner id
     */
    protected Integer ownerId;

    /**
     * login
     */
    protected String login;

    /**
     * verified and initialized are primitive booleans, so they default to false and are never
     * null. initialized and language are private, so subclasses reach them only through the Lombok
     * accessors.
     */
    protected boolean verified;

    protected Integer defaultroleid;

    /**
     * External id
     */
    protected String externalid;

    /**
     * email
     */
    protected String email;

    protected String bcrypthash;

    /**
     * Is user initialized?
     */
    private boolean initialized;

    /**
     * User language
     */
    private String language;

}
