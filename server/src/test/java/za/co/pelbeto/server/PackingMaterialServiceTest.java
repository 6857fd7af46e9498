/*
 * Tests the packing material service, which stores materials under a pack instruction with an
 * order, a tare weight and weighing settings. The made helper builds a farm, one instruction, one
 * material per name and a packing material for each, creating them in sequence in one transaction.
 * The tests then find packing materials by name, list them, update one, and convert stored rules
 * back into objects. The values helper flattens a packing material so that the created, found,
 * listed and updated copies can be compared field by field.
 */
package za.co.pelbeto.server;

import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackingMaterial;
import za.co.pelbeto.server.dbfields.PackingInstructionsClassifications;
import za.co.pelbeto.server.services.IPackingMaterialService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class PackingMaterialServiceTest extends WarehouseTest {
	/**
	 * Resolved once when the test instance is built and shared by the tests and helpers of that
	 * instance.
	 */
	private final IPackingMaterialService<?> packingMaterials = IGuiceContext.get(IPackingMaterialService.class);

	@Test
	void createFindListUpdateFind() {
		// Orders 0 and 1 give Punnet a tare of 0.25 and Box a tare of 0.5. They give units per X
		// weighing of 4 and 5, and include flags of true and false, because 0 is even and 1 is
		// odd.
		Made made = made("PackingRoundTrip", new int[]{0, 1}, "Punnet", "Box");
		// Index 1 matches the second name, Box.
		PackingMaterial box = made.packingMaterials().get(1);
		PackingMaterial found = inTransaction((session, system, token) -> find(session, system, token, made, "Box"));
		assertEquals(values(box), values(found));
		// Listing returns both packing materials in creation order, matching the list that made
		// kept.
		List<PackingMaterial> all = inTransaction((session, system, token) -> packingMaterials.getAllPackingMaterials(session, made.farm(), made.instruction(), system, token));
		assertEquals(made.packingMaterials().stream().map(PackingMaterialServiceTest::values).toList(), all.stream().map(PackingMaterialServiceTest::values).toList());

		// Only Box changes: its tare goes from 0.5 to 0.75, so the listed tares become 0.25 and
		// 0.75 while Punnet's stays the same.
		found.setMaterialTareWeight(0.75);
		found.setMaterialNumberOfUnitsPerXWeighing(12);
		found.setMaterialIncludePerWeighCalculation(false);
		// The update is keyed by the material name, order 1 and the Box material alongside the
		// edited object. Find then reads the stored row back within the same transaction.
		PackingMaterial updated = inTransaction((session, system, token) -> packingMaterials.updatePackingMaterial(session, made.farm().getName(), made.farm(), made.instruction().getName(), made.instruction(), "Box", 1, made.materials().get(1), found, system, token)
				.chain(() -> find(session, system, token, made, "Box")));
		assertEquals(values(found), values(updated));
		assertEquals(List.of(0.25, 0.75), inTransaction((session, system, token) -> packingMaterials.getAllPackingMaterials(session, made.farm(), made.instruction(), system, token))
				.stream().map(PackingMaterial::getMaterialTareWeight).toList());
	}

	@Test
	void unknownNameOrderAndParent() {
		// Orders 2 and 0 are given in falling order to show that listing follows creation order
		// and not the order value.
		Made made = made("PackingBranches", new int[]{2, 0}, "Tray", "Sleeve");
		// An unknown name fails with IllegalArgumentException, which surfaces through
		// inTransaction, rather than yielding null.
		assertThrows(IllegalArgumentException.class, () -> inTransaction((session, system, token) -> find(session, system, token, made, "Nothing")));

		// Listed in the order they were added, each with the order it was stored with, not its place in the list
		assertEquals(List.of("Tray 2", "Sleeve 0"), inTransaction((session, system, token) -> packingMaterials.getAllPackingMaterials(session, made.farm(), made.instruction(), system, token))
				.stream().map(p -> p.getName() + " " + p.getMaterialOrder()).toList());

		// Converting Sleeve's stored rules with an empty instruction fills in that instruction's
		// database record. The record's id must equal the id of the instruction Sleeve was created
		// under.
		PackInstruction parent = new PackInstruction();
		assertEquals(made.instruction().getId(), inTransaction((session, system, token) -> made.packingMaterials().get(1).getRules(session)
				.chain(rules -> packingMaterials.toPackingMaterial(session, made.farm(), parent, rules, system, token))
				.chain(() -> parent.getDb(session))
				.map(rules -> rules.getId())));

		// Rules with no classification values (their row was rolled back) convert to null instead of failing
		IRulesService<?> rulesService = IGuiceContext.get(IRulesService.class);
		// markForRollback runs before createRules, so the whole transaction, classification values
		// included, is undone while the IRules object is still handed back.
		IRules<?, ?> bare = inTransaction((session, system, token) -> {
			session.currentTransaction().markForRollback();
			return rulesService.createRules(session, PackingInstructionsClassifications.PackingMaterialsClassification.toString(), null, "Bare", "Bare", system, token);
		});
		assertNull(inTransaction((session, system, token) -> packingMaterials.toPackingMaterial(session, made.farm(), made.instruction(), bare, system, token)));
	}

	/**
	 * The materials list and the packingMaterials list share the indexes of the names passed to
	 * made.
	 */
	record Made(Farm<?> farm, PackInstruction instruction, List<Material<?>> materials, List<PackingMaterial> packingMaterials) {
	}

	/** A new farm with a pack instruction and, per name, a material and a packing material of it with the given order and a preset id. */
	private Made made(String farmName, int[] orders, String... names) {
		Farm<?> farm = farm(farmName);
		PackInstruction instruction = instruction(farm, "Pack " + farmName, new PackInstruction());
		List<Material<?>> materials = materials(farm, names);
		List<PackingMaterial> made = new ArrayList<>();
		inTransaction((session, system, token) -> {
			// Starting from a void Uni and appending one create per name makes the creates run one
			// after another on the single session.
			Uni<?> chain = Uni.createFrom().voidItem();
			for (int i = 0; i < names.length; i++) {
				// Copied into locals so the deferred lambda captures effectively final values for
				// this pass of the loop.
				int order = orders[i];
				Material<?> material = materials.get(i);
				PackingMaterial packingMaterial = new PackingMaterial();
				// A preset random id lets values compare ids directly with what the service
				// stores.
				packingMaterial.setId(UUID.randomUUID());
				packingMaterial.setMaterialOrder(order);
				// Every setting is derived from the order. For example, order 2 gives 6 units per
				// X weighing, an X of 3, include set to true and a tare of 0.75.
				packingMaterial.setMaterialNumberOfUnitsPerXWeighing(order + 4);
				packingMaterial.setMaterialXNumberOfUnitsPerWeighing(order + 1);
				packingMaterial.setMaterialIncludePerWeighCalculation(order % 2 == 0);
				packingMaterial.setMaterialTareWeight(0.25 * (order + 1));
				packingMaterial.setMaterial(material);
				// The in-memory objects kept here are what the tests compare with the copies the
				// service reads back.
				made.add(packingMaterial);
				chain = chain.chain(() -> packingMaterials.createPackingMaterial(session, farmName, farm, instruction.getName(), instruction, material.getName(), order, material, packingMaterial, system, token));
			}
			// The chain's own item is discarded. The returned lists are filled by the loop, not by
			// this result.
			return chain.replaceWith(true);
		});
		return new Made(farm, instruction, materials, made);
	}

	/**
	 * Looks up by name under the made farm and instruction, passing null and 0 for the next two
	 * arguments.
	 */
	private Uni<PackingMaterial> find(Mutiny.Session session, ISystems<?, ?> system, UUID token, Made made, String name) {
		return packingMaterials.findPackingMaterial(session, made.farm().getName(), made.farm(), made.instruction().getName(), made.instruction(), name, null, 0, system, token);
	}

	/** What a packing material holds: its values, its id, and its material's id and name. */
	private static List<Object> values(PackingMaterial packingMaterial) {
		// List.of rejects null elements, so a packing material missing any of these values fails
		// with a NullPointerException instead of a mismatch.
		return List.of(packingMaterial.getId(), packingMaterial.getMaterialOrder(), packingMaterial.getMaterialNumberOfUnitsPerXWeighing(), packingMaterial.getMaterialXNumberOfUnitsPerWeighing(),
		               packingMaterial.isMaterialIncludePerWeighCalculation(), packingMaterial.getMaterialTareWeight(), packingMaterial.getMaterialId(), packingMaterial.getName());
	}
}
