/*
 * Lookup contract for one X509MasterPublicKey row by its identity id.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509MasterPublicKey;

public interface X509MasterPublicKeyDao {

    X509MasterPublicKey get(Integer id);
}
