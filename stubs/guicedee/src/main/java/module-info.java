// Stand-in for GuicedEE: one module holding the GuicedEE packages this project calls.
module com.guicedee.client {
	requires transitive com.google.guice;
	requires transitive jakarta.inject;
	requires transitive io.vertx.core;
	requires transitive io.smallrye.mutiny;
	requires transitive com.fasterxml.jackson.databind;
	requires transitive com.fasterxml.jackson.datatype.jsr310;
	requires transitive org.apache.logging.log4j;
	// Guice (an automatic module) runs on Guava, an explicit module that nothing else would resolve.
	requires com.google.common;
	requires static lombok;

	exports com.guicedee.client;
	exports com.guicedee.guicedinjection.interfaces;
	exports com.guicedee.guicedinjection.pairing;
	exports com.guicedee.guicedservlets.servlets.services.scopes;
	exports com.guicedee.vertx;
	exports com.guicedee.cerial.enumerations;

	// Guice injects the context's static injector setter.
	opens com.guicedee.client to com.google.guice;

	uses com.guicedee.guicedinjection.interfaces.IGuiceModule;
	uses com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;
}
