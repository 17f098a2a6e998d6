// Stand-in for the Weex runtime (not served by any registry): marks a method that JS may call;
// uiThread asks the host to call it on the main thread.
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * Weex's JSMethod also has an alias element; this stub has only uiThread.
     */
    boolean uiThread() default true;
}
