/*
 * Declares a Bean Validation constraint for fields and parameters, retained at runtime so the
 * validation provider can find it and run CertExistsAndHasPrivateKeyValidator; message, groups and
 * payload are the members the Constraint contract requires of every constraint annotation.
 */
package cz.nn.validation.annotation;

import cz.nn.validation.validator.CertExistsAndHasPrivateKeyValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Constraint(validatedBy = CertExistsAndHasPrivateKeyValidator.class)
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CertExistsAndHasPrivateKey {

  boolean required() default true;

  String message() default "Certificate does not exist or has no private key";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

}
