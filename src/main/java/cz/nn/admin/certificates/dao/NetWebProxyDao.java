/*
 * Lookup contract for one NetWebProxy row by its identity id.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.NetWebProxy;

public interface NetWebProxyDao {

    NetWebProxy get(Integer id);
}
