/*
 * Declares reactive grader operations scoped to a farm, a packing shed and a server: create,
 * update, find, list and convert graders, record checksums for materials, pack groups and pack
 * instructions, and refresh or drop cached graders. Every method takes the caller's Mutiny session
 * first and a systems service with optional uuids last, and returns a Uni that does nothing until
 * it is subscribed. The self type parameter J lets a binding name a concrete implementation as its
 * key. Most lookups take each key twice, as a name string and as a model object.
 */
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
	 * Pairs each name with its model (farmName with farm, packshedName with packingShed), then
	 * takes the Server, the grader number and the Grader to store.
	 */
	Uni<Grader> createGrader(Mutiny.Session session,
	                         String farmName,
	                         Farm farm,
	                         String packshedName,
	                         PackingShed packingShed,
	                         Server server,
	                         Integer graderNumber,
	                         Grader grader,
	                         ISystems<?, ?> system,
	                         UUID... identityToken
	);
	
	/**
	 * Has the same parameter list as createGrader, so the method name alone tells which one a
	 * caller gets.
	 */
	Uni<Grader> updateGrader(Mutiny.Session session,
	                         String farmName,
	                         Farm farm,
	                         String packshedName,
	                         PackingShed packingShed,
	                         Server server,
	                         Integer graderNumber,
	                         Grader grader,
	                         ISystems<?, ?> system,
	                         UUID... identityToken
	);
	
	/**
	 * Scoped only by farm and server, with no packshed or grader number; the Set means graders
	 * that are equal by equality appear once.
	 */
	Uni<Set<Grader>> getAllGraders(Mutiny.Session session,
	                               Farm farm,
	                               Server server,
	                               ISystems<?, ?> system,
	                               UUID... identityToken
	);
	
	/**
	 * Takes the same key fields as createGrader but no Grader object, since the grader is what it
	 * looks for.
	 */
	Uni<Grader> findGrader(Mutiny.Session session,
	                       String farmName,
	                       Farm farm,
	                       String packshedName,
	                       PackingShed packingShed,
	                       Server server,
	                       Integer graderNumber,
	                       ISystems<?, ?> system,
	                       UUID... identityToken
	);
	
	/**
	 * This overload resolves from lookup fields plus a Grader; the next one builds from an
	 * existing resource item.
	 */
	Uni<Grader> toGrader(Mutiny.Session session,
	                     String farmName,
	                     Farm farm,
	                     String packshedName,
	                     PackingShed packingShed,
	                     Server server,
	                     Integer stationNumber,
	                     Grader graderWithRI,
	                     ISystems<?, ?> system,
	                     UUID... identityToken
	);
	
	/**
	 * Needs only the farm, the server and the resource item, with no names, packshed or station
	 * number.
	 */
	Uni<Grader> toGrader(Mutiny.Session session,
	                     Farm farm,
	                     Server server,
	                     IResourceItem<?, ?> graderRI,
	                     ISystems<?, ?> system,
	                     UUID... identityToken
	);
	
	/**
	 * The three add*Checksum methods differ only in entity type (Material, PackInstructionGroup or
	 * PackInstruction). Each takes an Integer checksum and returns the Grader.
	 */
	Uni<Grader> addMaterialChecksum(Mutiny.Session session,
	                                Farm farm,
	                                Grader grader,
	                                Material material,
	                                Integer checksum,
	                                ISystems<?, ?> system,
	                                UUID... identityToken
	);
	
	/**
	 * The group is passed as a PackInstructionGroup object, not by name.
	 */
	Uni<Grader> addPackGroupChecksum(Mutiny.Session session,
	                                 Farm farm,
	                                 Grader grader,
	                                 PackInstructionGroup group,
	                                 Integer checksum,
	                                 ISystems<?, ?> system,
	                                 UUID... identityToken
	);
	
	/**
	 * The pack instruction is passed as a PackInstruction object, not by name.
	 */
	Uni<Grader> addPackInstructionChecksum(Mutiny.Session session,
	                                       Farm farm,
	                                       Grader grader,
	                                       PackInstruction packInstruction,
	                                       Integer checksum,
	                                       ISystems<?, ?> system,
	                                       UUID... identityToken
	);
	
	/**
	 * Cache removal and update identify a grader by farm name, farm, packshed name and station number
	 * together.
	 */
	Uni<Void> removeFromCache(Mutiny.Session session,
	                          String farmName,
	                          Farm farm,
	                          String packshedName,
	                          Integer stationNumber,
	                          ISystems<?, ?> system,
	                          UUID... identityToken
	);
	
	/**
	 * Uses the same key fields as removeFromCache plus the existing grader, and resolves to a
	 * Grader where removeFromCache resolves to Void.
	 */
	Uni<Grader> updateCache(Mutiny.Session session,
	                        String farmName,
	                        Farm farm,
	                        String packshedName,
	                        Integer stationNumber,
	                        Grader existingGrader,
	                        ISystems<?, ?> system,
	                        UUID... identityToken
	);
}
