/*
 * Reads and deletes stored certificate rows through a Relation mapper bound to X509Certs, and runs
 * every call against the injected DSConf.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509Certs;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class X509CertsDaoImpl implements X509CertsDao {

    private Relation<X509Certs> relation;

    private final DSConf dsConf;

    public X509CertsDaoImpl(DSConf dsConf) {
        relation = new Relation<>(X509Certs.class);
        this.dsConf = dsConf;
    }

    @Override
    public X509Certs get(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public void delete(Integer id) {
        // Deletion needs only the key, so a fresh entity carrying just the id is passed to the
        // mapper.
        X509Certs toDel = new X509Certs();
        toDel.setId(id);
        relation.delete(dsConf, toDel);

    }

    @Override
    public List<X509Certs> findByIssuerId(Integer issuerid) {
        return relation.loadManyByFields(dsConf, Map.of("issuerid", issuerid));
    }

    @Override
    public List<X509Certs> getAll() {
        // The string is appended to the select and sorts all rows by description.
        return relation.selectMany(dsConf, " order by descr");
    }
}
