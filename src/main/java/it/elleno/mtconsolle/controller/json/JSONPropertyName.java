package it.elleno.mtconsolle.controller.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the custom key be read by reflection. Only methods can carry it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
/**
 * The <code>JSONPropertyName</code> annotation is used to customize the
 * key-string used to identify properties in a JSON text.
 *
 *
 */

public @interface JSONPropertyName {
  /**
   * The value of the property name attribute.
   *
   * @return The name of the property.
   */
  String value();
}
