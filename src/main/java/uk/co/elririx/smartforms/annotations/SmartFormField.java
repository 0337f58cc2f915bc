package uk.co.elririx.smartforms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates and declares a field for Smart Form use
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SmartFormField {
    /**
     * the smart form name field
     */
    String value() default "";
}
