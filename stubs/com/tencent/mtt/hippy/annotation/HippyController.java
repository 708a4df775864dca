// Stand-in for the Hippy SDK (not served by any registry): names a view controller for JS.
package com.tencent.mtt.hippy.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HippyController {
    String name();

    /** Whether the controller takes its UI calls in the standard argument form. */
    boolean dispatchWithStandardType() default false;
}
