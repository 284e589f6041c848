/*
 * Request types with fixed integer codes, currently only CERT as 0, usable with EnumConverterBase.
 */
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

public enum X509EStoreReqType implements HasCode {

	CERT(0);

	private final int code;

	private X509EStoreReqType(int code) {
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}
}
