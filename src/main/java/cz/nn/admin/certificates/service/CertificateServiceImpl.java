/*
 * Stores uploaded certificates as encrypted requests for another component to process, and manages
 * the stored certificate records. An upload generates a fresh AES-256 key and IV and encrypts the
 * certificate bytes with them. It then packs the key, IV and optional password into a key block,
 * encrypts that block with the RSA master public key read from the database, and inserts the
 * request row. waitForCertToProcess then polls for the result row under that request's id, and
 * validateCertResult parses the row's JSON. Read methods map X509Certs rows to CertificateJson
 * with an expiry status, and deletion can walk up the issuer chain.
 */
package cz.nn.admin.certificates.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.admin.certificates.controller.CertificateStatus;
import cz.nn.admin.certificates.dao.NetWebProxyDao;
import cz.nn.admin.certificates.dao.X509CertsDao;
import cz.nn.admin.certificates.dao.X509MasterPublicKeyDao;
import cz.nn.admin.certificates.dao.X509PublicKeysDao;
import cz.nn.admin.certificates.dao.X509StoreReqDao;
import cz.nn.admin.certificates.dao.X509StoreReqResultDao;
import cz.nn.admin.certificates.json.CertificateJson;
import cz.nn.admin.certificates.model.base.X509CertsBase;
import cz.nn.admin.certificates.model.sub.NetWebProxy;
import cz.nn.admin.certificates.model.sub.X509Certs;
import cz.nn.admin.certificates.model.sub.X509MasterPublicKey;
import cz.nn.admin.certificates.model.sub.X509PublicKeys;
import cz.nn.admin.certificates.model.sub.X509StoreReq;
import cz.nn.admin.certificates.model.sub.X509StoreReqResult;
import cz.nn.common.enums.X509EStoreReqFormat;
import cz.nn.common.enums.X509EStoreReqType;
import cz.nn.common.enums.X509EStoreResult;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.CertificateExceptionCodes;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.nnmapper.exception.SaveException;
import cz.nn.validation.dto.CertId;
import cz.nn.validation.util.ValidatorHelper;

