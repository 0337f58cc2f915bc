package uk.co.elririx.smartforms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates and declares a class for Smart Forms
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SmartFormClass {
    /**
     * the smart form name field
     */
    String value() default "";
}
