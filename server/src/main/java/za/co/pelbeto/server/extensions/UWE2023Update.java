/*
 * Creates three system classifications under the GraderSystem for an enterprise as a one-task
 * sorted update with sort order 720 (1440 / 2). It first looks up the GraderSystem and its
 * identity token by name and pairs them. It then creates FarmSystem under FarmClassifications,
 * PackShedSystem under PackShedClassifications and PackingSessionSystem under
 * PackingSessionClassifications, each after the previous one completes. A failure at any step
 * stops the remaining steps and is logged with its stack trace.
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
import za.co.pelbeto.server.dbfields.FarmClassifications;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;
import za.co.pelbeto.server.dbfields.PackshedClassifications;

@SortedUpdate(sortOrder = 1440 / 2, taskCount = 1)
@Log4j2
public class UWE2023Update implements ISystemUpdate, IUWESystem {
	@Inject
	private IResourceItemService<?> resourceItemService;
	@Inject
	private IClassificationService<?> classificationService;

	@Override
	public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise) {
		log.debug("📋 Starting UWE2023 Update with session: {}", session.hashCode());

		// Emits true only when all three creations succeed. log.error with the throwable records
		// the failure but does not handle it, so the caller still receives the error.
		return Uni
				.createFrom().item(() -> "GraderSystem").chain(
						systemName -> IActivityMasterService.getISystem(session, systemName, enterprise)).chain(
								system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
										.map(identityToken -> new Pair<>(system, identityToken))).chain(pair -> {
											// Both values come from lookups by the literal
											// GraderSystem, which must match
											// GraderSystem.getSystemName for this update to find
											// its system.
											ISystems<?, ?> system = pair.getKey();
											UUID identityToken = pair.getValue();

											logProgress("Farms System", "Creating New Farms Field");
											return classificationService.create(session, FarmClassifications.FarmSystem,
													system, FarmClassifications.FarmClassifications, identityToken)
													.chain(() -> {
														// The supplier form of chain ignores the prior
														// result; it only orders the creations so that each
														// one starts after the one before has finished.
														logProgress("Packing Sheds System",
																"Creating New Packing Shed Field");
														return classificationService.create(session,
																PackshedClassifications.PackShedSystem, system,
																PackshedClassifications.PackShedClassifications,
																identityToken);
													}).chain(() -> {
														logProgress("Packing Sessions System",
																"Creating New Packing Shed Field");
														return classificationService.create(session,
																PackingSessionClassifications.PackingSessionSystem,
																system,
																PackingSessionClassifications.PackingSessionClassifications,
																identityToken);
													});
										}).onItem().invoke(() -> logProgress("Barcodes System", "Finished UWE 2023 Update..."))
				.onFailure().invoke(error -> log.error("❌ Error in UWE2023 Update", error))
				.replaceWith(true);
	}
}
