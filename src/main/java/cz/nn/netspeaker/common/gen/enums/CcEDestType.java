// Generated-style enum of destination types, looked up by EnumAdapter through its code field.
package cz.nn.netspeaker.common.gen.enums;

public enum CcEDestType {

	USER(0), GROUP(1);

	private final int code;

	CcEDestType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
