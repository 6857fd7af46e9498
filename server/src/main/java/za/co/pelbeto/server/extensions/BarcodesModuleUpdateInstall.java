/*
 * Registers the barcode data definitions for the GraderSystem system. update looks up that system
 * and its identity token, then createResourceTypes registers five resource types, and only after
 * all of them finish does createClassifications build the barcode classification tree. Every
 * service call is linked with Mutiny chain, so the steps run strictly one after another on the
 * same Hibernate Reactive session, and the first failure skips every later step. Both helpers pass
 * the system and token fetched in update unchanged to each service call. The caller gets true when
 * the whole chain completes and a failed Uni otherwise.
 */
package za.co.pelbeto.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.guicedinjection.pairing.Pair;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.BarcodeClassifications;
import za.co.pelbeto.server.dbfields.PackingInstructionsClassifications;

/**
 * Barcode System Update creating the barcode resource types and classifications
 */
@SortedUpdate(sortOrder = 726, taskCount = 1)
@Log4j2
public class BarcodesModuleUpdateInstall implements ISystemUpdate, IUWESystem {

    /**
     * Guice fills this field after construction, so it can be used from update onward but not in a
     * constructor; createResourceTypes is its only user here.
     */
    @Inject
    private IResourceItemService<?> resourceItemService;

    /**
     * Used only by createClassifications and injected by Guice in the same way as
     * resourceItemService.
     */
    @Inject
    private IClassificationService<?> classificationService;

