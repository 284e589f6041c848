/*
 * Maps runtime exceptions to HTTP error responses. Missing records become 404 and access denial
 * becomes 403. A PostgreSQL unique-key violation, found anywhere in the cause chain, becomes 409
 * carrying the offending column list. Any other exception yields null, so no response is chosen
 * here.
 */
package cz.nn.common.spring.web.error;

import cz.nn.nnmapper.exception.NoRecordException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.util.PSQLException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;

public class PostgresAxisEntityDecider implements AxisResponseEntityDecider {

	private Pattern UNIQUE_PATTERN = Pattern.compile("Key \\((?<field>.*)\\)=\\((?<value>.*)\\) already exists");

	@Override
	public ResponseEntity<AxisErrorResponse> decide(RuntimeException ex) {
		// NoRecordException from NN-mapper -> NOT_FOUND
		if (ex instanceof NoRecordException) {
			return new ResponseEntity<>(new AxisErrorResponse(ex.getMessage(), HttpStatus.NOT_FOUND.value()), HttpStatus.NOT_FOUND);
		}

		// EmptyResultDataAccessException -> NOT_FOUND
		if (ex instanceof EmptyResultDataAccessException) {
			return new ResponseEntity<>(new AxisErrorResponse(ex.getMessage(), HttpStatus.NOT_FOUND.value()), HttpStatus.NOT_FOUND);
		}

		if (ex instanceof AccessDeniedException) {
			// A 403 is returned with no body, unlike the 404 and 409 branches.
			return new ResponseEntity<>(HttpStatus.FORBIDDEN);
		}

		// Unique constraint violation reported by PostgreSQL -> CONFLICT
		PSQLException inner = findPSQLException(ex);
		// No PostgreSQL cause means this decider has no mapping for the exception.
		if (inner == null) return null;

		var message = inner.getMessage();
		if (message == null) return null;

		var match = UNIQUE_PATTERN.matcher(message);
		if (match.find()) {
			// Only the column part is returned in the body. The duplicate value is captured but
			// not used. For a composite key "Key (a, b)=(1, 2)" the field is "a, b".
			String field = match.group("field");
			return new ResponseEntity<>(new AxisErrorResponse(field, HttpStatus.CONFLICT.value()),HttpStatus.CONFLICT);
		}

		return null;
	}

	/**
	 * The walk starts at ex.getCause(), so ex itself is never tested. It stops at the first
	 * PSQLException or when the chain ends.
	 */
	public static PSQLException findPSQLException(RuntimeException ex) {
		Throwable packed = ex;
		do {
			packed = packed.getCause();
			if (packed instanceof PSQLException) {
				return (PSQLException) packed;
			}
		} while (packed != null);
		return null;
	}
}
