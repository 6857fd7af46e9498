package za.co.pelbeto.server.implementations;

import java.util.Set;

import com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;

/**
 * Names this module for the scan that registers its {@code @VertxEventDefinition} consumers (e.g.
 * StationService on "CreateStationEvent") and binds its {@code @Named} event publishers.
 */
public class UWEScanModuleInclusion
		implements IGuiceScanModuleInclusions<UWEScanModuleInclusion> {
	@Override
	public Set<String> includeModules() {
		return Set.of("za.co.pelbeto.server");
	}
}
