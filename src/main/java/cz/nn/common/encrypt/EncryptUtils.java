/*
 * Static-only helper computing the HTTP digest HA1 hash; the private constructor prevents
 * instances.
 */
package cz.nn.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class EncryptUtils {

	private EncryptUtils() {
	}

	/**
	 * HTTP digest HA1: lowercase hex MD5 of login:realm:password.
	 */
	public static String getDigestHash(String login, String realm, String password) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// Parts are joined with colons and encoded as UTF-8 before hashing; a null argument
			// becomes the text null through string concatenation.
			byte[] hash = md5.digest((login + ":" + realm + ":" + password).getBytes(StandardCharsets.UTF_8));
			// HexFormat.of() yields lowercase digits, 32 characters for the 16-byte MD5 result.
			return HexFormat.of().formatHex(hash);
		} catch (NoSuchAlgorithmException e) {
			// MD5 is a required algorithm on every Java platform, so this only wraps the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}
}
