/*
 * Mapper entity pairing an identity id with a keyid value, read by X509MasterPublicKeyDaoImpl.
 */
package cz.nn.admin.certificates.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

public class X509MasterPublicKey {

    /**
     * IDENTITY marks the key used by loadOneById.
     */
    @Id(type = IdType.IDENTITY)
    private Integer id;
    private Integer keyid;

    public X509MasterPublicKey() {
    }

    public Integer getId() {
        return id;
    }

    public Integer getKeyid() {
        return keyid;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public void setKeyid(final Integer keyid) {
        this.keyid = keyid;
    }
}
