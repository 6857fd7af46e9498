// Stand-in for GuicedEE's IGuiceScanModuleInclusions: names the modules whose classes are scanned.
package com.guicedee.guicedinjection.interfaces;

import java.util.Set;

/**
 * A ServiceLoader service naming JPMS modules whose classes are scanned for {@code @VertxEventDefinition}
 * methods and {@code @Named VertxEventPublisher} fields.
 */
public interface IGuiceScanModuleInclusions<J extends IGuiceScanModuleInclusions<J>> {
	/** The names of the modules to scan. */
	Set<String> includeModules();
}
