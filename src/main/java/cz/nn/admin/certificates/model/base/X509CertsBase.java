/*
 * Holds the columns of one certificate row as plain mutable properties for the mapper, with no
 * validation in any accessor.
 */
package cz.nn.admin.certificates.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

public class X509CertsBase {

    /**
     * IdType.IDENTITY marks id as the row key, generated as an identity value.
     */
    @Id(type = IdType.IDENTITY)
    private Integer id;
    private Integer flags;
    private String descr;
    private LocalDateTime validto;
    /**
     * Row id of the issuing certificate; X509CertsDaoImpl.findByIssuerId queries on this column.
     */
    private Integer issuerid;
    private byte[] privatekey;

    public X509CertsBase() {
    }

    public Integer getId() {
        return id;
    }

    public Integer getFlags() {
        return flags;
    }

    public String getDescr() {
        return descr;
    }

    public LocalDateTime getValidto() {
        return validto;
    }

    public Integer getIssuerid() {
        return issuerid;
    }

    /**
     * Returns the stored array itself, so a caller that changes it also changes this object's key
     * bytes.
     */
    public byte[] getPrivatekey() {
        return privatekey;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public void setFlags(final Integer flags) {
        this.flags = flags;
    }

    public void setDescr(final String descr) {
        this.descr = descr;
    }

    public void setValidto(final LocalDateTime validto) {
        this.validto = validto;
    }

    public void setIssuerid(final Integer issuerid) {
        this.issuerid = issuerid;
    }

    public void setPrivatekey(final byte[] privatekey) {
        this.privatekey = privatekey;
    }
}
