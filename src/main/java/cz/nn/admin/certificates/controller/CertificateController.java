/*
 * Exposes a REST API under /webapi/v1/certificates to upload, list, read the active and delete
 * certificates, and hands all storage work to CertificateService. An upload first passes
 * validateFiles and then snapshots the existing certificates. It then merges the one or two
 * uploaded files into one byte array, submits that as a store request, waits for the request to be
 * processed and checks its result. If loading the new certificate then fails with an
 * AxisErrorException, the new certificate is deleted using the snapshot and the error is rethrown.
 */
package cz.nn.admin.certificates.controller;

import cz.nn.admin.certificates.json.CertificateJson;
import cz.nn.admin.certificates.model.sub.X509Certs;
import cz.nn.admin.certificates.model.sub.X509StoreReq;
import cz.nn.admin.certificates.model.sub.X509StoreReqResult;
import cz.nn.admin.certificates.service.CertStoreResultJson;
import cz.nn.admin.certificates.service.CertificateService;
import cz.nn.admin.certificates.service.CertificateServiceImpl;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.CertificateExceptionCodes;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.validation.annotation.CertExistsAndHasPrivateKey;
import cz.nn.validation.annotation.MultipartFiles;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.validation.Valid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/webapi/v1/certificates")
@Validated
public class CertificateController {

    private final static Logger log = LoggerFactory.getLogger(CertificateController.class);

    /**
     * Injected through the constructor; every endpoint delegates to it.
     */
    private final CertificateService certificateService;

    public CertificateController(CertificateService certificateService) {
        this.certificateService = certificateService;
    }

    @PostMapping(value = "upload")
    @Operation(summary = "Upload certificate", description = "A POST request to upload valid certificate in supported formats (cert, crt, key, pem, pfx, p12).")
    @ResponseStatus(value = HttpStatus.OK)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    public CertificateJson uploadCertificate(@RequestPart(value = "files") @MultipartFiles(max = 2, supportedSuffixes = { "cert", "crt", "key", "pem", "pfx", "p12" }) MultipartFile[] file,
                                             @RequestPart(value = "password", required = false) String password) throws IOException,
            InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException,
            NoSuchAlgorithmException, BadPaddingException, InvalidKeySpecException, InvalidKeyException, InvalidCipherTextException, NoSuchProviderException {

        // Rejects a bad file count, a PEM file sent with a password, a key placed before its
        // certificate or an overlong password before any service call, so nothing is stored for
        // such input.
        validateFiles(file, password);

        // Taken before the upload so that the rollback below can pass
        // deleteCertificateWithNewParrents the set of certificates as it stood before this
        // request.
        Map<Integer, X509Certs> certsExportMap = certificateService.getCertificatesMap();

        // Certificate and key become one buffer, certificate first, because
        // uploadCertificateTransaction takes a single byte array.
        byte[] bytes = joinFiles(file);

        X509StoreReq x509StoreReq = certificateService.uploadCertificateTransaction(bytes, password);

        // The result of the submitted request is what validateCertResult turns into the new
        // certificate id.
        X509StoreReqResult x509StoreReqResult = certificateService.waitForCertToProcess(x509StoreReq);

        CertStoreResultJson certStoreResultJson = certificateService.validateCertResult(x509StoreReqResult);

        Integer certId = certStoreResultJson.getCertId();

        // If the stored certificate fails to load with an AxisErrorException, it is removed and
        // the same exception is rethrown, so the client still gets the original error code; other
        // exception types propagate without this cleanup.
        try {
            return loadCertificate(certId);
        } catch (AxisErrorException aex) {
            certificateService.deleteCertificateWithNewParrents(certId, certsExportMap);
            throw aex;
        }
    }

    public CertificateJson loadCertificate(@Valid @CertExistsAndHasPrivateKey Integer certId) {
        return certificateService.getCertificateValidated(certId);
    }

    @GetMapping
    @Operation(summary = "Get certificates", description = "A GET request to retrieve information about all certificates")
    @ResponseStatus(value = HttpStatus.OK)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    public List<CertificateJson> getCertificates() {
        return certificateService.getCertificates();
    }

    /**
     * Returns the single file's bytes unchanged, or for two files the first file's bytes followed
     * by the second's; for example, a 1200-byte certificate and a 1700-byte key give a 2900-byte
     * array with the key starting at offset 1200. Relies on validateFiles having limited the array
     * to one or two entries.
     */
    private byte[] joinFiles(MultipartFile[] file) throws IOException {
        byte[] bytes;
        if (file.length == 1) {
            bytes = file[0].getBytes();
        } else {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(file[0].getBytes());
            outputStream.write(file[1].getBytes());
            bytes = outputStream.toByteArray();
        }
        return bytes;
    }

    /**
     * Throws an AxisErrorException carrying HTTP 422 and the error code of the first rule the
     * upload breaks; returns normally otherwise.
     */
    private void validateFiles(MultipartFile[] file, String password) throws IOException {
        if (file.length < 1 || file.length > 2) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(CertificateExceptionCodes.CERTIFICATE_WITH_KEY, HttpStatus.UNPROCESSABLE_ENTITY.value()));
        }

        // A single file that isPem recognises must come without a password; a single file it does
        // not recognise skips both this check and the order check.
        if (file.length == 1 && CertificateServiceImpl.isPem(file[0].getBytes())) {
            if (password != null) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(CertificateExceptionCodes.CERTIFICATE_WRONG_FORMAT, HttpStatus.UNPROCESSABLE_ENTITY.value()));
            }
        } else if (file.length > 1) {
            // With two files the certificate must come first and the key second: a private key
            // marker in the first file, or a certificate marker in the second, is reported as
            // wrong order.
            if (new String(file[0].getBytes()).contains("BEGIN PRIVATE KEY")
                    || new String(file[1].getBytes()).contains("BEGIN CERTIFICATE")
                    || new String(file[1].getBytes()).contains("-----BEGIN TRUSTED CERTIFICATE-----")) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(CertificateExceptionCodes.CERTIFICATE_AND_KEY_INCORRECT_ORDER, HttpStatus.UNPROCESSABLE_ENTITY.value()));
            }
        }
        // Passwords up to 157 characters are accepted; a null password skips the check.
        if (password != null && password.length() > 157) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(CertificateExceptionCodes.CERTIFICATE_PASSWORD_EXCEEDS, HttpStatus.UNPROCESSABLE_ENTITY.value()));
        }
    }

    @DeleteMapping("{certificateId}")
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    @Operation(summary = "Delete certificate", description = "A DELETE request to remove a certificate. If the certificate is actively used in the https server it will be replaced by automatically generated one")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "NO_CONTENT"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    public void deleteCertificate(@PathVariable Integer certificateId) {
        certificateService.deleteCertificate(certificateId);
    }

    @GetMapping(value = "active")
    @Operation(summary = "Get active certificate", description = "A GET request to retrieve information about active certificate if there is any")
    @ResponseStatus(value = HttpStatus.OK)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    public CertificateJson getActiveCertificate() {
        return certificateService.getActiveCertificate();
    }
}
