/*
 * Response body describing one certificate: a string id, a name, the expiry as a LocalDate with no
 * time of day or zone, and an ACTIVE or EXPIRED status. Values are set through plain setters, and
 * the Swagger schema descriptions feed the generated API documentation. Nothing here derives
 * status from validTo, so whoever fills the object decides both.
 */
package cz.nn.admin.certificates.json;

import cz.nn.admin.certificates.controller.CertificateStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;

public class CertificateJson {

    @Schema(description = "Unique certificate id")
    private String id;

    @Schema(description = "The certificate name")
    private String name;

    @Schema(description = "Date of the certificate expiration")
    private LocalDate validTo;

    @Schema(description = "Certificate status")
    private CertificateStatus status;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LocalDate getValidTo() {
        return validTo;
    }

    public CertificateStatus getStatus() {
        return status;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setValidTo(final LocalDate validTo) {
        this.validTo = validTo;
    }

    public void setStatus(final CertificateStatus status) {
        this.status = status;
    }
}
