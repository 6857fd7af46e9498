package za.co.pelbeto.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IEventService;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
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
import za.co.pelbeto.server.dbfields.BlockClassifications;
import za.co.pelbeto.server.dbfields.FarmClassifications;
import za.co.pelbeto.server.dbfields.GraderArrangementTypes;
import za.co.pelbeto.server.dbfields.GraderClassifications;
import za.co.pelbeto.server.dbfields.GraderEventTypes;
import za.co.pelbeto.server.dbfields.GraderIdentificationTypes;
import za.co.pelbeto.server.dbfields.GraderMasterResourceItemTypes;
import za.co.pelbeto.server.dbfields.MaterialClassifications;
import za.co.pelbeto.server.dbfields.PackRulesTypes;
import za.co.pelbeto.server.dbfields.PackingInstructionsClassifications;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;
import za.co.pelbeto.server.dbfields.PackshedClassifications;
import za.co.pelbeto.server.dbfields.StaffClassifications;

/**
 * Installs Grader Master system classifications and reference data using reactive database operations.
 * 
 * This system update uses:
 * - Mutiny reactive streams for asynchronous operations
 * - Sequential Uni chains so that parent classifications exist before their children
 * - System setup covering farms, blocks, graders, materials, and packing operations
 * - Progress logging and error logging throughout the process
 * 
 * The installation process creates all necessary classifications, event types, resource item types,
 * and reference data required for the Grader Master system to function properly.
 */
@SortedUpdate(sortOrder = 700, taskCount = 34, force = false)
@Log4j2
public class GraderMasterInstall implements ISystemUpdate, IUWESystem
{
	/**
	 * These services are set by Guice field injection after construction. An instance built with
	 * new outside the injector has null services and fails at the first call. Each service serves
	 * one kind of step: products, classifications, resource item types, event types,
	 * identification types, arrangement types and rules types.
	 */
	@Inject
	private IProductService<?> productService;
	@Inject
	private IClassificationService<?> classificationService;
	@Inject
	private IResourceItemService<?> resourceItemService;
	@Inject
	private IEventService<?> eventsService;
	@Inject
	private IInvolvedPartyService<?> involvedPartyService;
	@Inject
	private IArrangementsService<?> arrangementsService;
	@Inject
	private IRulesService<?> rulesService;


	/**
	 * Performs installation and update of the Grader Master system - Reactive version.
	 * 
	 * This method orchestrates the complete installation process using:
	 * - Mutiny reactive streams for asynchronous database operations
	 * - Sequential processing of classification types to ensure proper dependency order
	 * - Progress logging and error logging on failure
	 * 
	 * The installation covers:
	 * 1. Farm classifications (basic farm attributes and settings)
	 * 2. Block classifications (field management data)
	 * 3. PackShed classifications (packing facility setup)
	 * 4. Session measurements (data capture mechanisms)
	 * 5. Packing session classifications (operational workflow)
	 * 6. Grader classifications (device management)
	 * 7. Materials classifications (product tracking)
	 * 8. Packing group classifications (product organization)
	 * 9. Packing instruction classifications (operational rules)
	 * 10. Event types (activity tracking)
	 * 11. Identification types (entity identification)
	 * 12. Arrangement types (packing sessions, lines, timesheets and graders)
	 * 13. Resource item types (media and measurements)
	 * 14. Rules types (business logic)
	 * 15. Product types (material classifications)
	 * 16. Staff classifications (personnel management)
	 *
	 * @param session        Mutiny session for reactive database operations
	 * @param enterprise     The enterprise instance containing system configuration
	 * @return Uni<Boolean>  Emits true once the installation completes; fails if any step fails
	 */
	@Override
	public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		// The session's hash code is logged so that log lines from runs on different sessions can
		// be told apart.
		log.debug("\ud83d\udccb Starting Grader Master Install with session: {}", session.hashCode());

