// Stand-in for GuicedEE's ObjectBinderKeys: Guice keys of shared objects.
package com.guicedee.guicedinjection.interfaces;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Key;
import com.google.inject.name.Names;

public interface ObjectBinderKeys {
	/** The shared Jackson mapper (java.time aware, ignores unknown properties). */
	Key<ObjectMapper> DefaultObjectMapper = Key.get(ObjectMapper.class, Names.named("DefaultObjectMapper"));
}
