package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.Set;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;

/**
 * Grader operations use the raw Farm and Grader types throughout, unlike the Farm<?> form used by
 * the other services.
 */
public interface IGraderService<J extends IGraderService<J>> {
	/**
	 * An interface constant, so every implementation and caller shares this one system name.
	 */
	String GraderSystemName = "GraderSystem";
	
	/**
	 * Match arguments by position and type, not by name: directory is a String, baseDirectory a
	 * PackingShed, fileScanExpressions a Server and fileStoreConfig an Integer.
	 */
	Uni<Grader> createGrader(Mutiny.Session session,
	                         String name,
	                         Farm wareHouse,
	                         String directory,
	                         PackingShed baseDirectory,
	                         Server fileScanExpressions,
	                         Integer fileStoreConfig,
	                         Grader jsonSerializers,
	                         ISystems<?, ?> systemsService,
	                         UUID... uuids
	);
	
	Uni<Grader> updateGrader(Mutiny.Session session,
	                         String name,
	                         Farm farm,
	                         String gradResult,
	                         PackingShed barcodes,
	                         Server parameters,
	                         Integer i,
	                         Grader dispatchDispatchConfig,
	                         ISystems<?, ?> systemsService,
	                         UUID... uuids
	);
	
	Uni<Set<Grader>> getAllGraders(Mutiny.Session session,
	                               Farm farm,
	                               Server server,
	                               ISystems<?, ?> systemsProvider,
	                               UUID... uuids
	);
	
	Uni<Grader> findGrader(Mutiny.Session session,
	                       String graderName,
	                       Farm server,
	                       String key,
	                       PackingShed graderUri,
	                       Server barcodeUri,
	                       Integer port,
	                       ISystems<?, ?> systemsProvider,
	                       UUID... uuids
	);
	
	/**
	 * This overload resolves from lookup fields plus a Grader; the next one builds from an
	 * existing resource item.
	 */
	Uni<Grader> toGrader(Mutiny.Session session,
	                     String graderName,
	                     Farm server,
	                     String key,
	                     PackingShed graderUri,
	                     Server barcodeUri,
	                     Integer port,
	                     Grader packingSession,
	                     ISystems<?, ?> systemsProvider,
	                     UUID... uuids
	);
	
	Uni<Grader> toGrader(Mutiny.Session session,
	                     Farm server,
	                     Server barcodeUri,
	                     IResourceItem<?, ?> ownerParty,
	                     ISystems<?, ?> systemsService,
	                     UUID... uuids
	);
	
	/**
	 * The three add*Checksum methods differ only in entity type (Material, PackInstructionGroup or
	 * PackInstruction). Each takes an Integer pack and returns the Grader.
	 */
	Uni<Grader> addMaterialChecksum(Mutiny.Session session,
	                                Farm farm,
	                                Grader packingSession,
	                                Material entity,
	                                Integer pack,
	                                ISystems<?, ?> systemsService,
	                                UUID... uuids
	);
	
	Uni<Grader> addPackGroupChecksum(Mutiny.Session session,
	                                 Farm farm,
	                                 Grader packingSession,
	                                 PackInstructionGroup entity,
	                                 Integer pack,
	                                 ISystems<?, ?> systemsService,
	                                 UUID... uuids
	);
	
	Uni<Grader> addPackInstructionChecksum(Mutiny.Session session,
	                                       Farm farm,
	                                       Grader packingSession,
	                                       PackInstruction entity,
	                                       Integer pack,
	                                       ISystems<?, ?> systemsService,
	                                       UUID... uuids
	);
	
	/**
	 * Cache removal and update identify a grader by name, farm, key string and number together.
	 */
	Uni<Void> removeFromCache(Mutiny.Session session,
	                          String graderName,
	                          Farm farm,
	                          String graderKey,
	                          Integer number,
	                          ISystems<?, ?> systemProvider,
	                          UUID... uuids
	);
	
	Uni<Grader> updateCache(Mutiny.Session session,
	                        String graderName,
	                        Farm farm,
	                        String graderKey,
	                        Integer number,
	                        Grader existingGrader,
	                        ISystems<?, ?> systemService,
	                        UUID... uuids
	);
}