import jakarta.validation.Validator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CertificateServiceImpl implements CertificateService {

	/**
	 * Total polling budget; with 500 ms sleeps between lookups this allows about 20 attempts.
	 */
	private static final long WAIT_FOR_CERT_MILLIS = 10_000;

	private final X509StoreReqDao x509StoreReqDao;

	private final X509StoreReqResultDao x509StoreReqResultDao;

	private final X509PublicKeysDao x509PublicKeysDao;

	private final X509MasterPublicKeyDao x509MasterPublicKeyDao;

	private final X509CertsDao x509CertsDao;

	private final NetWebProxyDao netWebProxyDao;

	private final Validator validator;

	public CertificateServiceImpl(X509StoreReqDao x509StoreReqDao, X509StoreReqResultDao x509StoreReqResultDao,
			X509PublicKeysDao x509PublicKeysDao, X509MasterPublicKeyDao x509MasterPublicKeyDao,
			X509CertsDao x509CertsDao, NetWebProxyDao netWebProxyDao, Validator validator) {
		this.x509StoreReqDao = x509StoreReqDao;
		this.x509StoreReqResultDao = x509StoreReqResultDao;
		this.x509PublicKeysDao = x509PublicKeysDao;
		this.x509MasterPublicKeyDao = x509MasterPublicKeyDao;
		this.x509CertsDao = x509CertsDao;
		this.netWebProxyDao = netWebProxyDao;
		this.validator = validator;
	}

	/**
	 * On SaveException the whole method runs again, so each attempt generates a new key and IV and
	 * encrypts the certificate again.
	 */
	@Override
	@Transactional
	@Retryable(value = { SaveException.class }, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = { "retryLogger" })
	public X509StoreReq uploadCertificateTransaction(byte[] certificateRawBytes, String certPassword)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidKeySpecException,
			NoSuchProviderException {

		// Must run before extractPublicKey and encryptKeyBlock, which ask for the "BC" provider by
		// name; if BouncyCastle is already installed, addProvider returns -1 and adds no second
		// copy.
		Security.addProvider(new BouncyCastleProvider());

		// kluc ktorym je sifrovany certifikat, je nahodne vygenerovany pre kazdy cert
		SecretKey certEncryptKey = genarateCertificateEncryptionKey(256);

		// tento tiez nahodne vygenerovany
		IvParameterSpec ivParameterSpec = generateIv();

		// Zapis requestu do x509storereq
		X509StoreReq x509StoreReq = new X509StoreReq();
		x509StoreReq.setType(X509EStoreReqType.CERT.getCode());

		X509EStoreReqFormat format;
		// Only the text markers decide the format, so any payload without them, including binary
		// DER, is stored as PKCS12.
		if (isPem(certificateRawBytes)) {
			format = X509EStoreReqFormat.PEM;
		} else {
			format = X509EStoreReqFormat.PKCS12;
		}
		x509StoreReq.setFormat(format.getCode());

		// zasifrujem cert
		x509StoreReq.setData(encryptCert(certificateRawBytes, certEncryptKey, ivParameterSpec));

		// sifrovaci block zaheslovany MP klucom
		byte[] keyBlock = new byte[0];
		try {
			keyBlock = compileKeyBlock(certEncryptKey, ivParameterSpec, certPassword);
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] encryptedKeyBlock = encryptKeyBlock(keyBlock);

		x509StoreReq.setKey(encryptedKeyBlock);

		// The caller passes this returned request to waitForCertToProcess, which looks up the
		// result row under this request's id.
		x509StoreReqDao.insert(x509StoreReq);

		return x509StoreReq;
	}

	/**
	 * Decodes the whole payload as UTF-8 and accepts either header anywhere in the text, not only
	 * at the start.
	 */
	public static boolean isPem(byte[] certificateRawBytes) {
		// jednoduche zistenie ci je pem certifikat
		String rawText = new String(certificateRawBytes, StandardCharsets.UTF_8);
		return rawText.contains("-----BEGIN CERTIFICATE-----")
				|| rawText.contains("-----BEGIN TRUSTED CERTIFICATE-----");

	}

	@Override
	public CertStoreResultJson validateCertResult(X509StoreReqResult x509StoreReqResult)
			throws JsonProcessingException {
		// A missing result row or missing JSON payload gives CERTIFICATE_NOT_PROCESSED with status
		// 422.
		if (x509StoreReqResult == null || x509StoreReqResult.getResultpars() == null) {
			throw new AxisErrorException(ExceptionCodesUtils
					.prepareAxisErrorResponse(CertificateExceptionCodes.CERTIFICATE_NOT_PROCESSED,
							HttpStatus.UNPROCESSABLE_ENTITY.value()));
		}
		// Malformed JSON makes readValue throw JsonProcessingException, which propagates to the
		// caller.
		ObjectMapper mapper = new ObjectMapper();
		CertStoreResultJson certStoreResultJson = mapper.readerFor(CertStoreResultJson.class)
				.readValue(x509StoreReqResult.getResultpars());
		// Chyba
		if (certStoreResultJson == null || certStoreResultJson.getCertId() == null) {
			// Parsed JSON without a cert id counts as a failure; the stored result enum is passed
			// to the error and also added as the STATE parameter.
			AxisErrorResponse axisErrorResponse = ExceptionCodesUtils.prepareAxisErrorResponse(
					CertificateExceptionCodes.CERTIFICATE_WITH_STATUS, HttpStatus.UNPROCESSABLE_ENTITY.value(),
					x509StoreReqResult.getResultEnum());
			axisErrorResponse.getError().addParameterError("STATE", x509StoreReqResult.getResultEnum().toString());
			throw new AxisErrorException(axisErrorResponse);
		}

		return certStoreResultJson;
	}

	@Override
	public CertificateJson getCertificate(Integer id) {
		// Unlike getCertificateValidated, this applies no CertId rules before the lookup.
		return transformToJson(x509CertsDao.get(id));
	}

	@Override
	public CertificateJson getCertificateValidated(Integer id) {
		// Validacia parametra
		CertId certId = new CertId();
		certId.setCertId(id);
		// The id is wrapped in a CertId so that its validation rules run before any database
		// access.
		ValidatorHelper<CertId> validatorHelper = new ValidatorHelper<>(validator);
		validatorHelper.validate(certId);

		return transformToJson(x509CertsDao.get(id));
	}

	@Override
	public CertificateJson getActiveCertificate() {
		// The proxy row with id 1 holds the id of the active TLS certificate; the method returns
		// null if that row, its cert id or the certificate is missing.
		NetWebProxy netWebProxy = netWebProxyDao.get(1);
		if (netWebProxy != null && netWebProxy.getTlscertid() != null) {
			X509Certs x509Certs = x509CertsDao.get(netWebProxy.getTlscertid());
			if (x509Certs != null) {
				return transformToJson(x509Certs);
			}
		}
		return null;
	}

	@Override
	@Transactional
	public void deleteCertificate(int id) {
		// Removes only this row and does none of the issuer handling done by
		// deleteCertificateWithNewParrents.
		x509CertsDao.delete(id);
	}

	@Override
	@Transactional
	public void deleteCertificateWithNewParrents(int id, Map<Integer, X509Certs> certsMap) {
		// zmazanie certifikatu
		X509Certs cert = x509CertsDao.get(id);
		// The row is read before the delete so its issuer id is still known afterwards.
		x509CertsDao.delete(id);
		// cert nie je self-signed root
		if (cert.getIssuerid() != null && cert.getIssuerid().intValue() != cert.getId().intValue()) {
			// nieje v mape certifikat vynimajuci parenta
			if (certsMap.get(cert.getIssuerid()) == null) {
				// je este nejaky ine certifikat
				List<X509Certs> sameIssuerCerts = x509CertsDao.findByIssuerId(cert.getIssuerid());
				// je len root certifikat pre parent
				if (sameIssuerCerts.isEmpty() || (sameIssuerCerts.size() == 1
						&& sameIssuerCerts.get(0).getId().intValue() == sameIssuerCerts.get(0).getIssuerid()
								.intValue())) {
					// delete parent if neccessary
					deleteCertificateWithNewParrents(cert.getIssuerid(), certsMap);
				}
			}
		}
	}

	/**
	 * Sleeps before each lookup, so the first check happens after about 500 ms. The result row for
	 * the request is returned once it shows OK.
	 */
	@Override
	public X509StoreReqResult waitForCertToProcess(X509StoreReq x509StoreReq) {
		// Overim kedy MWP spracuje a ulozi certifikat
		X509StoreReqResult x509StoreReqResult = null;
		long start = System.currentTimeMillis();
		while ((System.currentTimeMillis() - start) < WAIT_FOR_CERT_MILLIS) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// An interrupt ends the wait with an unchecked exception instead of continuing to
				// poll.
				throw new RuntimeException("Interrupted");
			}
			try {
				// Any lookup failure, including a missing row, is treated as "not processed yet",
				// and the loop keeps polling.
				x509StoreReqResult = x509StoreReqResultDao.get(x509StoreReq.getId());
			} catch (NoRecordException noEx) {
				// Ignore errors
			} catch (Exception e) {
				// Unknown error - ignore
			}

			if (x509StoreReqResult != null) {
				// Chyba spracovania
				if (x509StoreReqResult.getResultEnum() != X509EStoreResult.OK) {
					AxisErrorResponse axisErrorResponse = ExceptionCodesUtils.prepareAxisErrorResponse(
							CertificateExceptionCodes.CERTIFICATE_WITH_STATUS, HttpStatus.UNPROCESSABLE_ENTITY.value(),
							x509StoreReqResult.getResultEnum());
					axisErrorResponse.getError().addParameterError("STATE",
							x509StoreReqResult.getResultEnum().toString());
					throw new AxisErrorException(axisErrorResponse);
				}
				// Certifikat je spracovany OK
				break;
			}
		}
		// Chyba timeout certifikat nebol spracovany
		if (x509StoreReqResult == null) {
			// The budget ran out without any result row, so the error carries 408 rather than 422.
			throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
					CertificateExceptionCodes.CERTIFICATE_NOT_PROCESSED, HttpStatus.REQUEST_TIMEOUT.value()));
		}
		return x509StoreReqResult;
	}

	@Override
	public List<CertificateJson> getCertificates() {
		List<X509Certs> x509Certs = x509CertsDao.getAll();
		// toList returns an unmodifiable list.
		return x509Certs.stream().map(this::transformToJson).toList();
	}

	@Override
	public Map<Integer, X509Certs> getCertificatesMap() {
		List<X509Certs> x509Certs = x509CertsDao.getAll();
		// Keys are certificate ids; two rows with the same id would make toMap throw
		// IllegalStateException.
		return x509Certs.stream().collect(Collectors.toMap(X509CertsBase::getId, Function.identity()));
	}

	/**
	 * The status is computed against today's date at call time, so the same row can become EXPIRED
	 * on a later call.
	 */
	private CertificateJson transformToJson(X509Certs x509Certs) {
		CertificateJson result = new CertificateJson();
		result.setName(x509Certs.getDescr());
		// The numeric id becomes a decimal string, for example 42 becomes "42".
		result.setId(x509Certs.getId() == null ? null : "" + x509Certs.getId());
		result.setValidTo(x509Certs.getValidto() == null ? null : x509Certs.getValidto().toLocalDate());
		LocalDate today = LocalDate.now();
		// The check is strict: a certificate with validTo equal to today is still ACTIVE, and one
		// with no validTo is always ACTIVE.
		if (result.getValidTo() != null && result.getValidTo().isBefore(today)) {
			result.setStatus(CertificateStatus.EXPIRED);
		} else {
			result.setStatus(CertificateStatus.ACTIVE);
		}
		return result;
	}

	/**
	 * Lookup table indexed by a 4-bit value from 0 to 15.
	 */
	private static final byte[] HEX_ARRAY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Each byte yields two characters, high nibble first; for example 0xAB gives v=171, 171>>>4=10
	 * maps to 'A' and 171&0x0F=11 maps to 'B', so the result is "AB".
	 */
	public static String bytesToHex(byte[] bytes) {
		byte[] hexChars = new byte[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking stops sign extension: byte -1 becomes 255 (giving "FF") instead of a
			// negative value that would index the table out of bounds.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars, StandardCharsets.UTF_8);
	}

	/**
	 * Follows master key row 1 to its key id, then to the stored public key bytes, and
	 * RSA-encrypts the key block with that key.
	 */
	private byte[] encryptKeyBlock(byte[] keyBlock) throws NoSuchPaddingException, NoSuchAlgorithmException,
			IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidKeySpecException,
			NoSuchProviderException {
		// Zober MP kluc
		X509MasterPublicKey x509MasterPublicKey = x509MasterPublicKeyDao.get(1);
		X509PublicKeys x509PublicKeys = x509PublicKeysDao.get(x509MasterPublicKey.getKeyid());
		PublicKey masterKey = extractPublicKey(x509PublicKeys.getData());

		// OAEP with SHA-1 can encrypt at most the modulus length minus 42 bytes (214 bytes for a
		// 2048-bit key), so the key block plus password must fit within that.
		Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, masterKey);

		return cipher.doFinal(keyBlock);
	}

	/**
	 * Layout: 4 header bytes, 2 version bytes, 2 cipher type bytes, the 32-byte AES key and the
	 * 16-byte IV, which is 56 bytes. A password follows with a zero terminator, so password "abc"
	 * gives 56+3+1=60 bytes.
	 */
	private byte[] compileKeyBlock(SecretKey certEncryptKey, IvParameterSpec ivParameterSpec, String certPassword)
			throws IOException {
		byte[] magic = { 0x78, 0x56, 0x34, 0x12 };
		byte[] version = { 1, 0 };
		byte[] cypherType = { 1, 0 };
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The writes must keep this order, because the block has no field labels and is read by
		// position.
		outputStream.write(magic);
		outputStream.write(version);
		outputStream.write(cypherType);
		outputStream.write(certEncryptKey.getEncoded());
		outputStream.write(ivParameterSpec.getIV());

		if (certPassword != null) {
			// Characters outside US-ASCII are replaced by '?', so such passwords are not stored as
			// typed.
			outputStream.write(certPassword.getBytes(StandardCharsets.US_ASCII));

			// Without a password no terminator is written, and the block stays at 56 bytes.
			byte[] pwdEnd = { 0 };
			outputStream.write(pwdEnd);
		}

		return outputStream.toByteArray();
	}

	private PublicKey extractPublicKey(byte[] data)
			throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
		// Extract key
		KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
		// The stored bytes must be a DER-encoded X.509 public key structure, or generatePublic
		// throws InvalidKeySpecException.
		return kf.generatePublic(new X509EncodedKeySpec(data));
	}

	private SecretKey genarateCertificateEncryptionKey(int n) throws NoSuchAlgorithmException {
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		// n is the key size in bits; 256 gives a 32-byte key.
		keyGenerator.init(n);
		return keyGenerator.generateKey();
	}

	private byte[] encryptCert(byte[] certificateRawBytes, SecretKey certEncryptKey, IvParameterSpec ivParameterSpec)
			throws InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException,
			NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
		// PKCS5 padding always adds 1 to 16 bytes: a 1000-byte certificate encrypts to 1008 bytes,
		// and a 1008-byte one to 1024.
		String algorithm = "AES/CBC/PKCS5Padding";
		return encrypt(algorithm, certificateRawBytes, certEncryptKey, ivParameterSpec);
	}

	public static byte[] encrypt(String algorithm, byte[] input, SecretKey key, IvParameterSpec iv)
			throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		Cipher cipher = Cipher.getInstance(algorithm);
		// The IV must be 16 bytes for AES in CBC mode, or init throws
		// InvalidAlgorithmParameterException.
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		return cipher.doFinal(input);
	}

	public static IvParameterSpec generateIv() {
		// 16 bytes matches the AES block size that CBC mode requires for its IV.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		return new IvParameterSpec(iv);
	}
}
