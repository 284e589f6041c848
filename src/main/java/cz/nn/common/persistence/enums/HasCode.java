/*
 * Integer code an enum exposes for storage, read by EnumConverterBase in both directions.
 */
package cz.nn.common.persistence.enums;

public interface HasCode {

	int getCode();
}
