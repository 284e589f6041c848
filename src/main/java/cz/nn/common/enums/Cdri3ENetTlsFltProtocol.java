/*
 * Assigns each TLS protocol option a fixed integer code, exposed through getCode; ANY is 0 and
 * TLS_V1_3 is 5.
 */
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

public enum Cdri3ENetTlsFltProtocol implements HasCode {

	ANY(0), SSL_V3(1), TLS_V1(2), TLS_V1_1(3), TLS_V1_2(4), TLS_V1_3(5); 
	
	private final int code;

	private Cdri3ENetTlsFltProtocol(int code) {
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}	
}
