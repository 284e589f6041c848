/*
 * Defines the certificate operations the controller uses: reading single, active or all
 * certificates, deleting them, and a three-step upload. The upload runs
 * uploadCertificateTransaction, then waitForCertToProcess on the returned request, then
 * validateCertResult on its result, which yields the new certificate id.
 */
package cz.nn.admin.certificates.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import cz.nn.admin.certificates.json.CertificateJson;
import cz.nn.admin.certificates.model.sub.X509Certs;
import cz.nn.admin.certificates.model.sub.X509StoreReq;
import cz.nn.admin.certificates.model.sub.X509StoreReqResult;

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

public interface CertificateService {

    CertificateJson getCertificate(Integer certId);

    CertificateJson getCertificateValidated(Integer certId);

    CertificateJson getActiveCertificate();

    void deleteCertificate(int certId);

    /**
     * Takes a map from getCertificatesMap captured before an upload; the controller uses it to
     * undo a failed upload.
     */
    void deleteCertificateWithNewParrents(int certId, Map<Integer, X509Certs> certsExportMap);

    /**
     * Declares JsonProcessingException, so turning the store result into a CertStoreResultJson can
     * involve JSON processing.
     */
    CertStoreResultJson validateCertResult(X509StoreReqResult x509StoreReqResult) throws JsonProcessingException;

    X509StoreReq uploadCertificateTransaction(byte[] bytes, String password) throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, IOException, CertificateException, InvalidCipherTextException, NoSuchProviderException;

    X509StoreReqResult waitForCertToProcess(X509StoreReq x509StoreReq);

    List<CertificateJson> getCertificates();

    Map<Integer, X509Certs> getCertificatesMap();
}
