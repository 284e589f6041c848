/*
 * Boots the whole application on a random port and checks that the certificate list needs
 * credentials.
 */
package cz.nn;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SecurityApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void listsCertificatesOnlyWithCredentials() {
        // With admin basic auth, the list answers 200 and a JSON array.
        ResponseEntity<String> listed = rest.withBasicAuth("admin", "admin").getForEntity("/webapi/v1/certificates", String.class);
        assertThat(listed.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(listed.getBody()).startsWith("[");

        // The same request without credentials must be refused with 401.
        assertThat(rest.getForEntity("/webapi/v1/certificates", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }
}
