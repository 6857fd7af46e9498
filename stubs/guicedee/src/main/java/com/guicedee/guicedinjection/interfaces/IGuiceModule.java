// Stand-in for GuicedEE's IGuiceModule: a Guice module found through ServiceLoader.
package com.guicedee.guicedinjection.interfaces;

import com.google.inject.Module;

/**
 * Every provider of this service is installed into the one injector that IGuiceContext serves.
 */
public interface IGuiceModule<J extends IGuiceModule<J>> extends Module {
}
