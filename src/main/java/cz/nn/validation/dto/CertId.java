/*
 * Holds a nullable certificate id that bean validation checks with the CertExistsAndHasPrivateKey
 * constraint.
 */
package cz.nn.validation.dto;

import cz.nn.validation.annotation.CertExistsAndHasPrivateKey;

public class CertId {

    @CertExistsAndHasPrivateKey
    private Integer certId;

    public Integer getCertId() {
        return certId;
    }

    public void setCertId(final Integer certId) {
        this.certId = certId;
    }

}
