/*
 * Reads NetWebProxy rows through a Relation bound to the entity class, querying via the injected
 * DSConf.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.NetWebProxy;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class NetWebProxyDaoImpl implements NetWebProxyDao {

    private Relation<NetWebProxy> relation;

    private final DSConf dsConf;

    public NetWebProxyDaoImpl(DSConf dsConf) {
        relation = new Relation<>(NetWebProxy.class);
        this.dsConf = dsConf;
    }

    @Override
    public NetWebProxy get(Integer id) {
        // A missing row comes back as an empty Optional and is turned into null here, so callers
        // must null-check.
        return relation.loadOneByIdOpt(dsConf, id).orElse(null);
    }
}
