/*
 * Adds farm-state storage definitions to the GraderSystem for an enterprise as a one-task sorted
 * update. It first looks up the GraderSystem and its identity token by name and pairs them. It
 * then runs three creations strictly in order: the FarmState classification under
 * FarmClassifications, then the FarmState resource item type, then the PackingSessionState type.
 * Each step starts only after the previous one completes, so a failure skips the steps that
 * remain.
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

@SortedUpdate(sortOrder = 709, taskCount = 1)
@Log4j2
public class FarmStateJSONStorageUpdate implements ISystemUpdate, IUWESystem {
	@Inject
	private IResourceItemService<?> resourceItemService;
	@Inject
	private IClassificationService<?> classificationService;

	@Override
	public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise) {
		logProgress("Farm State JSON Storage", "Starting update with session: " + session.hashCode());
		// Emits true only if every step succeeds. onFailure().invoke logs the error and prints its
		// stack but does not recover, so replaceWith(true) never hides a failure and the caller
		// still receives it.
		return Uni
				.createFrom().item(() -> "GraderSystem").chain(
						systemName -> IActivityMasterService.getISystem(session, systemName, enterprise)).chain(
								system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
										.map(identityToken -> new Pair<>(system, identityToken))).chain(pair -> {
											// The system and the token come from separate lookups
											// and are carried together in a Pair because every
											// creation below needs both.
											ISystems<?, ?> system = pair.getKey();
											UUID identityToken = pair.getValue();

											logProgress("Farms System", "Creating Farm State Information");
											// The supplier form of chain ignores the previous
											// result; it is used here only to order the writes, so
											// the types are created after the classification
											// exists.
											return classificationService.create(session,
													FarmClassifications.FarmState, system,
													FarmClassifications.FarmClassifications, identityToken)
													.chain(() -> resourceItemService.createType(session, "FarmState",
															"The current state of a farm in exported format", system,
															identityToken))
													.chain(() -> resourceItemService.createType(session,
															"PackingSessionState",
															"The current state of a session in exported format",
															system, identityToken));
										}).onItem()
										.invoke(() -> logProgress("Farm State JSON Storage",
												"✅ Update completed successfully"))
										.onFailure().invoke(error -> {
											logProgress("Farm State JSON Storage", "❌ Error in update");
											error.printStackTrace();
										}).replaceWith(true);
	}
}
