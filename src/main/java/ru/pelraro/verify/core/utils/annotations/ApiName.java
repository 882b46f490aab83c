/*
 * Runtime-retained annotation, so reflection can read the string name attached to a field or
 * method.
 */
package ru.pelraro.verify.core.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD, ElementType.METHOD})
public @interface ApiName
{
    String value();
}
