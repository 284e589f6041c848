/*
 * Request formats with fixed integer codes, PEM as 0 and PKCS12 as 1, usable with
 * EnumConverterBase.
 */
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

public enum X509EStoreReqFormat implements HasCode {

	PEM(0), PKCS12(1);

	private final int code;

	private X509EStoreReqFormat(int code) {
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}
}
