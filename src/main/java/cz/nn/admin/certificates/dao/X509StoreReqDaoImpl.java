/*
 * Persists X509StoreReq rows through a Relation bound to the entity class and the shared DSConf.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509StoreReq;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class X509StoreReqDaoImpl implements X509StoreReqDao {

    private Relation<X509StoreReq> relation;

    private final DSConf dsConf;

    public X509StoreReqDaoImpl(DSConf dsConf) {
        relation = new Relation<>(X509StoreReq.class);
        this.dsConf = dsConf;
    }

    @Override
    public void insert(X509StoreReq req) {
        // Relation.save takes the whole entity; its id field carries the IDENTITY marker.
        relation.save(dsConf, req);
    }
}
