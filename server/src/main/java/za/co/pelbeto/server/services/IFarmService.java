/*
 * Declares the reactive farm operations for creating, finding, converting and updating farms, each
 * returning a Uni and running in the caller's Mutiny.Session. getAllFarms and farmIdToNameMap need
 * only the session; the rest also take an ISystems and optional identity UUIDs.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;

public interface IFarmService<J extends IFarmService<J>> {
	Uni<Farm<?>> createFarm(Mutiny.Session session, String name, ISystems<?, ?> system, UUID... identityToken);
	
	/**
	 * The three createFarm overloads differ in their third argument: none, an autoOpen flag, or an
	 * existing Farm.
	 */
	Uni<Farm<?>> createFarm(Mutiny.Session session, String name, boolean autoOpen, ISystems<?, ?> system, UUID... identityToken);
	
	Uni<Farm<?>> createFarm(Mutiny.Session session, String name, Farm<?> existing, ISystems<?, ?> system, UUID... identityToken);
	
	Uni<List<Farm<?>>> getAllFarms(Mutiny.Session session);
	
	Uni<Farm<?>> getFarm(Mutiny.Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken);
	
	/**
	 * Returns farm UUIDs mapped to names, so each farm id appears at most once.
	 */
	Uni<Map<UUID, String>> farmIdToNameMap(Mutiny.Session session);
	
	Uni<String> getFarmName(Mutiny.Session session, IInvolvedParty<?, ?> iParty, ISystems<?, ?> system, UUID... identityToken);
	
	/**
	 * Converts an IInvolvedParty into a Farm; getFarmName takes the same party but yields only a
	 * String.
	 */
	Uni<Farm<?>> toFarm(Mutiny.Session session, IInvolvedParty<?, ?> iParty, ISystems<?, ?> system, UUID... identityToken);
	
	/**
	 * The UUID here is the farm id, and the same UUID is used by removeCache and
	 * updateCache below.
	 */
	Uni<Farm<?>> updateFarm(Mutiny.Session session, UUID farmId, Farm<?> found, ISystems<?, ?> system, UUID... identityToken);
	
	Uni<Void> removeCache(Mutiny.Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken);
	
	Uni<Farm<?>> updateCache(Mutiny.Session session, UUID farmId, Farm<?> found, ISystems<?, ?> system, UUID... identityToken);
}
