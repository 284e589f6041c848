/*
 * Write contract that stores one X509StoreReq row.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509StoreReq;

public interface X509StoreReqDao {

    void insert(X509StoreReq req);
}
