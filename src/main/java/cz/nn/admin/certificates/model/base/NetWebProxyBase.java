/*
 * Mapper entity fields for a web proxy row: an identity id, a tlscertid reference and a
 * tlsminprotocol kept as an Integer code.
 */
package cz.nn.admin.certificates.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

public class NetWebProxyBase {

    /**
     * IDENTITY marks the key that NetWebProxyDaoImpl.get loads by.
     */
    @Id(type = IdType.IDENTITY)
    private Integer id;
    /**
     * Wrapper types, so a column without a value stays null instead of becoming 0.
     */
    private Integer tlscertid;
    private Integer tlsminprotocol;

    public NetWebProxyBase() {
    }

    public Integer getId() {
        return id;
    }

    public Integer getTlscertid() {
        return tlscertid;
    }

    public Integer getTlsminprotocol() {
        return tlsminprotocol;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public void setTlscertid(final Integer tlscertid) {
        this.tlscertid = tlscertid;
    }

    public void setTlsminprotocol(final Integer tlsminprotocol) {
        this.tlsminprotocol = tlsminprotocol;
    }
}
