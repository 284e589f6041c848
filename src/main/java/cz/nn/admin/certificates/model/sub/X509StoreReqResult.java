/*
 * Mapper entity for the outcome of a store request: an identity id, a numeric result code and a
 * free-form resultpars string, read through X509StoreReqResultDaoImpl. getResultEnum turns the
 * stored code into an X509EStoreResult.
 */
package cz.nn.admin.certificates.model.sub;

import cz.nn.common.enums.X509EStoreResult;
import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

public class X509StoreReqResult {

    @Id(type = IdType.IDENTITY)
    private Integer id;
    private Integer result;
    private String resultpars;

    public X509StoreReqResult() {
    }

    public Integer getId() {
        return id;
    }

    public Integer getResult() {
        return result;
    }

    public String getResultpars() {
        return resultpars;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public void setResult(final Integer result) {
        this.result = result;
    }

    public void setResultpars(final String resultpars) {
        this.resultpars = resultpars;
    }

    /**
     * Builds a converter on every call and maps through HasCode codes: 2 gives BAD_PASSWORD, null
     * gives null, and a code with no constant, such as 7, throws IllegalArgumentException.
     */
    public X509EStoreResult getResultEnum() {
        EnumConverterBase<X509EStoreResult> enumConverterBase = new EnumConverterBase<>(X509EStoreResult.class);
        return enumConverterBase.convertToEntityAttribute(getResult());
    }
}
