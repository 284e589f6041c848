/*
 * Mapper entity linking a userid and a realmid to a stored digest hash.
 */
package cz.nn.common.spring.web.security.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class SecUsersDigestHash {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer userid;

    protected Integer realmid;

    /**
     * Kept out of toString so the hash does not show up in logs or debug output.
     */
    @ToString.Exclude
    protected String hash;
}
