/*
 * Runs the Bean Validation constraints @MultipartFiles and @CertExistsAndHasPrivateKey through the
 * Spring-provided Validator. @MultipartFiles must check the file count, presence and file-name
 * suffix. @CertExistsAndHasPrivateKey must accept only an id of an x509_certs row whose privatekey
 * is set. The certificate case is also run through ValidatorHelper, which is expected to turn
 * violations into an AxisErrorException with code 422 and the failing field as its location.
 * Certificate rows are inserted directly with JdbcTemplate.
 */
package cz.nn.validation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse.ConcreteErrorData;
import cz.nn.validation.annotation.CertExistsAndHasPrivateKey;
import cz.nn.validation.annotation.MultipartFiles;
import cz.nn.validation.dto.CertId;
import cz.nn.validation.util.ValidatorHelper;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Transactional
class ValidatorsTest {

    @Autowired
    private Validator validator;

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Accepts one or two files, each ending in pem or key. required keeps its default here, so a
     * null array is a violation.
     */
    record Upload(@MultipartFiles(min = 1, max = 2, supportedSuffixes = { "pem", "key" }) MultipartFile[] files) {
    }

    /**
     * required = false lets a null array pass without a violation.
     */
    record OptionalUpload(@MultipartFiles(required = false, supportedSuffixes = "pem") MultipartFile[] files) {
    }

    /**
     * required = false lets a null id pass, but an id that does not resolve still fails (see the
     * last assertion).
     */
    record OptionalCert(@CertExistsAndHasPrivateKey(required = false) Integer certId) {
    }

    private static MultipartFile file(String name) {
        // Only the original file name matters to the suffix check. The content type is null and
        // the content is a single byte.
        return new MockMultipartFile("files", name, null, new byte[] { 1 });
    }

    private static CertId certId(Integer id) {
        CertId certId = new CertId();
        certId.setCertId(id);
        return certId;
    }

    private int cert(byte[] privateKey) {
        // Inserts a certificate row with the given key bytes (possibly null) and returns the id
        // generated by "returning id".
        return jdbc.queryForObject("insert into x509_certs (descr, privatekey) values ('v', ?) returning id", Integer.class, (Object) privateKey);
    }

    @Test
    void multipartFilesChecksCountRequiredAndSuffixes() {
        assertThat(validator.validate(new Upload(new MultipartFile[] { file("a.pem"), file("a.key") }))).isEmpty();
        // Zero files is below min = 1 and reports exactly the count message. Three files exceed
        // max = 2 and give one violation.
        assertThat(validator.validate(new Upload(new MultipartFile[0]))).extracting(ConstraintViolation::getMessage).containsExactly("Invalid number of files");
        assertThat(validator.validate(new Upload(new MultipartFile[] { file("a.pem"), file("b.pem"), file("c.pem") }))).hasSize(1);
        assertThat(validator.validate(new Upload(null))).hasSize(1);
        assertThat(validator.validate(new OptionalUpload(null))).isEmpty();
        // A single wrong suffix fails the whole array. The message lists the supported suffixes in
        // annotation order.
        assertThat(validator.validate(new Upload(new MultipartFile[] { file("a.pem"), file("a.txt") }))).extracting(ConstraintViolation::getMessage)
                .containsExactly("Invalid type of one or more files! Supported file types: [pem, key]");
    }

    @Test
    void certExistsAndHasPrivateKeyThroughValidatorHelper() {
        ValidatorHelper<CertId> helper = new ValidatorHelper<>(validator);
        // A row with a non-null key passes, so validate returns without throwing.
        helper.validate(certId(cert(new byte[] { 1 })));

        // The three invalid cases are a row with a null key, an id with no row, and a null id
        // (required by default). Each must give a 422 error with exactly one entry located at
        // "certId".
        for (Integer invalid : new Integer[] { cert(null), -1, null }) {
            assertThatThrownBy(() -> helper.validate(certId(invalid))).isInstanceOfSatisfying(AxisErrorException.class, e -> {
                assertThat(e.getAxisErrorResponse().getError().getCode()).isEqualTo(422);
                assertThat(e.getAxisErrorResponse().getError().getErrors()).extracting(ConcreteErrorData::getLocation).containsExactly("certId");
            });
        }
        assertThat(validator.validate(new OptionalCert(null))).isEmpty();
        assertThat(validator.validate(new OptionalCert(-1))).hasSize(1);
    }
}
