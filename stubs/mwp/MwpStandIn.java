/*
 * Stand-in for the device's certificate processor (MWP). It is NOT part of the service: it only plays the
 * device's role so the upload flow can be exercised. Started by the README command
 *     mvn -q test-compile exec:java [-Dexec.args="<jdbc url> <user> <password>"]
 * (defaults: jdbc:postgresql://localhost:5432/security, security, security) and used in-process by the tests.
 * It publishes an RSA master public key, then decrypts and stores every pending x509_store_req.
 */
package mwp;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.cert.*;
import java.security.cert.Certificate;
import java.sql.*;
import java.time.*;
import java.util.*;
import java.util.regex.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import javax.naming.InvalidNameException;
import javax.naming.ldap.*;
import javax.sql.DataSource;
import org.postgresql.ds.PGSimpleDataSource;

public class MwpStandIn {

    /** Codes of the service's X509EStoreResult enum. */
    static final int OK = 0, ERROR = 1, BAD_PASSWORD = 2, BAD_FORMAT = 3;
    private static final String[] RESULT_NAMES = { "OK", "ERROR", "BAD_PASSWORD", "BAD_FORMAT" };
    private static final int FORMAT_PEM = 0, FORMAT_PKCS12 = 1;
    private static final byte[] MAGIC = { 0x78, 0x56, 0x34, 0x12 };
    private static final int AES_KEY_OFFSET = 8, AES_KEY_LENGTH = 32, IV_OFFSET = 40, IV_LENGTH = 16, PASSWORD_OFFSET = 56;
    private static final Pattern PEM_BLOCK = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);
    private static final String PENDING_REQUESTS = "select r.id, r.format, r.data, r.key from x509_store_req r "
            + "where not exists (select 1 from x509_store_req_result s where s.id = r.id) order by r.id";
    private static final String INSERT_RESULT = "insert into x509_store_req_result (id, result, resultpars) values (?, ?, ?)";

    private final DataSource dataSource;
    private volatile boolean running;
    private volatile PrivateKey masterPrivateKey;
    private Thread worker;

    private record PendingRequest(int id, int format, byte[] data, byte[] key) { }
    private record Upload(List<X509Certificate> certificates, byte[] leafPrivateKey) { }

    /** A request that cannot be stored, with the result code to report. */
    @SuppressWarnings("serial")
    private static final class StoreFailure extends Exception {
        final int result;
        StoreFailure(int result, String message) { super(message); this.result = result; }
    }

    public MwpStandIn(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Publishes a fresh RSA master public key, then starts the polling daemon thread. */
    public synchronized void start() {
        if (worker != null) return;
        try { publishMasterKey(); } catch (GeneralSecurityException | SQLException e) {
            throw new IllegalStateException("MWP stand-in could not publish its master key", e);
        }
        running = true;
        worker = new Thread(this::pollLoop, "mwp-stand-in");
        worker.setDaemon(true);
        worker.start();
    }

    /** Stops the polling thread and waits for it to finish. */
    public synchronized void stop() {
        if (worker == null) return;
        running = false;
        worker.interrupt();
        try { worker.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        worker = null;
    }

    public static void main(String[] args) throws InterruptedException {
        String url = args.length > 0 ? args[0] : "jdbc:postgresql://localhost:5432/security";
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(url);
        dataSource.setUser(args.length > 1 ? args[1] : "security");
        dataSource.setPassword(args.length > 2 ? args[2] : "security");
        MwpStandIn mwp = new MwpStandIn(dataSource);
        mwp.start();
        System.out.println("MWP stand-in polling " + url + " (kill to stop)");
        mwp.worker.join();
    }

    private void publishMasterKey() throws GeneralSecurityException, SQLException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            int keyId = execute(connection, "insert into x509_public_keys (data) values (?) returning id", keyPair.getPublic().getEncoded());
            execute(connection, "insert into x509_master_public_key (id, keyid) values (1, ?) "
                    + "on conflict (id) do update set keyid = excluded.keyid", keyId);
            connection.commit();
        }
        masterPrivateKey = keyPair.getPrivate();
    }

    private void pollLoop() {
        while (running) {
            try (Connection connection = dataSource.getConnection()) {
                connection.setAutoCommit(false);
                List<PendingRequest> pending = new ArrayList<>();
                try (PreparedStatement query = connection.prepareStatement(PENDING_REQUESTS); ResultSet rows = query.executeQuery()) {
                    while (rows.next()) pending.add(new PendingRequest(rows.getInt(1), rows.getInt(2), rows.getBytes(3), rows.getBytes(4)));
                }
                connection.commit();
                for (PendingRequest request : pending) process(connection, request);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try { Thread.sleep(200); } catch (InterruptedException e) { return; }
        }
    }

    /** Decodes and stores one request in one transaction; on failure rolls back and records just the result code. */
    private void process(Connection connection, PendingRequest request) throws SQLException {
        int result = OK;
        String detail;
        try {
            detail = "certId " + storeCertificates(connection, request.id(), decode(request));
        } catch (StoreFailure failure) {
            result = failure.result;
            detail = failure.getMessage();
        } catch (Exception unexpected) { // e.g. a database error while storing
            result = ERROR;
            detail = unexpected.toString();
        }
        if (result != OK) {
            connection.rollback();
            execute(connection, INSERT_RESULT, request.id(), result, null);
        }
        connection.commit();
        System.out.println("MWP stand-in: request " + request.id() + " -> " + RESULT_NAMES[result] + " (" + result + "): " + detail);
    }

    private Upload decode(PendingRequest request) throws StoreFailure {
        if (request.key() == null || request.data() == null) throw new StoreFailure(BAD_FORMAT, "missing data or key");
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, masterPrivateKey);
            byte[] keyBlock = rsa.doFinal(request.key());
            if (keyBlock.length < PASSWORD_OFFSET || !Arrays.equals(Arrays.copyOf(keyBlock, MAGIC.length), MAGIC)) {
                throw new StoreFailure(BAD_FORMAT, "bad key block magic");
            }
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBlock, AES_KEY_OFFSET, AES_KEY_LENGTH, "AES"),
                    new IvParameterSpec(keyBlock, IV_OFFSET, IV_LENGTH));
            byte[] plain = aes.doFinal(request.data());
            if (request.format() == FORMAT_PEM) return parsePem(plain);
            if (request.format() == FORMAT_PKCS12) return parsePkcs12(plain, password(keyBlock));
            throw new StoreFailure(BAD_FORMAT, "unknown format " + request.format());
        } catch (GeneralSecurityException e) {
            throw new StoreFailure(BAD_FORMAT, "decryption failed: " + e);
        }
    }

    /** ASCII password after the fixed part of the key block, up to a 0 byte; empty when absent. */
    private static char[] password(byte[] keyBlock) {
        int end = PASSWORD_OFFSET;
        while (end < keyBlock.length && keyBlock[end] != 0) end++;
        return new String(keyBlock, PASSWORD_OFFSET, end - PASSWORD_OFFSET, StandardCharsets.US_ASCII).toCharArray();
    }

    private static Upload parsePem(byte[] plain) throws StoreFailure {
        List<X509Certificate> certificates = new ArrayList<>();
        byte[] privateKey = null;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Matcher block = PEM_BLOCK.matcher(new String(plain, StandardCharsets.US_ASCII));
            while (block.find()) {
                byte[] der = Base64.getMimeDecoder().decode(block.group(2));
                if (block.group(1).equals("CERTIFICATE") || block.group(1).equals("TRUSTED CERTIFICATE")) {
                    certificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
                } else if (block.group(1).equals("PRIVATE KEY")) {
                    privateKey = der;
                }
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new StoreFailure(BAD_FORMAT, "unreadable PEM: " + e);
        }
        if (certificates.isEmpty()) throw new StoreFailure(BAD_FORMAT, "no certificate found");
        return new Upload(certificates, privateKey);
    }

    private static Upload parsePkcs12(byte[] plain, char[] password) throws StoreFailure {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(plain), password);
            List<String> aliases = Collections.list(store.aliases());
            for (String alias : aliases) {
                Certificate[] chain = store.isKeyEntry(alias) ? store.getCertificateChain(alias) : null;
                if (chain != null && chain.length > 0) {
                    List<X509Certificate> certificates = Arrays.stream(chain).map(X509Certificate.class::cast).toList();
                    return new Upload(certificates, store.getKey(alias, password).getEncoded());
                }
            }
            List<X509Certificate> certificates = new ArrayList<>();
            for (String alias : aliases) if (store.isCertificateEntry(alias)) certificates.add((X509Certificate) store.getCertificate(alias));
            if (certificates.isEmpty()) throw new StoreFailure(BAD_FORMAT, "no certificate found");
            return new Upload(certificates, null);
        } catch (UnrecoverableKeyException e) {
            throw new StoreFailure(BAD_PASSWORD, "wrong password: " + e);
        } catch (IOException e) {
            String message = String.valueOf(e.getMessage()).toLowerCase();
            boolean wrongPassword = e.getCause() instanceof UnrecoverableKeyException
                    || message.contains("password") || message.matches("(?s).*\\bmac\\b.*");
            throw new StoreFailure(wrongPassword ? BAD_PASSWORD : BAD_FORMAT, "PKCS12 load failed: " + e);
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new StoreFailure(BAD_FORMAT, "unreadable PKCS12: " + e);
        }
    }

    /** Inserts the certificates (key on the leaf only), links each to its issuer in this upload, records OK; returns the leaf id. */
    private static int storeCertificates(Connection connection, int requestId, Upload upload) throws SQLException {
        List<X509Certificate> certificates = upload.certificates();
        List<Integer> ids = new ArrayList<>();
        for (X509Certificate certificate : certificates) {
            LocalDateTime validTo = LocalDateTime.ofInstant(certificate.getNotAfter().toInstant(), ZoneOffset.UTC);
            ids.add(execute(connection, "insert into x509_certs (flags, descr, validto, privatekey) values (0, ?, ?, ?) returning id",
                    commonName(certificate), validTo, ids.isEmpty() ? upload.leafPrivateKey() : null));
        }
        for (int i = 0; i < certificates.size(); i++) { // self-signed -> own id, issuer in this upload -> its id, else NULL
            var issuer = certificates.get(i).getIssuerX500Principal();
            Integer issuerId = issuer.equals(certificates.get(i).getSubjectX500Principal()) ? ids.get(i) : null;
            for (int j = 0; issuerId == null && j < certificates.size(); j++) {
                if (issuer.equals(certificates.get(j).getSubjectX500Principal())) issuerId = ids.get(j);
            }
            if (issuerId != null) execute(connection, "update x509_certs set issuerid = ? where id = ?", issuerId, ids.get(i));
        }
        execute(connection, INSERT_RESULT, requestId, OK, "{\"certId\": " + ids.get(0) + "}");
        return ids.get(0);
    }

    /** The (most specific) CN of the subject, or the whole DN when there is none. */
    private static String commonName(X509Certificate certificate) {
        String dn = certificate.getSubjectX500Principal().getName();
        String commonName = dn;
        try {
            for (Rdn rdn : new LdapName(dn).getRdns()) if (rdn.getType().equalsIgnoreCase("CN")) commonName = String.valueOf(rdn.getValue());
        } catch (InvalidNameException e) { /* keep the whole DN */ }
        return commonName;
    }

    /** Runs one statement; returns the first column of its first row (for "returning id") or else the update count. */
    private static int execute(Connection connection, String sql, Object... parameters) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) statement.setObject(i + 1, parameters[i]);
            if (!statement.execute()) return statement.getUpdateCount();
            try (ResultSet row = statement.getResultSet()) {
                row.next();
                return row.getInt(1);
            }
        }
    }
}
