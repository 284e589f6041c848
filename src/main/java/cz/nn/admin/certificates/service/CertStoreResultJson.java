/*
 * Response body carrying a single nullable certId.
 */
package cz.nn.admin.certificates.service;

public class CertStoreResultJson {

    private Integer certId;

    public Integer getCertId() {
        return certId;
    }

    public void setCertId(final Integer certId) {
        this.certId = certId;
    }
}
