/*
 * Reads X509StoreReqResult rows through one Relation per DAO instance and the injected DSConf.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509StoreReqResult;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class X509StoreReqResultDaoImpl implements X509StoreReqResultDao {

    private Relation<X509StoreReqResult> relation;

    private final DSConf dsConf;

    public X509StoreReqResultDaoImpl(DSConf dsConf) {
        relation = new Relation<>(X509StoreReqResult.class);
        this.dsConf = dsConf;
    }

    @Override
    public X509StoreReqResult get(Integer id) {
        // Non-Optional loader, so an unknown id is left to Relation; the caller can then read
        // getResultEnum on the row.
        return relation.loadOneById(dsConf, id);
    }
}