		// The system is looked up by this name, and the token lookup in the next stage uses the
		// same literal. Rename both together, or the token would be fetched for a different system
		// name than the record it is paired with. Because the name comes from a supplier, nothing
		// touches the session until the returned Uni is subscribed. The completion log fires only
		// when every step has succeeded. The failure hook only logs and does not recover, so the
		// error still reaches the caller and replaceWith(true) is skipped. The returned Uni
		// therefore emits true or fails; it never emits false.
		return Uni.createFrom().item(() -> "GraderSystem")
				.chain(systemName -> IActivityMasterService.getISystem(session, systemName, enterprise))
				.chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
						.map(identityToken -> new Pair<>(system, identityToken)))
				.chain(pair -> {
					// A Pair carries both values because each chain stage receives only the
					// previous item. The token is fetched after the system, so the two are joined
					// here before the steps that need both.
					ISystems<?, ?> system = pair.getKey();
					// The same token is passed to every create call in every step.
					UUID identityToken = pair.getValue();

					// The farm step has no progress log of its own, so its start is logged here.
					// Every other logging step logs on entry.
					logProgress("Graders System", "Loading Farm Information");

					// The steps run strictly one after another. Each lambda builds its Uni only
					// after the previous step has emitted. A Hibernate Reactive session must not
					// run operations concurrently, so these steps cannot be combined in parallel
					// on the shared session. The order also follows the parent links between
					// groups. Block, PackShed, Materials, the pack-instruction group and Staff
					// hang under FarmClassifications. SessionMeasurements and
					// PackingSessionClassifications hang under PackShedClassifications. Grader
					// hangs under PackingSessionClassifications, and PackInstruction under the
					// pack-instruction group. A step that names a parent must stay after the step
					// that creates that parent. If any step fails, all later steps are skipped and
					// the failure travels to the handler below.
					return createFarmClassifications(session, system, identityToken)
							.chain(() -> createBlockClassifications(session, system, identityToken))
							.chain(() -> createPackshedClassifications(session, system, identityToken))
							.chain(() -> createSessionMeasurements(session, system, identityToken))
							.chain(() -> createPackingSessionClassifications(session, system, identityToken))
							.chain(() -> createGraderClassifications(session, system, identityToken))
							.chain(() -> createMaterialsClassifications(session, system, identityToken))
							.chain(() -> createPackInstructionGroupClassifications(session, system, identityToken))
							.chain(() -> createPackInstructionClassifications(session, system, identityToken))
							.chain(() -> createEventTypes(session, system, identityToken))
							.chain(() -> createIdentificationTypes(session, system, identityToken))
							.chain(() -> createArrangementTypes(session, system, identityToken))
							.chain(() -> createResourceItemTypes(session, system, identityToken))
							.chain(() -> createRulesTypes(session, system, identityToken))
							.chain(() -> createProductTypes(session, system, identityToken))
							.chain(() -> createStaffClassifications(session, system, identityToken));
				})
				.onItem().invoke(() -> logProgress("Graders System", "\u2705 Grader Master Install completed successfully"))
				.onFailure().invoke(error -> log.error("\u274c Error in Grader Master Install", error))
				.replaceWith(true);
	}

	/**
	 * Creates farm-related classifications using reactive programming.
	 * 
	 * Farm classifications define the basic information and settings for farms in the system,
	 * including printer configurations, report servers, and operational settings.
	 *
	 * @param session Mutiny session for database operations
	 * @param system The system context for classification creation
	 * @param identityToken The security token for the operation
	 * @return Uni<Void> indicating completion of farm classifications setup
	 */
	private Uni<Void> createFarmClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		// Passing null as the parent makes FarmClassifications the top of the hierarchy. Every
		// other classification group this install creates sits below it, either directly or
		// through the PackShed, packing-session or pack-instruction groups. It must come first
		// because every following call names it as parent. CreatedTheFarm, CopiedTheFarm,
		// DeletedTheFarm and UpdatedTheFarm are the same values that createEventTypes later
		// registers as event types.
		return classificationService.create(session, FarmClassifications.FarmClassifications, system, null, identityToken)
				.chain(() -> classificationService.create(session, FarmClassifications.ProjectorMessageDuration, system, FarmClassifications.FarmClassifications, identityToken))
				.chain(() -> classificationService.create(session, FarmClassifications.DatabaseScriptNumber, system, FarmClassifications.FarmClassifications, identityToken))
				.chain(() -> classificationService.create(session, FarmClassifications.ReportServerURL, system, FarmClassifications.FarmClassifications, identityToken))
				.chain(() -> classificationService.create(session, FarmClassifications.PrinterName, system, FarmClassifications.FarmClassifications, identityToken))
				.chain(() -> classificationService.create(session, FarmClassifications.PrinterPPLB, system, FarmClassifications.FarmClassifications, identityToken))
				.chain(() -> classificationService.create(session, FarmClassifications.FarmAutoOpen, system, FarmClassifications.FarmClassifications, identityToken))
				.chain(() -> classificationService.create(session, FarmClassifications.FarmCreatedOn, system, FarmClassifications.FarmClassifications, identityToken))
				.chain(() -> classificationService.create(session, FarmClassifications.FarmLastUpdated, system, FarmClassifications.FarmClassifications, identityToken))
				.chain(() -> classificationService.create(session, FarmClassifications.CreatedTheFarm, system, FarmClassifications.FarmClassifications, identityToken))
				.chain(() -> classificationService.create(session, FarmClassifications.CopiedTheFarm, system, FarmClassifications.FarmClassifications, identityToken))
				.chain(() -> classificationService.create(session, FarmClassifications.DeletedTheFarm, system, FarmClassifications.FarmClassifications, identityToken))
				.chain(() -> classificationService.create(session, FarmClassifications.UpdatedTheFarm, system, FarmClassifications.FarmClassifications, identityToken))
				.replaceWithVoid();
	}

	/**
	 * Creates block-related classifications using reactive programming.
	 * 
	 * Block classifications define field management information including block details,
	 * crop information, irrigation systems, and area measurements.
	 *
	 * @param session Mutiny session for database operations
	 * @param system The system context for classification creation
	 * @param identityToken The security token for the operation
	 * @return Uni<Void> indicating completion of block classifications setup
	 */
	private Uni<Void> createBlockClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		// In update, this method is called inside a chain lambda, so this log marks the moment the
		// previous step finished and this one began, not the time the chain was built.
		logProgress("Graders System", "Loading Block Information");

		// The Block group is parented to FarmClassifications, so the farm step must run first. All
		// block fields are flat children of BlockClassifications, with no further nesting.
		return classificationService.create(session, BlockClassifications.BlockClassifications, system, FarmClassifications.FarmClassifications, identityToken)
				.chain(() -> classificationService.create(session, BlockClassifications.BlockNumber, system, BlockClassifications.BlockClassifications, identityToken))
				.chain(() -> classificationService.create(session, BlockClassifications.BlockYear, system, BlockClassifications.BlockClassifications, identityToken))
				.chain(() -> classificationService.create(session, BlockClassifications.BlockVariety, system, BlockClassifications.BlockClassifications, identityToken))
				.chain(() -> classificationService.create(session, BlockClassifications.BlockRootStock, system, BlockClassifications.BlockClassifications, identityToken))
				.chain(() -> classificationService.create(session, BlockClassifications.BlockBetweenRow, system, BlockClassifications.BlockClassifications, identityToken))
				.chain(() -> classificationService.create(session, BlockClassifications.BlockInRow, system, BlockClassifications.BlockClassifications, identityToken))
				.chain(() -> classificationService.create(session, BlockClassifications.BlockTotalStock, system, BlockClassifications.BlockClassifications, identityToken))
				.chain(() -> classificationService.create(session, BlockClassifications.BlockArea, system, BlockClassifications.BlockClassifications, identityToken))
				.chain(() -> classificationService.create(session, BlockClassifications.BlockWateringSystem, system, BlockClassifications.BlockClassifications, identityToken))
				.chain(() -> classificationService.create(session, BlockClassifications.BlockShade, system, BlockClassifications.BlockClassifications, identityToken))
				.replaceWithVoid();
	}

	/**
	 * Creates packshed-related classifications using reactive programming.
	 * 
	 * PackShed classifications define packing facility information including weight limits,
	 * calibration settings, warning thresholds, and bonus structures.
	 *
	 * @param session Mutiny session for database operations
	 * @param system The system context for classification creation
	 * @param identityToken The security token for the operation
	 * @return Uni<Void> indicating completion of packshed classifications setup
	 */
	private Uni<Void> createPackshedClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		logProgress("Graders System", "Loading Packshed Information");

		// The PackShed group hangs under the farm root. Both SessionMeasurements and the
		// packing-session group use PackShedClassifications as their parent, so this step must
		// come before createSessionMeasurements and createPackingSessionClassifications.
		return classificationService.create(session, PackshedClassifications.PackShedClassifications, system, FarmClassifications.FarmClassifications, identityToken)
				.chain(() -> classificationService.create(session, PackshedClassifications.PackShedCreatedOn, system, PackshedClassifications.PackShedClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackshedClassifications.PackShedLastUpdated, system, PackshedClassifications.PackShedClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackshedClassifications.MaximumPackingKilogrammes, system, PackshedClassifications.PackShedClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackshedClassifications.MaximumWasteKilogrammes, system, PackshedClassifications.PackShedClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackshedClassifications.CalibrationGrams, system, PackshedClassifications.PackShedClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackshedClassifications.CalibrationGramValue, system, PackshedClassifications.PackShedClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackshedClassifications.WasteWarningDefault, system, PackshedClassifications.PackShedClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackshedClassifications.WasteSevereDefault, system, PackshedClassifications.PackShedClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackshedClassifications.PackingWarningDefault, system, PackshedClassifications.PackShedClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackshedClassifications.PackingSevereDefault, system, PackshedClassifications.PackShedClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackshedClassifications.BonusPerPackInstructionDefault, system, PackshedClassifications.PackShedClassifications, identityToken))
				.replaceWithVoid();
	}

	/**
	 * Creates session measurement classifications using reactive programming.
	 * 
	 * Session measurement classifications define data capture mechanisms for measurements
	 * taken during packing sessions, including scale measurements, barcode measurements,
	 * weight calculations, and performance metrics.
	 *
	 * @param session Mutiny session for database operations
	 * @param system The system context for classification creation
	 * @param identityToken The security token for the operation
	 * @return Uni<Void> indicating completion of session measurement classifications setup
	 */
	private Uni<Void> createSessionMeasurements(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		logProgress("Graders System", "Loading BI Measurement Information");

		// These values come from PackingSessionClassifications, but the SessionMeasurements group
		// is parented to PackShedClassifications. The packing-session group is not created until
		// the next step. Most fields come as a value plus a matching ID entry, e.g.
		// SessionMeasurementScaleMeasurements and SessionMeasurementScaleMeasurementsID. The P1 to
		// P4 sets each add a Count and a Kgs entry, giving 12 entries for the four sets. The
		// ScaleMeasurements, BarcodeMeasurements and PackInstruction names here match, by name,
		// resource item types created in createResourceItemTypes.
		return classificationService.create(session, PackingSessionClassifications.SessionMeasurements, system, PackshedClassifications.PackShedClassifications, identityToken)
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementCreatedDate, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementLastUpdatedDate, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementScaleMeasurements, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementScaleMeasurementsID, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementBarcodeMeasurements, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementBarcodeMeasurementsID, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementPackInstructionScalePackedKg, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementPackInstructionScalePackedKgID, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementPackInstructionBarcodePackedKg, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementPackInstructionBarcodePackedKgID, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementPackInstructionScaleCount, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementPackInstructionScaleCountID, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementPackInstructionBarcodeCount, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementPackInstructionBarcodeCountID, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementFarmId, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementPackshedId, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementSessionId, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementGeneratedByString, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementIsBarcode, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementStationId, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementP1, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementP1Count, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementP1Kgs, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementP2, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementP2Count, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementP2Kgs, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementP3, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementP3Count, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementP3Kgs, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementP4, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementP4Count, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementP4Kgs, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementLockoutsCount, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementWasteCount, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementWasteKgs, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementCurrentEKW, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementTargetEKW, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementBonusEKW, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.SessionMeasurementEKWBaseLine, system, PackingSessionClassifications.SessionMeasurements, identityToken))
				.replaceWithVoid();
	}

	/**
	 * Creates packing session classifications using reactive programming.
	 * 
	 * Packing session classifications define the operational workflow structure including
	 * sessions, lines, stations, and their hierarchical relationships and status tracking.
	 *
	 * @param session Mutiny session for database operations
	 * @param system The system context for classification creation
	 * @param identityToken The security token for the operation
	 * @return Uni<Void> indicating completion of packing session classifications setup
	 */
	private Uni<Void> createPackingSessionClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		logProgress("Graders System", "Loading Packing Session");

		// The packing-session hierarchy has three levels: session, then line, then station. Each
		// group is created before any of its children. The last three entries
		// (PackingSessionState, PackingSessionMeasurements, PackingSessionMeasurementStateId) go
		// back to the session group as parent, not the station group. This session group is also
		// the parent of Grader in the next step.
		return classificationService.create(session, PackingSessionClassifications.PackingSessionClassifications, system, PackshedClassifications.PackShedClassifications, identityToken)
				.chain(() -> classificationService.create(session, PackingSessionClassifications.ReportName, system, PackingSessionClassifications.PackingSessionClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionStatus, system, PackingSessionClassifications.PackingSessionClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionStartDate, system, PackingSessionClassifications.PackingSessionClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionPlanningDate, system, PackingSessionClassifications.PackingSessionClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionEndDate, system, PackingSessionClassifications.PackingSessionClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionFarmID, system, PackingSessionClassifications.PackingSessionClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionPackshedID, system, PackingSessionClassifications.PackingSessionClassifications, identityToken))
				.chain(() -> {
					// The log sits inside the lambda so it prints when this sub-step actually
					// starts. Placed outside, it would print while the chain is being assembled,
					// before any of the session fields above are written.
					logProgress("Graders System", "Loading Session Line");
					// The line group's parent is the session group created at the start of this
					// chain. The line name and status fields that follow depend on it.
					return classificationService.create(session, PackingSessionClassifications.PackingSessionLineClassifications, system, PackingSessionClassifications.PackingSessionClassifications, identityToken);
				})
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionLineName, system, PackingSessionClassifications.PackingSessionLineClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionLineStatus, system, PackingSessionClassifications.PackingSessionLineClassifications, identityToken))
				.chain(() -> {
					logProgress("Graders System", "Loading Session Graders");
					// The station group's parent is the line group. This block must stay after the
					// line group is created, or it would name a parent that does not exist yet.
					return classificationService.create(session, PackingSessionClassifications.PackingSessionStationClassifications, system, PackingSessionClassifications.PackingSessionLineClassifications, identityToken);
				})
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionStationName, system, PackingSessionClassifications.PackingSessionStationClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionStationStatus, system, PackingSessionClassifications.PackingSessionStationClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionStationCreatedDate, system, PackingSessionClassifications.PackingSessionStationClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionStationTarget, system, PackingSessionClassifications.PackingSessionStationClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionStationPayPerInstruction, system, PackingSessionClassifications.PackingSessionStationClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionStationTargetReachEKWKg, system, PackingSessionClassifications.PackingSessionStationClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionStationNumberOfUnitsReachEKW, system, PackingSessionClassifications.PackingSessionStationClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionStationNumberOfCentsAfterTargetReached, system, PackingSessionClassifications.PackingSessionStationClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionState, system, PackingSessionClassifications.PackingSessionClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionMeasurements, system, PackingSessionClassifications.PackingSessionClassifications, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.PackingSessionMeasurementStateId, system, PackingSessionClassifications.PackingSessionClassifications, identityToken))
				.replaceWithVoid();
	}

	/**
	 * Creates grader-related classifications using reactive programming.
	 * 
	 * Grader classifications define device management information including team assignments,
	 * status tracking, weight calibration, signal strength monitoring, and firmware versions.
	 *
	 * @param session Mutiny session for database operations
	 * @param system The system context for classification creation
	 * @param identityToken The security token for the operation
	 * @return Uni<Void> indicating completion of grader classifications setup
	 */
	private Uni<Void> createGraderClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		logProgress("Graders System", "Loading Grader Information");

		// The Grader group is parented to PackingSessionClassifications, so
		// createPackingSessionClassifications must run before this step. GraderStandardWeight1 to
		// GraderStandardWeight7 are seven separate classifications, all direct children of Grader.
		return classificationService.create(session, GraderClassifications.Grader, system, PackingSessionClassifications.PackingSessionClassifications, identityToken)
				.chain(() -> classificationService.create(session, GraderClassifications.GraderTeam, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderStationNumber, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderStatus, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderLastClearedTime, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderLastStatsTime, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderLastAckTime, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderIdleSinceTime, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderStandardWeight1, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderStandardWeight2, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderStandardWeight3, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderStandardWeight4, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderStandardWeight5, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderStandardWeight6, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderStandardWeight7, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderFilter, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderStatsDisplay, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderStyleDisplay, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderWasteTare, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderSignalStrength, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderSerial, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderModule, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderFirmware, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderMaterialChecksum, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderPackGroupChecksum, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderPackInstructionChecksum, system, GraderClassifications.Grader, identityToken))
				.chain(() -> classificationService.create(session, GraderClassifications.GraderEnabled, system, GraderClassifications.Grader, identityToken))
				.replaceWithVoid();
	}

	/**
	 * Creates materials classifications using reactive programming.
	 * 
	 * Materials classifications define product tracking information including material details,
	 * categories, images, checksums, stock levels, and tare weights.
	 *
	 * @param session Mutiny session for database operations
	 * @param system The system context for classification creation
	 * @param identityToken The security token for the operation
	 * @return Uni<Void> indicating completion of materials classifications setup
	 */
	private Uni<Void> createMaterialsClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		logProgress("Graders System", "Loading Materials Data Structure");

		// The Materials group hangs under the farm root. Material and MaterialCategory here are
		// the values whose toString() later names the product types in createProductTypes.
		return classificationService.create(session, MaterialClassifications.Materials, system, FarmClassifications.FarmClassifications, identityToken)
				.chain(() -> classificationService.create(session, MaterialClassifications.Material, system, MaterialClassifications.Materials, identityToken))
				.chain(() -> classificationService.create(session, MaterialClassifications.MaterialCategory, system, MaterialClassifications.Materials, identityToken))
				.chain(() -> classificationService.create(session, MaterialClassifications.MaterialChecksum, system, MaterialClassifications.Materials, identityToken))
				.chain(() -> classificationService.create(session, MaterialClassifications.MaterialImage, system, MaterialClassifications.Materials, identityToken))
				.chain(() -> classificationService.create(session, MaterialClassifications.MaterialImageNumber, system, MaterialClassifications.Materials, identityToken))
				.chain(() -> classificationService.create(session, MaterialClassifications.MaterialImageBufferText, system, MaterialClassifications.Materials, identityToken))
				.chain(() -> classificationService.create(session, MaterialClassifications.MaterialTotalStock, system, MaterialClassifications.Materials, identityToken))
				.chain(() -> classificationService.create(session, MaterialClassifications.MaterialChecksumTimestamp, system, MaterialClassifications.Materials, identityToken))
				.chain(() -> classificationService.create(session, MaterialClassifications.MaterialTareWeight, system, MaterialClassifications.Materials, identityToken))
				.replaceWithVoid();
	}

	/**
	 * Creates pack instruction group classifications using reactive programming.
	 * 
	 * Pack instruction group classifications define operational instruction group information
	 * including default blocks and icon settings for organizing packing operations.
	 *
	 * @param session Mutiny session for database operations
	 * @param system The system context for classification creation
	 * @param identityToken The security token for the operation
	 * @return Uni<Void> indicating completion of pack instruction group classifications setup
	 */
	private Uni<Void> createPackInstructionGroupClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		logProgress("Graders System", "Loading Packing Groups Data Structure");

		// This group is defined in BlockClassifications but is parented to FarmClassifications,
		// not to BlockClassifications. It must exist before createPackInstructionClassifications
		// runs, because PackInstruction names it as its parent. Its two fields are flat children
		// of the group.
		return classificationService.create(session, BlockClassifications.PackInstructionGroupClassifications, system, FarmClassifications.FarmClassifications, identityToken)
				.chain(() -> classificationService.create(session, BlockClassifications.PackInstructionGroupDefaultBlock, system, BlockClassifications.PackInstructionGroupClassifications, identityToken))
				.chain(() -> classificationService.create(session, BlockClassifications.PackInstructionGroupIcon, system, BlockClassifications.PackInstructionGroupClassifications, identityToken))
				.replaceWithVoid();
	}

	/**
	 * Creates pack instruction classifications using reactive programming.
	 * 
	 * Pack instruction classifications define operational rules and specifications including
	 * berry weights, limits, tare settings, bonus structures, packing materials, and measurement units.
	 *
	 * @param session Mutiny session for database operations
	 * @param system The system context for classification creation
	 * @param identityToken The security token for the operation
	 * @return Uni<Void> indicating completion of pack instruction classifications setup
	 */
	private Uni<Void> createPackInstructionClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		logProgress("Graders System", "Loading Packing Instructions Data Structure");

		// PackInstruction sits under the pack-instruction group and is the parent of everything in
		// this chain. That includes its own fields, the packing-materials group, the
		// MeasurementUnit group, and the Farm and PackShed values of GraderIdentificationTypes
		// registered as classifications. So Farm and PackShed already exist as classifications
		// before createIdentificationTypes registers them as identification types. The
		// MeasurementUnit fields are parented to MeasurementUnit, so its creation must stay above
		// them.
		return classificationService.create(session, PackingInstructionsClassifications.PackInstruction, system, BlockClassifications.PackInstructionGroupClassifications, identityToken)
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackInstructionBerryWeight, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackInstructionLowLimit, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackInstructionHighLimit, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackInstructionTareLowLimit, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackInstructionTareHighLimit, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackInstructionLockoutLowLimit, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackInstructionLockoutHighLimit, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackInstructionUnitWeight, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackInstructionBerrySizeLow, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackInstructionBerrySizeHigh, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackInstructionUnitsPerPallet, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackInstructionUnitsPerBox, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackInstructionBonusCentsPerStaffMemberPerUnit, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackInstructionChkSum, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackInstructionFileNumber, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> {
					logProgress("Graders System", "Loading Packing Materials Data Structure");
					// The packing-materials group is parented to PackInstruction. The five fields
					// that follow name it as their parent.
					return classificationService.create(session, PackingInstructionsClassifications.PackingMaterialsClassification, system, PackingInstructionsClassifications.PackInstruction, identityToken);
				})
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackingMaterialsOrder, system, PackingInstructionsClassifications.PackingMaterialsClassification, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackingMaterialNumberOfUnitsPerXWeighing, system, PackingInstructionsClassifications.PackingMaterialsClassification, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackingMaterialXNumberOfUnitsPerWeighing, system, PackingInstructionsClassifications.PackingMaterialsClassification, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackingMaterialIncludePerWeighCalculation, system, PackingInstructionsClassifications.PackingMaterialsClassification, identityToken))
				.chain(() -> classificationService.create(session, PackingInstructionsClassifications.PackingMaterialTareWeight, system, PackingInstructionsClassifications.PackingMaterialsClassification, identityToken))
				.chain(() -> classificationService.create(session, GraderIdentificationTypes.Farm, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> classificationService.create(session, GraderIdentificationTypes.PackShed, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.MeasurementUnit, system, PackingInstructionsClassifications.PackInstruction, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitCreatedDate, system, PackingSessionClassifications.MeasurementUnit, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitIsBarcode, system, PackingSessionClassifications.MeasurementUnit, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitIsWaste, system, PackingSessionClassifications.MeasurementUnit, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitGeneratedByString, system, PackingSessionClassifications.MeasurementUnit, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitStationId, system, PackingSessionClassifications.MeasurementUnit, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitPackInstructionId, system, PackingSessionClassifications.MeasurementUnit, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitFarmId, system, PackingSessionClassifications.MeasurementUnit, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitPackshedId, system, PackingSessionClassifications.MeasurementUnit, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitSessionId, system, PackingSessionClassifications.MeasurementUnit, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitKgs, system, PackingSessionClassifications.MeasurementUnit, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitRunningKgs, system, PackingSessionClassifications.MeasurementUnit, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitCount, system, PackingSessionClassifications.MeasurementUnit, identityToken))
				.chain(() -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitRunningCount, system, PackingSessionClassifications.MeasurementUnit, identityToken))
				.replaceWithVoid();
	}

	/**
	 * Creates event types using reactive programming.
	 * 
	 * Event types define activity tracking categories for farm operations, server management,
	 * grader operations, staff management, and measurement activities.
	 *
	 * @param session Mutiny session for database operations
	 * @param system The system context for event type creation
	 * @param identityToken The security token for the operation
	 * @return Uni<Void> indicating completion of event types setup
	 */
	private Uni<Void> createEventTypes(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		// This single log line covers every event type below, not only the farm ones.
		logProgress("Graders System", "Loading Farm Event Types");

		// The first four event types reuse the FarmClassifications values that the farm step
		// created as classifications. The rest come from GraderEventTypes, in added, updated and
		// deleted sets for servers, graders, lines, pack sheds, farms and staff, followed by three
		// measurement events. None of these calls takes a parent.
		return eventsService.createEventType(session, FarmClassifications.CreatedTheFarm, system, identityToken)
				.chain(() -> eventsService.createEventType(session, FarmClassifications.UpdatedTheFarm, system, identityToken))
				.chain(() -> eventsService.createEventType(session, FarmClassifications.DeletedTheFarm, system, identityToken))
				.chain(() -> eventsService.createEventType(session, FarmClassifications.CopiedTheFarm, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.AddedAServer, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.UpdatedAServer, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.DeletedAServer, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.AddedAGrader, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.UpdatedAGrader, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.DeletedAGrader, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.AddedALine, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.UpdatedALine, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.DeletedALine, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.AddedAPackShed, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.UpdatedAPackShed, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.DeletedAPackShed, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.AddedAFarm, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.UpdatedAFarm, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.DeletedAFarm, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.AddedStaff, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.UpdatedStaff, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.DeletedStaff, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.XSTReceived, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.BarcodeReceived, system, identityToken))
				.chain(() -> eventsService.createEventType(session, GraderEventTypes.UnitWeighed, system, identityToken))
				.replaceWithVoid();
	}

	/**
	 * Creates identification types using reactive programming.
	 * 
	 * Identification types define entity classification categories for farms, pack sheds,
	 * and blocks in the system.
	 *
	 * @param session Mutiny session for database operations
	 * @param system The system context for identification type creation
	 * @param identityToken The security token for the operation
	 * @return Uni<Void> indicating completion of identification types setup
	 */
	private Uni<Void> createIdentificationTypes(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		logProgress("Graders System", "Loading Farm Involved Parties");

		// Each identification type is registered with its enum value and that value's own
		// classificationDescription() as the description text. Farm and PackShed were already
		// created as classifications under PackInstruction. Block is registered here only as an
		// identification type.
		return involvedPartyService.createIdentificationType(session, system, GraderIdentificationTypes.Farm, GraderIdentificationTypes.Farm.classificationDescription(), identityToken)
				.chain(() -> involvedPartyService.createIdentificationType(session, system, GraderIdentificationTypes.PackShed, GraderIdentificationTypes.PackShed.classificationDescription(), identityToken))
				.chain(() -> involvedPartyService.createIdentificationType(session, system, GraderIdentificationTypes.Block, GraderIdentificationTypes.Block.classificationDescription(), identityToken))
				.replaceWithVoid();
	}

	/**
	 * Creates arrangement types using reactive programming.
	 * 
	 * Arrangement types define relationship categories for packing sessions, lines, timesheets,
	 * and graders.
	 *
	 * @param session Mutiny session for database operations
	 * @param system The system context for arrangement type creation
	 * @param identityToken The security token for the operation
	 * @return Uni<Void> indicating completion of arrangement types setup
	 */
	private Uni<Void> createArrangementTypes(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		// The four arrangement types are created flat, with no parent argument and no progress
		// log.
		return arrangementsService.createArrangementType(session, GraderArrangementTypes.PackingSession, system, identityToken)
				.chain(() -> arrangementsService.createArrangementType(session, GraderArrangementTypes.PackingSessionLine, system, identityToken))
				.chain(() -> arrangementsService.createArrangementType(session, GraderArrangementTypes.PackingStaffTimesheet, system, identityToken))
				.chain(() -> arrangementsService.createArrangementType(session, GraderArrangementTypes.PackingSessionGrader, system, identityToken))
				.replaceWithVoid();
	}

	/**
	 * Creates resource item types using reactive programming.
	 * 
	 * Resource item types define media and measurement storage categories including
	 * graders, material images, and various measurement types.
	 *
	 * @param session Mutiny session for database operations
	 * @param system The system context for resource item type creation
	 * @param identityToken The security token for the operation
	 * @return Uni<Void> indicating completion of resource item types setup
	 */
	private Uni<Void> createResourceItemTypes(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		// For the first nine types, name() is passed as both the type name and its description.
		// For example, the Grader type gets "Grader" for both. The last entry differs: it uses
		// toString() and classificationDescription() of a PackingSessionClassifications value, the
		// same value created as a classification under the packing-session group.
		return resourceItemService.createType(session, GraderMasterResourceItemTypes.Grader.name(), GraderMasterResourceItemTypes.Grader.name(), system, identityToken)
				.chain(() -> resourceItemService.createType(session, GraderMasterResourceItemTypes.MaterialImage.name(), GraderMasterResourceItemTypes.MaterialImage.name(), system, identityToken))
				.chain(() -> resourceItemService.createType(session, GraderMasterResourceItemTypes.MaterialImageBufferImage.name(), GraderMasterResourceItemTypes.MaterialImageBufferImage.name(), system, identityToken))
				.chain(() -> resourceItemService.createType(session, GraderMasterResourceItemTypes.SessionMeasurementScaleMeasurements.name(), GraderMasterResourceItemTypes.SessionMeasurementScaleMeasurements.name(), system, identityToken))
				.chain(() -> resourceItemService.createType(session, GraderMasterResourceItemTypes.SessionMeasurementBarcodeMeasurements.name(), GraderMasterResourceItemTypes.SessionMeasurementBarcodeMeasurements.name(), system, identityToken))
				.chain(() -> resourceItemService.createType(session, GraderMasterResourceItemTypes.SessionMeasurementPackInstructionScalePackedKg.name(), GraderMasterResourceItemTypes.SessionMeasurementPackInstructionScalePackedKg.name(), system, identityToken))
				.chain(() -> resourceItemService.createType(session, GraderMasterResourceItemTypes.SessionMeasurementPackInstructionBarcodePackedKg.name(), GraderMasterResourceItemTypes.SessionMeasurementPackInstructionBarcodePackedKg.name(), system, identityToken))
				.chain(() -> resourceItemService.createType(session, GraderMasterResourceItemTypes.SessionMeasurementPackInstructionScaleCount.name(), GraderMasterResourceItemTypes.SessionMeasurementPackInstructionScaleCount.name(), system, identityToken))
				.chain(() -> resourceItemService.createType(session, GraderMasterResourceItemTypes.SessionMeasurementPackInstructionBarcodeCount.name(), GraderMasterResourceItemTypes.SessionMeasurementPackInstructionBarcodeCount.name(), system, identityToken))
				.chain(() -> resourceItemService.createType(session, PackingSessionClassifications.PackingSessionMeasurementStateId.toString(), PackingSessionClassifications.PackingSessionMeasurementStateId.classificationDescription(), system, identityToken))
				.replaceWithVoid();
	}

	/**
	 * Creates rules types using reactive programming.
	 * 
	 * Rules types define business logic categories for pack instructions and packing materials.
	 *
	 * @param session Mutiny session for database operations
	 * @param system The system context for rules type creation
	 * @param identityToken The security token for the operation
	 * @return Uni<Void> indicating completion of rules types setup
	 */
	private Uni<Void> createRulesTypes(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		// The two rules types take no parent, so their order relative to each other does not
		// matter here.
		return rulesService.createRulesType(session, PackRulesTypes.PackInstruction, system, identityToken)
				.chain(() -> rulesService.createRulesType(session, PackRulesTypes.PackingMaterial, system, identityToken))
				.replaceWithVoid();
	}

	/**
	 * Creates product types using reactive programming.
	 * 
	 * Product types define material classification categories for tracking and organization.
	 *
	 * @param session Mutiny session for database operations
	 * @param system The system context for product type creation
	 * @param identityToken The security token for the operation
	 * @return Uni<Void> indicating completion of product types setup
	 */
	private Uni<Void> createProductTypes(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		// Product type names are the toString() of the same MaterialClassifications values created
		// as classifications in createMaterialsClassifications. The descriptions are fixed
		// literals rather than the values' own descriptions.
		return productService.createProductType(session, MaterialClassifications.MaterialCategory.toString(), "Defines a material category type", system, identityToken)
				.chain(() -> productService.createProductType(session, MaterialClassifications.Material.toString(), "Defines a material", system, identityToken))
				.replaceWithVoid();
	}

	/**
	 * Creates staff classifications using reactive programming.
	 * 
	 * Staff classifications define personnel management information including member details,
	 * station assignments, and timesheet fields.
	 *
	 * @param session Mutiny session for database operations
	 * @param system The system context for classification creation
	 * @param identityToken The security token for the operation
	 * @return Uni<Void> indicating completion of staff classifications setup
	 */
	private Uni<Void> createStaffClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		logProgress("Graders System", "Loading Staff");

		// The Staff group hangs under the farm root. The timesheet fields nest one level deeper,
		// under the timesheet group created further down.
		return classificationService.create(session, StaffClassifications.StaffMemberClassifications, system, FarmClassifications.FarmClassifications, identityToken)
				.chain(() -> classificationService.create(session, StaffClassifications.Title, system, StaffClassifications.StaffMemberClassifications, identityToken))
				.chain(() -> classificationService.create(session, StaffClassifications.Gender, system, StaffClassifications.StaffMemberClassifications, identityToken))
				.chain(() -> classificationService.create(session, StaffClassifications.RFID, system, StaffClassifications.StaffMemberClassifications, identityToken))
				.chain(() -> classificationService.create(session, StaffClassifications.StaffID, system, StaffClassifications.StaffMemberClassifications, identityToken))
				.chain(() -> classificationService.create(session, StaffClassifications.RFTagString, system, StaffClassifications.StaffMemberClassifications, identityToken))
				.chain(() -> classificationService.create(session, StaffClassifications.ContactNumber, system, StaffClassifications.StaffMemberClassifications, identityToken))
				.chain(() -> classificationService.create(session, StaffClassifications.EmergencyContactNumber, system, StaffClassifications.StaffMemberClassifications, identityToken))
				.chain(() -> classificationService.create(session, StaffClassifications.StaffMemberEnabled, system, StaffClassifications.StaffMemberClassifications, identityToken))
				.chain(() -> classificationService.create(session, StaffClassifications.StaffMemberCurrentStationNumber, system, StaffClassifications.StaffMemberClassifications, identityToken))
				.chain(() -> classificationService.create(session, StaffClassifications.StaffMemberStartingStationNumber, system, StaffClassifications.StaffMemberClassifications, identityToken))
				.chain(() -> classificationService.create(session, StaffClassifications.StaffMemberPreviousStationNumber, system, StaffClassifications.StaffMemberClassifications, identityToken))
				.chain(() -> {
					// This log is inside the lambda so it prints when the timesheet sub-step
					// begins, after the staff member fields have been written.
					logProgress("Graders System", "Loading Staff Timesheet Fields");
					// The timesheet group is parented to StaffMemberClassifications, so it must be
					// created after the staff group and before the five timesheet fields that name
					// it as parent.
					return classificationService.create(session, StaffClassifications.StaffTimeSheetsClassifications, system, StaffClassifications.StaffMemberClassifications, identityToken);
				})
				.chain(() -> classificationService.create(session, StaffClassifications.StaffTimesheetName, system, StaffClassifications.StaffTimeSheetsClassifications, identityToken))
				.chain(() -> classificationService.create(session, StaffClassifications.StaffTimesheetDescription, system, StaffClassifications.StaffTimeSheetsClassifications, identityToken))
				.chain(() -> classificationService.create(session, StaffClassifications.StaffTimesheetDate, system, StaffClassifications.StaffTimeSheetsClassifications, identityToken))
				.chain(() -> classificationService.create(session, StaffClassifications.StaffTimesheetStartDate, system, StaffClassifications.StaffTimeSheetsClassifications, identityToken))
				.chain(() -> classificationService.create(session, StaffClassifications.StaffTimesheetEndDate, system, StaffClassifications.StaffTimeSheetsClassifications, identityToken))
				.replaceWithVoid();
	}
}
