/*
 * Looks up a digest realm row by its realm column, creating a fresh Relation on each call and
 * reading through the shared DSConf.
 */
package cz.nn.common.spring.web.security.dao;

import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class SecDigestRealmsDaoImpl implements SecDigestRealmsDao {

	private final DSConf dsConf;

	public SecDigestRealmsDaoImpl(DSConf dsConf) {
		this.dsConf = dsConf;
	}

	@Override
	public SecDigestRealms getByName(String realm) {
		List<SecDigestRealms> realms = new Relation<>(SecDigestRealms.class)
				.loadManyByFields(dsConf, Map.of("realm", realm));
		// Null and empty results both end in NoRecordException.
		if (realms == null || realms.isEmpty()) {
			throw new NoRecordException("No digest realm named " + realm);
		}
		// If several rows share the realm name, the first row returned wins; no order is imposed.
		return realms.get(0);
	}
}
