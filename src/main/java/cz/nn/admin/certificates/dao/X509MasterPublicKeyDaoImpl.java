/*
 * Reads X509MasterPublicKey rows through a Relation created once per DAO instance, using the
 * injected DSConf for every query.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509MasterPublicKey;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class X509MasterPublicKeyDaoImpl implements X509MasterPublicKeyDao {

    private Relation<X509MasterPublicKey> relation;

    private final DSConf dsConf;

    public X509MasterPublicKeyDaoImpl(DSConf dsConf) {
        relation = new Relation<>(X509MasterPublicKey.class);
        this.dsConf = dsConf;
    }

    @Override
    public X509MasterPublicKey get(Integer id) {
        // Uses the non-Optional loader, so a missing id is handled by Relation itself instead of
        // being mapped to null here.
        return relation.loadOneById(dsConf, id);
    }
}
