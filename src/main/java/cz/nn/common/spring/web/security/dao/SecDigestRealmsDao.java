package cz.nn.common.spring.web.security.dao;

import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;

public interface SecDigestRealmsDao {
	/**
	 * @throws cz.nn.nnmapper.exception.NoRecordException when there is no realm of that name
	 */
	SecDigestRealms getByName(String realm);
}
