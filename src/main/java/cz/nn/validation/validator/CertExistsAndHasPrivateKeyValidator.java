/*
 * Checks an Integer certificate id against the DAO: it passes when a record is found and that
 * record has a non-null private key. initialize stores the annotation, which each isValid call
 * then reads.
 */
package cz.nn.validation.validator;

import cz.nn.admin.certificates.dao.X509CertsDao;
import cz.nn.admin.certificates.model.sub.X509Certs;
import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.validation.annotation.CertExistsAndHasPrivateKey;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CertExistsAndHasPrivateKeyValidator implements ConstraintValidator<CertExistsAndHasPrivateKey, Integer> {


    private CertExistsAndHasPrivateKey constraintAnnotation;
    @Autowired
    private X509CertsDao x509CertsDao;

    /*--------------------------- Public methods -------------------------------------------*/
    @Override
    public void initialize(CertExistsAndHasPrivateKey constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {

        // A null id skips the lookup, so this default decides it: null passes only when required()
        // is false.
        boolean valid = !constraintAnnotation.required();

        if (value != null) {
            X509Certs cert = null;
            try {
                cert = x509CertsDao.get(value);
            } catch (NoRecordException ignored) {
                // a missing certificate leaves cert null and fails validation
            }
            // A missing record, reported as NoRecordException, and a record without a private key
            // fail the same way.
            valid = cert != null && (cert.getPrivatekey() != null);
        }

        return valid;
    }

}
