/*
 * Lookup contract for one X509StoreReqResult row by its identity id.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509StoreReqResult;

public interface X509StoreReqResultDao {

    X509StoreReqResult get(Integer id);
}