    /**
     * Success always yields true, because replaceWith throws away the items of the inner steps. If
     * any step fails, for example looking up the system or creating a single type or
     * classification, the caller gets a failed Uni rather than false. Nothing in this method
     * recovers from a failure.
     */
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise) {
        // The session hash code is logged here and again in both helpers, so debug lines from one
        // run on one session can be matched up.
        log.debug("📋 Starting Barcodes Module Update with session: {}", session.hashCode());

        // The system name enters the chain as an item, but getISystemToken below repeats the same
        // literal, so renaming the system means changing both places.
        return Uni.createFrom().item(() -> "GraderSystem")
                .chain(systemName -> IActivityMasterService.getISystem(session, systemName, enterprise))
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(identityToken -> new Pair<>(system, identityToken)))
                .chain(pair -> {
                    // Each chain step receives a single item, so the system and its token travel
                    // together in a Pair. The key is the system found by name.
                    ISystems<?, ?> system = pair.getKey();
                    // The value is the token returned by getISystemToken for the same system name;
                    // every create call below passes it on.
                    UUID identityToken = pair.getValue();
                    // logProgress is not defined in this class, so it comes from one of the
                    // implemented interfaces. It reports the stage before any write is attempted.
                    logProgress("Barcodes System", "Creating Barcodes Information...");

                    // This form of chain takes a supplier and ignores the item emitted before it.
                    // As a result, createClassifications starts only after all five resource types
                    // succeed, and if any type fails, no classification is attempted.
                    return createResourceTypes(session, system, identityToken)
                            .chain(() -> createClassifications(session, system, identityToken));
                })
                .replaceWith(Uni.createFrom().item(true));
    }

    /**
     * Create all resource types for Barcodes Module
     */
    private Uni<Void> createResourceTypes(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken) {
        // Logs the same session hash as update, so these lines line up with the outer run.
        log.debug("📋 Creating resource types with session: {}", session.hashCode());
        // The five types are created one at a time in the order written. Barcode, BarcodesPrinter,
        // BarcodeTemplate and BarcodeBatch each use the enum constant's name as both name and
        // description, while BarcodeBatchState takes its description from
        // classificationDescription(). replaceWithVoid drops the results, so the caller learns
        // only success or failure. A failure here is not logged in this class; it surfaces through
        // update as a failed Uni.
        return resourceItemService.createType(session,
                        BarcodeClassifications.Barcode.name(),
                        BarcodeClassifications.Barcode.name(),
                        system,
                        identityToken)
                .chain(() -> resourceItemService.createType(session,
                        BarcodeClassifications.BarcodesPrinter.name(),
                        BarcodeClassifications.BarcodesPrinter.name(),
                        system,
                        identityToken))
                .chain(() -> resourceItemService.createType(session,
                        BarcodeClassifications.BarcodeTemplate.name(),
                        BarcodeClassifications.BarcodeTemplate.name(),
                        system,
                        identityToken))
                .chain(() -> resourceItemService.createType(session,
                        BarcodeClassifications.BarcodeBatch.name(),
                        BarcodeClassifications.BarcodeBatch.name(),
                        system,
                        identityToken))
                .chain(() -> resourceItemService.createType(session,
                        BarcodeClassifications.BarcodeBatchState.name(),
                        BarcodeClassifications.BarcodeBatchState.classificationDescription(),
                        system,
                        identityToken))
                .replaceWithVoid();
    }

    /**
     * Create all classifications for barcode components
     */
    private Uni<Void> createClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken) {
        // The onFailure handler at the end of this chain logs a failed create and passes the
        // failure on, so later creates are skipped and update fails as well.
        log.debug("📋 Creating classifications with session: {}", session.hashCode());
        // Issues 47 create calls in one sequential chain; each names a classification, the system,
        // its parent classification and the token. The tree is rooted at Barcodes, whose parent is
        // PackInstruction; BarcodesPrinter, BarcodeTemplate, BarcodeBatch and Barcode sit under
        // Barcodes, and the field groups sit under their owners. Each Top/Left entry sits under
        // its show flag, for example BarcodeTemplateShowPackInstructionWeightTop under
        // BarcodeTemplateShowPackInstructionWeight. Every parent is created earlier in the chain
        // than its children, so a new entry belongs after its parent's step.
        return classificationService.create(session,
                        BarcodeClassifications.Barcodes,
                        system,
                        PackingInstructionsClassifications.PackInstruction,
                        identityToken)
                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodesPrinter,
                        system,
                        BarcodeClassifications.Barcodes,
                        identityToken))
                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplate,
                        system,
                        BarcodeClassifications.Barcodes,
                        identityToken))
                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeBatch,
                        system,
                        BarcodeClassifications.Barcodes,
                        identityToken))
                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.Barcode,
                        system,
                        BarcodeClassifications.Barcodes,
                        identityToken))

                // Template fields
                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateName,
                        system,
                        BarcodeClassifications.BarcodeTemplate,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateCreatedDateTime,
                        system,
                        BarcodeClassifications.BarcodeTemplate,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateLastUpdatedDateTime,
                        system,
                        BarcodeClassifications.BarcodeTemplate,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateNumberOfColumns,
                        system,
                        BarcodeClassifications.BarcodeTemplate,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplatePrintAreaWidth,
                        system,
                        BarcodeClassifications.BarcodeTemplate,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplatePrintAreaHeight,
                        system,
                        BarcodeClassifications.BarcodeTemplate,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateBarcodeAreaHeight,
                        system,
                        BarcodeClassifications.BarcodeTemplate,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateBarcodeAreaWidth,
                        system,
                        BarcodeClassifications.BarcodeTemplate,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateSpaceInBetween,
                        system,
                        BarcodeClassifications.BarcodeTemplate,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateSpaceBottom,
                        system,
                        BarcodeClassifications.BarcodeTemplate,
                        identityToken))

                // Show flags and positions
                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionName,
                        system,
                        BarcodeClassifications.BarcodeTemplate,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionWeight,
                        system,
                        BarcodeClassifications.BarcodeTemplate,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionStation,
                        system,
                        BarcodeClassifications.BarcodeTemplate,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionBarcodeNumber,
                        system,
                        BarcodeClassifications.BarcodeTemplate,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateBarcodeAreaTop,
                        system,
                        BarcodeClassifications.BarcodeTemplate,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateBarcodeAreaLeft,
                        system,
                        BarcodeClassifications.BarcodeTemplate,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionNameTop,
                        system,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionName,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionNameLeft,
                        system,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionName,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionWeightTop,
                        system,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionWeight,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionWeightLeft,
                        system,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionWeight,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionStationTop,
                        system,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionStation,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionStationLeft,
                        system,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionStation,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionBarcodeNumberTop,
                        system,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionBarcodeNumber,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionBarcodeNumberLeft,
                        system,
                        BarcodeClassifications.BarcodeTemplateShowPackInstructionBarcodeNumber,
                        identityToken))

                // Batch fields
                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeBatchGeneratedDateTime,
                        system,
                        BarcodeClassifications.BarcodeBatch,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeBatchBarcodeCount,
                        system,
                        BarcodeClassifications.BarcodeBatch,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeBatchScannedCount,
                        system,
                        BarcodeClassifications.BarcodeBatch,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeBatchGeneratedCount,
                        system,
                        BarcodeClassifications.BarcodeBatch,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeBatchGeneratedSessionID,
                        system,
                        BarcodeClassifications.BarcodeBatch,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeBatchGeneratedColour,
                        system,
                        BarcodeClassifications.BarcodeBatch,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeBatchPackInstructionID,
                        system,
                        BarcodeClassifications.BarcodeBatch,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeBatchState,
                        system,
                        BarcodeClassifications.BarcodeBatch,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeBatchStateID,
                        system,
                        BarcodeClassifications.BarcodeBatch,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeString,
                        system,
                        BarcodeClassifications.BarcodeBatch,
                        identityToken))

                // Barcode fields
                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeIsScanned,
                        system,
                        BarcodeClassifications.Barcode,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeBatchNumber,
                        system,
                        BarcodeClassifications.Barcode,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeGeneratedTemplateID,
                        system,
                        BarcodeClassifications.Barcode,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeGeneratedDateTime,
                        system,
                        BarcodeClassifications.Barcode,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeGeneratedBatchID,
                        system,
                        BarcodeClassifications.Barcode,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeGeneratedStationID,
                        system,
                        BarcodeClassifications.Barcode,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeGeneratedStationPackInstructionID,
                        system,
                        BarcodeClassifications.Barcode,
                        identityToken))

                .chain(() -> classificationService.create(session,
                        BarcodeClassifications.BarcodeGeneratedStationScannedSessionID,
                        system,
                        BarcodeClassifications.Barcode,
                        identityToken))
                .replaceWithVoid()
                .onFailure().invoke(error -> log.error("❌ Error creating classifications", error));
    }
}
