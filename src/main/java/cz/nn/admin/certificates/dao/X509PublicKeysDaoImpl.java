/*
 * Reads X509PublicKeys rows through one Relation per DAO instance and the injected DSConf.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509PublicKeys;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class X509PublicKeysDaoImpl implements X509PublicKeysDao {

    private Relation<X509PublicKeys> relation;

    private final DSConf dsConf;

    public X509PublicKeysDaoImpl(DSConf dsConf) {
        relation = new Relation<>(X509PublicKeys.class);
        this.dsConf = dsConf;
    }

    @Override
    public X509PublicKeys get(Integer id) {
        // Non-Optional loader, unlike NetWebProxyDaoImpl.get, so a missing id is left to
        // Relation's own handling.
        return relation.loadOneById(dsConf, id);
    }
}
