/*
 * Bean Validation constraint for parameters and fields, checked by MultipartFileValidator. It
 * carries file-count bounds (1 to 100 by default), a required flag and allowed suffixes, plus the
 * standard message, groups and payload attributes.
 */
package cz.nn.validation.annotation;

import cz.nn.validation.validator.MultipartFileValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Constraint(validatedBy = MultipartFileValidator.class)
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MultipartFiles {

  int min() default 1;

  int max() default 100;

  boolean required() default true;

  // Has no default, so every use must list the suffixes.
  String[] supportedSuffixes();

  String message() default "Invalid number of files";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

}
