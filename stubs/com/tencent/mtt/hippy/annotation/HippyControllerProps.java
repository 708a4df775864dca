// Stand-in for the Hippy SDK (not served by any registry): marks a controller method that sets a JS prop on its view.
package com.tencent.mtt.hippy.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HippyControllerProps {
    String STRING = "string";
    String NUMBER = "number";
    String BOOLEAN = "boolean";

    String name();

    String defaultType() default STRING;

    /** The value a BOOLEAN prop takes when JS sets it to null. */
    boolean defaultBoolean() default false;
}
