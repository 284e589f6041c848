/*
 * Store outcomes with codes 0 to 3; X509StoreReqResult maps its stored result column back to these
 * through EnumConverterBase.
 */
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

public enum X509EStoreResult implements HasCode {

	OK(0), ERROR(1), BAD_PASSWORD(2), BAD_FORMAT(3);

	private final int code;

	private X509EStoreResult(int code) {
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}
}
