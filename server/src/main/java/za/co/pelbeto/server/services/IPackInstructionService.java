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
	Uni<PackInstruction> createPackInstruction(Mutiny.Session session,
	                                           String packgroupName,
	                                           Farm<?> farm,
	                                           String packgroup,
	                                           PackInstruction packgroupType,
	                                           ISystems<?, ?> systemsService,
	                                           UUID... uuids
	);
	
	Uni<PackInstruction> updatePackInstruction(Mutiny.Session session,
	                                           String packgroupName,
	                                           Farm<?> farm,
	                                           String pack,
	                                           PackInstruction group,
	                                           ISystems<?, ?> systemsService,
	                                           UUID... uuids
	);
	
	Uni<PackInstruction> toPackInstruction(Mutiny.Session session,
	                                       String packgroupName,
	                                       Farm<?> farm,
	                                       String pack,
	                                       PackInstruction group,
	                                       ISystems<?, ?> systemsService,
	                                       UUID... uuids
	);
	
	/**
	 * This overload builds from an existing IRules entry, passed as iParty, rather than from name
	 * fields.
	 */
	Uni<PackInstruction> toPackInstruction(Mutiny.Session session,
	                                       Farm<?> farm,
	                                       IRules<?, ?> iParty,
	                                       ISystems<?, ?> systemsService,
	                                       UUID... uuids
	);
	
	/**
	 * packInstructionSourceUuid is passed as a String, not as a UUID.
	 */
	Uni<PackInstruction> updateCache(Mutiny.Session session,
	                                 String groupName,
	                                 Farm<?> farm,
	                                 String packInstructionSourceUuid,
	                                 PackInstruction pack,
	                                 ISystems<?, ?> systemsService,
	                                 UUID... uuids
	);
	
	/**
	 * Resolves asynchronously to an Integer, the next barcode number for today for the given pack
	 * and farm.
	 */
	Uni<Integer> nextBarcodeNumberForToday(Mutiny.Session session,
	                                       String targetPack,
	                                       Farm<?> farm,
	                                       PackInstruction pack,
	                                       ISystems<?, ?> systemsService,
	                                       UUID... uuids
	);
}
