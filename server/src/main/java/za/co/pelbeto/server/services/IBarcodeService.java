/*
 * Declares the reactive contract for barcode templates and barcode batches. Every method takes a
 * Hibernate Reactive Mutiny.Session first and returns a Uni, so the caller owns the session and
 * its transaction, and the work runs only when the Uni is subscribed. Most methods also take an
 * ISystems and trailing identity UUIDs; updateCache and getBarcodeBatch take neither.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.barcodes.Barcode;
import za.co.pelbeto.client.barcodes.BarcodeBatch;
import za.co.pelbeto.client.barcodes.BarcodeTemplate;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;

/**
 * J is the implementing type itself, the same self-typed pattern the other service interfaces use.
 */
public interface IBarcodeService<J extends IBarcodeService<J>> {
	
	/**
	 * Create and update share this one entry point; the name, description and owning Farm are
	 * passed alongside the BarcodeTemplate argument.
	 */
	Uni<BarcodeTemplate> createOrUpdateBarcodeTemplate(Mutiny.Session session,
	                                                   String name,
	                                                   Farm<?> owner,
	                                                   String description,
	                                                   BarcodeTemplate template,
	                                                   ISystems<?, ?> system,
	                                                   UUID... identityToken
	);
	
	/**
	 * packingSession is the packing session model, not the Mutiny session passed first. The String
	 * packingSessionUuid and minBarcode are passed alongside it.
	 */
	Uni<BarcodeBatch> createBarcodeBatch(Mutiny.Session session,
	                                     String name,
	                                     Integer stationNumber,
	                                     String packingSessionUuid,
	                                     BarcodeBatch order,
	                                     int minBarcode,
	                                     BarcodeTemplate template,
	                                     PackingSession packingSession,
	                                     PackInstruction packInstruction,
	                                     ISystems<?, ?> system,
	                                     UUID... identityToken
	);
	
	/**
	 * Update takes a description where create took a packing session uuid. It receives the batch's
	 * barcodes as a map keyed by Double, so two barcodes whose keys are equal Double values cannot
	 * both be present.
	 */
	Uni<BarcodeBatch> updateBarcodeBatch(Mutiny.Session session,
	                                     String name,
	                                     Integer stationNumber,
	                                     String description,
	                                     BarcodeBatch order,
	                                     Map<Double, Barcode> barcodes,
	                                     PackInstruction packInstruction,
	                                     ISystems<?, ?> system,
	                                     UUID... identityToken
	);
	
	/**
	 * Lookup is scoped by farm UUID together with name and description, unlike
	 * findBarcodeTemplate, which has no farm argument.
	 */
	Uni<BarcodeBatch> findBarcodeBatch(Mutiny.Session session,
	                                   UUID farmUuid,
	                                   String name,
	                                   String description,
	                                   ISystems<?, ?> system,
	                                   UUID... identityToken
	);
	
	Uni<BarcodeTemplate> findBarcodeTemplate(Mutiny.Session session,
	                                         String name,
	                                         String description,
	                                         ISystems<?, ?> system,
	                                         UUID... identityToken
	);
	
	/**
	 * Returns a Set, so templates that are equal collapse into one entry.
	 */
	Uni<Set<BarcodeTemplate>> getBarcodeTemplates(Mutiny.Session session,
	                                              String description,
	                                              ISystems<?, ?> system,
	                                              UUID... identityToken
	);
	
	/**
	 * Takes the barcode numbers as one String together with the target batch, with no system or
	 * identity tokens.
	 */
	Uni<BarcodeBatch> updateCache(Mutiny.Session session,
	                              String name,
	                              String description,
	                              String stringOfBarcodeNumbers,
	                              BarcodeBatch targetBatch
	);
	
	/**
	 * Direct fetch by batch UUID using only the session, with no system or identity tokens.
	 */
	Uni<BarcodeBatch> getBarcodeBatch(Mutiny.Session session,
	                                  UUID uuid
	);
}
