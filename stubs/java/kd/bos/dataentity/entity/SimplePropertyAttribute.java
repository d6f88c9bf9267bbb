// Stand-in for the host platform's SimplePropertyAttribute.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a getter of an ORM class as a column; the property name is the getter name without "get". */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SimplePropertyAttribute {

    boolean isPrimaryKey() default false;

    /** Column name. */
    String alias();

    /** A java.sql.Types code. */
    int dbType();
}
