/*
 * Mapper entity for a store request row written by X509StoreReqDaoImpl.insert: an identity id,
 * Integer type and format codes, and two byte arrays. The arrays are held by reference, so
 * mutating one after setting it changes what gets saved. The setters do no validation of the
 * codes.
 */
package cz.nn.admin.certificates.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

public class X509StoreReq {

    @Id(type = IdType.IDENTITY)
    private Integer id;
    private Integer type;
    private Integer format;
    private byte[] data;
    /**
     * Kept as raw bytes alongside data; nothing here encodes or checks it.
     */
    private byte[] key;

    public X509StoreReq() {
    }

    public Integer getId() {
        return id;
    }

    public Integer getType() {
        return type;
    }

    public Integer getFormat() {
        return format;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getKey() {
        return key;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public void setType(final Integer type) {
        this.type = type;
    }

    public void setFormat(final Integer format) {
        this.format = format;
    }

    public void setData(final byte[] data) {
        this.data = data;
    }

    public void setKey(final byte[] key) {
        this.key = key;
    }
}
