package it.elleno.mtconsolle.controller.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the mark be found by reflection. It is allowed on methods only.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
/**
 *
 * The <code>JSONPropertyIgnore</code> annotation marks a method that is not to
 * be considered an accessor of a property of the object.
 *
 */
public @interface JSONPropertyIgnore {

}
