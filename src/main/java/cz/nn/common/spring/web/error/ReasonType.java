/*
 * Kinds of reason an error can give for refusing request data or a query parameter.
 */
package cz.nn.common.spring.web.error;

public enum ReasonType {
	UNIQUE_CONSTRAINT, EMPTY_DATA, NULL_DATA, INVALID_DATA, FK_CONSTRAINT, INVALID_QUERY_PARAMETER
}
