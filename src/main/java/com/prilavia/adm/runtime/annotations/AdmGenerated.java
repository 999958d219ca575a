package com.prilavia.adm.runtime.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class written by the ADM code generator, with what it was generated with.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AdmGenerated {
	String encoding() default "";
	String compatLevel();
	String date() default "";
	String admVersion() default "";
	String buildInfo() default "";
}
