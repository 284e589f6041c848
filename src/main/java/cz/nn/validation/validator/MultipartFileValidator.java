/*
 * Validates an array of uploaded files against the annotation's settings. It passes when the file
 * count is within the annotation's min and max and every file's original name ends with one of its
 * supported suffixes. A null array is decided by required() alone. At the first file with no
 * matching suffix, the default message is replaced by one that lists the suffixes, and checking
 * stops.
 */
package cz.nn.validation.validator;

import cz.nn.validation.annotation.MultipartFiles;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.web.multipart.MultipartFile;

public class MultipartFileValidator implements ConstraintValidator<MultipartFiles, MultipartFile[]> {

    /*--------------------------- Private variables -------------------------------------------*/
    private MultipartFiles constraintAnnotation;

    /*--------------------------- Public methods -------------------------------------------*/

    @Override
    public void initialize(MultipartFiles constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(MultipartFile[] value, ConstraintValidatorContext context) {

        if(value == null) {
            return !constraintAnnotation.required();
        }

        // Both bounds are inclusive, so min 1 and max 3 accept 1 to 3 files. A count outside that
        // range skips the suffix check and keeps the default message.
        boolean valid = (value.length >= constraintAnnotation.min()) && (value.length <= constraintAnnotation.max());

        if(valid) {
            List<String> types = Arrays.asList(constraintAnnotation.supportedSuffixes());
            for (MultipartFile file : value) {
                AtomicBoolean validType = new AtomicBoolean(false);
                types.forEach(suffix -> {
                    // A null original name matches no suffix, so that file fails.
                    if(file.getOriginalFilename() != null && file.getOriginalFilename().endsWith(suffix)) {
                        validType.set(true);
                    }
                });
                if(!validType.get()) {
                    valid = validType.get();
                    context.disableDefaultConstraintViolation();
                    context.buildConstraintViolationWithTemplate(MessageFormat.format("Invalid type of one or more files! Supported file types: {0}", types)).addConstraintViolation();
                    break;
                }
            }
        }
        return valid;
    }

}
