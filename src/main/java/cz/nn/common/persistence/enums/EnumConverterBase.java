/*
 * JPA attribute converter between any HasCode enum and its integer code, with the enum class
 * passed in explicitly for the reverse lookup.
 */
package cz.nn.common.persistence.enums;

import javax.persistence.AttributeConverter;

public class EnumConverterBase<E extends Enum<E> & HasCode> implements AttributeConverter<E, Integer> {

	private final Class<E> enumClass;

	public EnumConverterBase(Class<E> enumClass) {
		this.enumClass = enumClass;
	}

	@Override
	public Integer convertToDatabaseColumn(E attribute) {
		// Null enums are stored as null columns, the mirror of the null check on reading.
		return attribute == null ? null : attribute.getCode();
	}

	@Override
	public E convertToEntityAttribute(Integer dbData) {
		if (dbData == null) {
			return null;
		}
		// Linear scan in declaration order: if two constants share a code the first one wins, and
		// an unmatched code throws instead of returning null.
		for (E constant : enumClass.getEnumConstants()) {
			if (constant.getCode() == dbData.intValue()) {
				return constant;
			}
		}
		throw new IllegalArgumentException("Unknown code " + dbData + " for enum " + enumClass.getName());
	}
}
