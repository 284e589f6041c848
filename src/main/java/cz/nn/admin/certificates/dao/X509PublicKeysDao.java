/*
 * Lookup contract for one X509PublicKeys row by its identity id.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509PublicKeys;

public interface X509PublicKeysDao {

    X509PublicKeys get(Integer id);
}
