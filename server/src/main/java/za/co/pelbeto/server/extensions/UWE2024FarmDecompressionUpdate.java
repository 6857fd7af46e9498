package za.co.pelbeto.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.guicedinjection.pairing.Pair;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.FarmClassifications;
import za.co.pelbeto.server.services.IFarmService;

/**
 * Sort order 710 is numerically just after the 709 farm state update.
 */
@SortedUpdate(sortOrder = 710, taskCount = 5, force = false)
@Log4j2
public class UWE2024FarmDecompressionUpdate implements ISystemUpdate, IUWESystem {
	@Inject
	private IClassificationService<?> classificationService;
	@Inject
	private IFarmService<?> farmService;

	@Override
	public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise) {
		log.debug("📋 Starting Farm Decompression Update with session: {}", session.hashCode());

		return Uni
				.createFrom().item(() -> "GraderSystem").chain(
						systemName -> IActivityMasterService.getISystem(session, systemName, enterprise)).chain(
								system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
										.map(identityToken -> new Pair<>(system, identityToken))).chain(pair -> {
											ISystems<?, ?> system = pair.getKey();
											UUID identityToken = pair.getValue();

											logProgress("Farm Decompression", "Creating Farm Compressed classification");

											// Step 1: Create the Farm Compressed classification
											return classificationService
													.create(session, FarmClassifications.FarmCompressed, system,
															FarmClassifications.FarmClassifications, identityToken)
													.chain(() -> {
														logProgress("Farm Decompression",
																"Decompressing the farms.....");

														// Step 2: Get all farms and their names
														return farmService.farmIdToNameMap(session).chain(
																farmIdToNameMap -> processFarms(session, farmIdToNameMap,
																		system, identityToken));
													});
										}).onItem()
				.invoke(() -> logProgress("Farm Decompression", "✅ Finished UWE 2024 Farm Decompression Update..."))
				.onFailure().invoke(error -> log.error("❌ Error in Farm Decompression Update", error))
				.replaceWith(true);
	}

	/**
	 * Processes all farms in sequence to decompress them
	 */
	private Uni<List<Farm<?>>> processFarms(Mutiny.Session session, Map<UUID, String> farmIdToNameMap,
			ISystems<?, ?> system, UUID identityToken) {

		// The Unis built here are lazy. Nothing runs until processSequentially subscribes to them
		// one at a time, so farms are never fetched or updated concurrently on the shared session.
		List<Uni<Farm<?>>> farmProcessingOperations = new ArrayList<>();

		for (Map.Entry<UUID, String> entry : farmIdToNameMap.entrySet()) {
			UUID farmId = entry.getKey();
			String farmName = entry.getValue();

			// The map size is passed, not the farm's position. It only matters when it equals 1.
			Uni<Farm<?>> farmOperation = processFarm(session, farmId, farmName, farmIdToNameMap.size(), system,
					identityToken);

			farmProcessingOperations.add(farmOperation);
		}

		// Execute all farm operations in sequence
		return processSequentially(farmProcessingOperations);
	}

	/**
	 * Processes a single farm by fetching it, decompressing if needed, and updating
	 * it
	 */
	private Uni<Farm<?>> processFarm(Mutiny.Session session, UUID farmId, String farmName, int totalFarms,
			ISystems<?, ?> system, UUID identityToken) {

		return farmService
				.getFarm(session, farmId, system, identityToken).chain(
						farm -> {
							log.debug("📋 Processing farm: {}", farm.getName());

							// If this is the only farm, mark it as the system farm
							if (totalFarms == 1) {
								farm.setSystem(true);
							}

							// Decompress the farm if it's compressed, and store a sole farm as the system farm
							if (farm.isCompressed() || totalFarms == 1) {
								log.info("ℹ️ Farm is compressed - {} - {}", farm.isCompressed(), farm.getName());
								// The flag is cleared before writing, so the stored farm is saved
								// as not compressed. Other farms already uncompressed return
								// without a write, so a rerun issues no updates for them.
								farm.setCompressed(false);
								return farmService.updateFarm(session, farm.getId(), farm, system, identityToken);
							}

							// If not compressed, just return the farm as is
							return Uni.createFrom().item(farm);
						}).onItem().invoke(() -> logProgress("Farm Decompression", "Processed farm: " + farmName))
				.onFailure()
				.invoke(error -> log.error("❌ Error processing farm with ID {}", farmId, error));
	}

	/**
	 * Helper method to process a list of Uni operations sequentially
	 */
	private <T> Uni<List<T>> processSequentially(List<Uni<T>> operations) {
		// An empty map yields an empty list with no farm lookups.
		if (operations.isEmpty()) {
			return Uni.createFrom().item(new ArrayList<>());
		}

		// Start with an empty list
		Uni<List<T>> result = Uni.createFrom().item(new ArrayList<>());

		// Process each operation in sequence
		for (Uni<T> operation : operations) {
			// Each step waits for the previous result before subscribing to the next operation,
			// and every step adds to the same list. For farms A, B, C the list ends as [A, B, C]
			// in map iteration order. If B fails, C never runs and the whole update fails.
			result = result.chain(results -> operation.map(item -> {
				results.add(item);
				return results;
			}));
		}

		return result;
	}
}
