/*
 * Adds an enum view of the stored minimum TLS protocol value to the proxy settings row.
 */
package cz.nn.admin.certificates.model.sub;

import cz.nn.admin.certificates.model.base.NetWebProxyBase;
import cz.nn.common.enums.Cdri3ENetTlsFltProtocol;
import cz.nn.common.persistence.enums.EnumConverterBase;

public class NetWebProxy extends NetWebProxyBase {

    public Cdri3ENetTlsFltProtocol getTlsminprotocolEnum() {
        // A new converter is built on each call; nothing is cached.
        EnumConverterBase<Cdri3ENetTlsFltProtocol> enumConverterBase = new EnumConverterBase<>(Cdri3ENetTlsFltProtocol.class);
        return enumConverterBase.convertToEntityAttribute(getTlsminprotocol());
    }
}
