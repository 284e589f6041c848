/*
 * End-to-end tests of the certificate REST endpoints, run against the booted application with
 * admin basic auth. Uploads go out as multipart requests through TestRestTemplate. Answers are
 * parsed with Jackson, and database effects are arranged or checked directly with JdbcTemplate.
 * One MwpStandIn on the application's DataSource runs for the whole class. Tests share one
 * database, so list checks look at the rows they created or accept any row.
 */
package cz.nn.admin.certificates;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import mwp.MwpStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CertificateControllerTest {

    private static final String URL = "/webapi/v1/certificates";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private JdbcTemplate jdbc;

    private final ObjectMapper mapper = new ObjectMapper();

    private MwpStandIn mwp;

    @BeforeAll
    void startProcessor() {
        mwp = new MwpStandIn(dataSource);
        mwp.start();
    }

    @AfterAll
    void stopProcessor() {
        mwp.stop();
    }

    private static ByteArrayResource file(String name, byte[] content) {
        // ByteArrayResource has no file name of its own. Overriding getFilename sends the part as
        // a file with this name, and the name matters, as the refused leaf.txt shows.
        return new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    private static byte[] data(String name) throws IOException {
        return new ClassPathResource("certs/" + name).getContentAsByteArray();
    }

    private static byte[] serverPem() throws IOException {
        // Builds one PEM with the chain followed by the key: copyOf lengthens the chain array and
        // arraycopy fills its tail with the key bytes.
        byte[] chain = data("chain.pem");
        byte[] key = data("leaf.key");
        byte[] pem = java.util.Arrays.copyOf(chain, chain.length + key.length);
        System.arraycopy(key, 0, pem, chain.length, key.length);
        return pem;
    }

    private JsonNode upload(String password, ByteArrayResource... files) throws IOException {
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        for (ByteArrayResource f : files) {
            // Every file goes under the part name "files" in the given order, which the
            // wrong-order case relies on.
            parts.add("files", f);
        }
        if (password != null) {
            parts.add("password", password);
        }
        ResponseEntity<String> response = rest.withBasicAuth("admin", "admin").postForEntity(URL + "/upload", parts, String.class);
        JsonNode body = mapper.readTree(response.getBody());
        // Keeps each answer consistent: an error body's code must equal the HTTP status, and a
        // body without an error must come with 200.
        assertThat(body.has("error") ? body.get("error").get("code").asInt() : 200).isEqualTo(response.getStatusCode().value());
        return body;
    }

    private JsonNode get(String path) throws IOException {
        String body = rest.withBasicAuth("admin", "admin").getForObject(URL + path, String.class);
        // An empty body, as /active gives when nothing is active, becomes null instead of being
        // parsed.
        return body == null ? null : mapper.readTree(body);
    }

    private List<String> listedIds() throws IOException {
        List<String> ids = new ArrayList<>();
        get("").forEach(c -> ids.add(c.get("id").asText()));
        return ids;
    }

    private static void assertError(JsonNode body, int code, String messageKey) {
        assertThat(body.get("error").get("code").asInt()).isEqualTo(code);
        assertThat(body.get("error").get("messageKey").asText()).isEqualTo(messageKey);
        // The error id must be 36 characters of lowercase hex digits and dashes.
        assertThat(body.get("error").get("id").asText()).matches("[0-9a-f-]{36}");
    }

    @Test
    void uploadsOnePemWithCertificateAndKey() throws IOException {
        JsonNode cert = upload(null, file("server.pem", serverPem()));

        assertThat(cert.get("name").asText()).isEqualTo("leaf.example");
        assertThat(cert.get("status").asText()).isEqualTo("ACTIVE");
        // validTo is an ISO date (it is parsed as LocalDate elsewhere), so this checks that its
        // year begins with 21.
        assertThat(cert.get("validTo").asText()).startsWith("21");
        Integer issuer = jdbc.queryForObject("select issuerid from x509_certs where id = ?", Integer.class, cert.get("id").asInt());
        // The issuer must be a stored row that names itself as its issuer and has the description
        // Test CA.
        assertThat(jdbc.queryForObject("select descr from x509_certs where id = ? and issuerid = id", String.class, issuer)).isEqualTo("Test CA");
    }

    @Test
    void uploadsCertificateThenKeyAsTwoFiles() throws IOException {
        // Chain and key sent as two files, in that order, yield the same certificate as the
        // combined PEM.
        JsonNode cert = upload(null, file("chain.pem", data("chain.pem")), file("leaf.key", data("leaf.key")));

        assertThat(cert.get("name").asText()).isEqualTo("leaf.example");
    }

    @Test
    void uploadsPkcs12WithItsPassword() throws IOException {
        JsonNode cert = upload("secret", file("leaf.p12", data("leaf.p12")));

        assertThat(cert.get("name").asText()).isEqualTo("leaf.example");
        assertThat(cert.get("status").asText()).isEqualTo("ACTIVE");
    }

    @Test
    void listsCertificatesByNameWithExpiredStatus() throws IOException {
        String id = upload(null, file("server.pem", serverPem())).get("id").asText();
        // Moves validTo into the past in the database, so the list must report this row as
        // EXPIRED.
        jdbc.update("update x509_certs set validto = '2020-01-01' where id = ?", Integer.valueOf(id));

        JsonNode list = get("");
        List<String> names = new ArrayList<>();
        list.forEach(c -> names.add(c.get("name").asText()));
        assertThat(names).isSorted();
        // Each status is recomputed from validTo against today, so rows left by other tests are
        // checked as well.
        list.forEach(c -> assertThat(c.get("status").asText())
                .isEqualTo(LocalDate.parse(c.get("validTo").asText()).isBefore(LocalDate.now()) ? "EXPIRED" : "ACTIVE"));
        assertThat(list.findValues("id").stream().filter(i -> i.asText().equals(id))).hasSize(1);
    }

    @Test
    void answersTheActiveCertificateOrNothing() throws IOException {
        String id = upload(null, file("server.pem", serverPem())).get("id").asText();

        // The active certificate is the one that net_web_proxy row 1 references through tlscertid.
        jdbc.update("update net_web_proxy set tlscertid = ? where id = 1", Integer.valueOf(id));
        assertThat(get("/active").get("id").asText()).isEqualTo(id);

        jdbc.update("update net_web_proxy set tlscertid = null where id = 1");
        assertThat(get("/active")).isNull();
    }

    @Test
    void deletesCertificateAndAnswers404ForUnknownOne() throws IOException {
        String id = upload(null, file("server.pem", serverPem())).get("id").asText();

        ResponseEntity<String> deleted = rest.withBasicAuth("admin", "admin").exchange(URL + "/" + id, HttpMethod.DELETE, HttpEntity.EMPTY, String.class);
        assertThat(deleted.getStatusCode().value()).isEqualTo(204);
        assertThat(listedIds()).doesNotContain(id);

        ResponseEntity<String> again = rest.withBasicAuth("admin", "admin").exchange(URL + "/" + id, HttpMethod.DELETE, HttpEntity.EMPTY, String.class);
        // Deleting the same id again answers 404, still with an error id.
        assertThat(again.getStatusCode().value()).isEqualTo(404);
        assertThat(mapper.readTree(again.getBody()).get("error").get("id").asText()).matches("[0-9a-f-]{36}");
    }

    @Test
    void refusesTheUploadMistakes() throws IOException {
        ByteArrayResource chain = file("chain.pem", data("chain.pem"));
        ByteArrayResource key = file("leaf.key", data("leaf.key"));
        ByteArrayResource p12 = file("leaf.p12", data("leaf.p12"));

        // Key before chain must be refused as the wrong order.
        assertError(upload(null, key, chain), 422, "certificate.and.key.incorrect.order");
        // A password sent with a PEM upload must be refused as the wrong format.
        assertError(upload("secret", file("server.pem", serverPem())), 422, "certificate.wrong.format");
        // A 158-character password must be refused as too long.
        assertError(upload("x".repeat(158), p12), 422, "certificate.password.exceeds");
        // Three files are refused, and so, next, is a single file named .txt.
        assertError(upload(null, chain, key, key), 422, "request.data.invalid");
        assertError(upload(null, file("leaf.txt", data("leaf.key"))), 422, "request.data.invalid");

        // A wrong PKCS12 password gives the status message, with a first error located at STATE.
        JsonNode wrongPassword = upload("wrong", p12);
        assertError(wrongPassword, 422, "certificate.with.status");
        assertThat(wrongPassword.get("error").get("errors").get(0).get("location").asText()).isEqualTo("STATE");

        List<String> before = listedIds();
        // A chain without its key is refused, and the list check after it shows nothing was
        // stored.
        assertError(upload(null, chain), 422, "request.data.invalid");
        assertThat(listedIds()).isEqualTo(before);
    }

    @Test
    void answers408WhenNoProcessorAnswers() throws IOException {
        // Stops the MwpStandIn and expects 408 with certificate.not.processed. The finally block
        // starts it again for the other tests.
        mwp.stop();
        try {
            assertError(upload(null, file("server.pem", serverPem())), 408, "certificate.not.processed");
        } finally {
            mwp.start();
        }
    }
}
