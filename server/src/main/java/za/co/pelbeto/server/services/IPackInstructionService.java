/*
 * Declares farm-scoped reactive operations for pack instructions: create, update, convert, refresh
 * a cached copy and produce the next barcode number for the day. Every method takes the caller's
 * Mutiny session first and a systems service with optional uuids last, and returns a Uni that runs
 * only when subscribed. The create, update, first convert and cache methods key a pack instruction
 * by farm name, farm and pack instruction name together.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.PackInstruction;

/**
 * Pack instruction operations scoped to a farm. Each runs in the caller's Mutiny session and takes
 * optional trailing uuids.
 */
public interface IPackInstructionService<J extends IPackInstructionService<J>> {
	/**
	 * Takes the farm both as a name and as a Farm object, and the pack instruction both as a name
	 * and as an object.
	 */
	Uni<PackInstruction> createPackInstruction(Mutiny.Session session,
	                                           String farmName,
	                                           Farm<?> farm,
	                                           String packInstructionName,
	                                           PackInstruction packInstruction,
	                                           ISystems<?, ?> system,
	                                           UUID... identityToken
	);
	
	/**
	 * Has the same parameter list as createPackInstruction, so the method name alone tells which
	 * one a caller gets.
	 */
	Uni<PackInstruction> updatePackInstruction(Mutiny.Session session,
	                                           String farmName,
	                                           Farm<?> farm,
	                                           String packInstructionName,
	                                           PackInstruction packInstruction,
	                                           ISystems<?, ?> system,
	                                           UUID... identityToken
	);
	
	/**
	 * Uses the same key fields as create and update, with the pack instruction object to convert
	 * from.
	 */
	Uni<PackInstruction> toPackInstruction(Mutiny.Session session,
	                                       String farmName,
	                                       Farm<?> farm,
	                                       String packInstructionName,
	                                       PackInstruction packInstructionWithRuleLoaded,
	                                       ISystems<?, ?> system,
	                                       UUID... identityToken
	);
	
	/**
	 * This overload builds from an existing IRules entry, passed as rules, rather than from name
	 * fields.
	 */
	Uni<PackInstruction> toPackInstruction(Mutiny.Session session,
	                                       Farm<?> farm,
	                                       IRules<?, ?> rules,
	                                       ISystems<?, ?> system,
	                                       UUID... identityToken
	);
	
	/**
	 * Resolves to the PackInstruction rather than Void, with the same key fields as
	 * updatePackInstruction.
	 */
	Uni<PackInstruction> updateCache(Mutiny.Session session,
	                                 String farmName,
	                                 Farm<?> farm,
	                                 String packInstructionName,
	                                 PackInstruction packInstruction,
	                                 ISystems<?, ?> system,
	                                 UUID... identityToken
	);
	
	/**
	 * Resolves asynchronously to an Integer, the next barcode number for today for the given pack
	 * and farm.
	 */
	Uni<Integer> nextBarcodeNumberForToday(Mutiny.Session session,
	                                       String farmName,
	                                       Farm<?> farm,
	                                       PackInstruction packInstruction,
	                                       ISystems<?, ?> system,
	                                       UUID... identityToken
	);
}
