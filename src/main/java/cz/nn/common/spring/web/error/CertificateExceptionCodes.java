/*
 * Enumerates the certificate upload and validation errors, each carrying a fixed message template;
 * the dotted key comes from the shared ExceptionCodes default.
 */
package cz.nn.common.spring.web.error;

public enum CertificateExceptionCodes implements ExceptionCodes {
	CERTIFICATE_WITH_KEY("Upload certificate allows only to upload one file with certificate with key or 2 files certificate and key."),
	CERTIFICATE_NOT_PROCESSED("Not processed certificate"),
	/**
	 * The {0} placeholder is meant to receive the returned certificate status.
	 */
	CERTIFICATE_WITH_STATUS("Returned certificate status [{0}]"),
	CERTIFICATE_AND_KEY_INCORRECT_ORDER("Certificate and private key must be in separated files and must be uploaded in correct order."),
	CERTIFICATE_WRONG_FORMAT("Uploaded certificate is not in PKCS#12 format."),
	CERTIFICATE_PASSWORD_EXCEEDS("Certificate password must not be longer than 157 characters.")
	;

	private final String message;

	CertificateExceptionCodes(String message){
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
