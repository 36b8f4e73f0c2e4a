// Stand-in for Ask's AskDenied: marks the activity method Ask calls when the named permission is denied.
package com.vistrav.ask.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AskDenied {
    String value();
}
