/*
 * Two states that CertificateJson reports for a certificate.
 */
package cz.nn.admin.certificates.controller;

public enum CertificateStatus {
    ACTIVE, EXPIRED
}
