// Stand-in for GuicedEE's CallScope: the scope annotation of one call (see CallScoper).
package com.guicedee.guicedservlets.servlets.services.scopes;

import com.google.inject.ScopeAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ScopeAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface CallScope {
}
