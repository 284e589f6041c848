package cz.nn.nnmapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a to-many association: {@code fkThere = "srcid=id"} means the child's field {@code srcid}
 * holds the value of the parent's field {@code id}.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Assoc {

    String fkThere();
}
