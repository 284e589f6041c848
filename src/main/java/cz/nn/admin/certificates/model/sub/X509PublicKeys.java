/*
 * Mapper entity holding an identity id and a raw byte payload, read by X509PublicKeysDaoImpl.
 */
package cz.nn.admin.certificates.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

public class X509PublicKeys {

    @Id(type = IdType.IDENTITY)
    private Integer id;
    /**
     * The getter and setter pass the same array reference, so edits through either reference show
     * in the entity.
     */
    private byte[] data;

    public X509PublicKeys() {
    }

    public Integer getId() {
        return id;
    }

    public byte[] getData() {
        return data;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public void setData(final byte[] data) {
        this.data = data;
    }
}
