/*
 * Stores and reads packing materials as rules records that sit as children of a pack instruction's
 * rules, each carrying five classification values (order, two unit counts, a per-weigh flag and a
 * tare weight) and a product link to its material. Create and update write these values as
 * strings, link the rules under the pack instruction and link them to the material's product, one
 * step after another on a single Mutiny session. The find and list methods locate child rules of
 * the pack instruction and pass them to the six-argument toPackingMaterial. That overload parses
 * the values back, may resolve the parent pack instruction, and builds the Material through
 * IMaterialsService.
 */
package za.co.pelbeto.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRulesQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialCategory;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackingMaterial;
import za.co.pelbeto.server.dbfields.MaterialClassifications;
import za.co.pelbeto.server.dbfields.PackingInstructionsClassifications;
import za.co.pelbeto.server.services.IMaterialsService;
import za.co.pelbeto.server.services.IPackInstructionService;
import za.co.pelbeto.server.services.IPackingMaterialService;

/**
 * Default implementation of IPackingMaterialService.
 * <p>
 * This service manages PackingMaterial domain objects by mapping them to rules
 * that are children of a pack instruction, together with their classifications.
 * </p>
 * <p>
 * Key features:
 * <ul>
 *   <li>Maps PackingMaterial objects to IRules</li>
 *   <li>Extracts properties from classifications</li>
 *   <li>Extracts Material product from relationship</li>
 *   <li>Uses MaterialsService.toMaterial() to build the Material</li>
 * </ul>
 * </p>
 */
@Singleton
@Log4j2
public class PackingMaterialService implements IPackingMaterialService<PackingMaterialService>
{
    @Inject
    private Vertx vertx;

    /**
     * Lists the packing materials under the pack instruction by calling findChildren with null
     * where findPackingMaterial passes a name, then converting each child's rules in turn. A child
     * whose conversion emits null is left out, so the list can be shorter than the child count.
     */
    @Override
    public Uni<List<PackingMaterial>> getAllPackingMaterials(Mutiny.Session session, Farm farm, PackInstruction packInstruction,
                                                             ISystems<?, ?> systems, UUID... identity)
    {
        log.debug("\ud83d\udccb Getting all packing materials for pack instruction: {} with session: {}",
                 packInstruction.getName(), session.hashCode());

        return packInstruction.getDb(session)
            .chain(packInstructionRules -> 
                packInstructionRules.findChildren(session, PackingInstructionsClassifications.PackingMaterialsClassification, null, systems, identity)
                    .chain(children -> {
                        log.debug("Found {} packing material children", children.size());
                        List<PackingMaterial> result = new ArrayList<>();

                        // Each child appends one conversion to this chain, so the conversions run
                        // one after another on the shared session and results land in result in
                        // child order; with no children the chain emits the empty list.
                        Uni<List<PackingMaterial>> chainedResult = Uni.createFrom().item(result);

                        for (int i = 0; i < children.size(); i++) {
                            int index = i;  // Make effectively final for lambda
                            IRelationshipValue<?, IRules<?, ?>, ?> child = children.get(i);
                            // Each child gets its own PackingMaterial holding the related rules,
                            // which toPackingMaterial reaches again through getRules.
                            PackingMaterial pm = new PackingMaterial().setRules(child.getSecondary());

                            // The child's relationship value is passed as the name and its
                            // position as the order, but the converted object's order is read from
                            // the stored classification, not taken from index.
                            chainedResult = chainedResult.chain(currentList ->
                                toPackingMaterial(session, farm.getName(), farm, packInstruction.getName(), packInstruction, child.getValue(),
                                                index, null, pm,
                                                systems, identity)
                                    .onItem().invoke(material -> {
                                        // A conversion emits null when the rules hold no
                                        // classification values; such a child is skipped instead
                                        // of failing the whole list.
                                        if (material != null) {
                                            result.add(material);
                                        }
                                    })
                                    .map(ignored -> result)
                            );
                        }

                        // Every step maps back to the same result list, so the emitted list is the
                        // one filled by the invoke callbacks.
                        return chainedResult;
                    })
            )
            .onItem().invoke(materials ->
                log.info("\u2705 Retrieved {} packing materials for pack instruction: {}", materials.size(), packInstruction.getName()))
            .onFailure().invoke(error ->
                log.error("\u274c Error retrieving packing materials for pack instruction: {}", packInstruction.getName(), error));
    }

    /**
     * Creates a new rules row for the packing material, then in strict sequence stores its five
     * values, attaches the rules as a child of the pack instruction's rules and links them to the
     * material's product. All stored values are read from packingMaterial; for example an order of
     * 3 from getMaterialOrder is stored as the text "3" and parsed back to 3 by toPackingMaterial.
     * The emitted item is the same packingMaterial object, now holding an id. A failing step fails
     * the whole Uni, and the later steps do not run.
     */
    @Override
    public Uni<PackingMaterial> createPackingMaterial(Mutiny.Session session, String farmName, Farm farm, String packInstructionName,
                                                      PackInstruction packInstruction, String materialName,
                                                      int materialOrder, Material material, PackingMaterial packingMaterial,
                                                      ISystems<?, ?> systems, UUID... identity)
    {
        // session.hashCode() tags the log line so that calls made on the same session can be
        // matched up.
        log.debug("\ud83d\udccb Creating packing material: {} for pack instruction: {} with session: {}", materialName, packInstructionName, session.hashCode());

        // Get rules service
        IRulesService<?> rulesService = IGuiceContext.get(IRulesService.class);

        // The packing material's id keys the new rules row; it receives this random one only when
        // it has no id yet.
        UUID randomID = UUID.randomUUID();

        if(packingMaterial.getId() == null) {
            // The id is set on the caller's object as soon as the method is called, before any
            // rules are created, so it stays set even if a later step fails.
            packingMaterial.setId(randomID);
        }
        // Create packing material rules
        return rulesService
            .createRules(session,
                PackingInstructionsClassifications.PackingMaterialsClassification.toString(), packingMaterial.getId(),
                packingMaterial.getName(), packingMaterial.getDescription(), systems, identity)
            .chain(packingMaterialsRules -> packingMaterialsRules.addOrReuseClassification(session, PackingInstructionsClassifications.PackingMaterialsOrder, "" + packingMaterial.getMaterialOrder(), systems, identity)
                .chain(() -> packingMaterialsRules.addOrReuseClassification(session, PackingInstructionsClassifications.PackingMaterialNumberOfUnitsPerXWeighing, "" + packingMaterial.getMaterialNumberOfUnitsPerXWeighing(), systems, identity))
                .chain(() -> packingMaterialsRules.addOrReuseClassification(session, PackingInstructionsClassifications.PackingMaterialXNumberOfUnitsPerWeighing, "" + packingMaterial.getMaterialXNumberOfUnitsPerWeighing(), systems, identity))
                .chain(() -> packingMaterialsRules.addOrReuseClassification(session, PackingInstructionsClassifications.PackingMaterialIncludePerWeighCalculation, "" + packingMaterial.isMaterialIncludePerWeighCalculation(), systems, identity))
                .chain(() -> packingMaterialsRules.addOrReuseClassification(session, PackingInstructionsClassifications.PackingMaterialTareWeight, "" + packingMaterial.getMaterialTareWeight(), systems, identity))
                .chain(() -> packInstruction.getDb(session))
                .chain(packInstructionRules -> packInstructionRules.addChild(session, packingMaterialsRules, PackingInstructionsClassifications.PackingMaterialsClassification.toString(), ""+packingMaterial.getName(), systems, identity)
                        .map(ignored -> packingMaterialsRules))
                .chain(rules -> material.getDb(session)
                        .chain(materialProduct -> rules.addOrReuseProduct(session, MaterialClassifications.Material.toString(), materialProduct, ""+packingMaterial.getMaterialOrder(), systems,
                                identity))
                        .map(product -> packingMaterial)))
                .onItem().invoke(result ->
                    log.info("\u2705 Created packing material: {} for pack instruction: {}", materialName, packInstructionName))
                .onFailure().invoke(error ->
                    log.error("\u274c Error creating packing material: {} for pack instruction: {}", materialName, packInstructionName, error));

    }

    /**
     * Follows the same sequence as createPackingMaterial, but classifications and the product link
     * go through the addOrUpdate calls on the packing material's own rules. The material order is
     * passed as both value arguments of addOrUpdateProduct.
     */
    @Override
    public Uni<PackingMaterial> updatePackingMaterial(Mutiny.Session session, String farmName, Farm farm, String packInstructionName, PackInstruction packInstruction, String materialName, int materialOrder, Material material, PackingMaterial packingMaterial, ISystems<?, ?> systems, UUID... identity) {
        log.debug("\ud83d\udccb Updating packing material: {} for pack instruction: {} with session: {}", materialName, packInstructionName, session.hashCode());

        // Unlike createPackingMaterial, no rules row is created and no id is assigned; every write
        // goes to the rules that packingMaterial resolves through getRules.
        return packingMaterial.getRules(session)
                .chain(rulesIP -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackingMaterialsOrder, "" + packingMaterial.getMaterialOrder(), systems, identity)
                        .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackingMaterialNumberOfUnitsPerXWeighing, "" + packingMaterial.getMaterialNumberOfUnitsPerXWeighing(), systems, identity))
                        .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackingMaterialXNumberOfUnitsPerWeighing, "" + packingMaterial.getMaterialXNumberOfUnitsPerWeighing(), systems, identity))
                        .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackingMaterialIncludePerWeighCalculation, "" + packingMaterial.isMaterialIncludePerWeighCalculation(), systems, identity))
                        .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackingMaterialTareWeight, "" + packingMaterial.getMaterialTareWeight(), systems, identity))

                        .chain(() -> packInstruction.getDb(session))
                        .chain(packInstructionRules -> packInstructionRules.addChild(session, rulesIP, PackingInstructionsClassifications.PackingMaterialsClassification.toString(), ""+packingMaterial.getName(), systems, identity)
                                .map(ignored -> rulesIP))
                        .chain(rules -> material.getDb(session)
                                .chain(materialProduct -> rules.addOrUpdateProduct(session, MaterialClassifications.Material.toString(), materialProduct, ""+packingMaterial.getMaterialOrder(), ""+packingMaterial.getMaterialOrder(), systems,
                                        identity))
                                .map(ignored -> packingMaterial)))
                .onItem().invoke(res ->
                    log.info("\u2705 Updated packing material: {} for pack instruction: {}", materialName, packInstructionName))
                .onFailure().invoke(error ->
                    log.error("\u274c Error updating packing material: {} for pack instruction: {}", materialName, packInstructionName, error));
    }

    /**
     * Looks up one packing material by its relationship value under the pack instruction;
     * createPackingMaterial sets this value to the packing material's name. No match fails the Uni
     * with IllegalArgumentException, and when there are several matches only the first one
     * findChildren returns is used.
     */
    @Override
    public Uni<PackingMaterial> findPackingMaterial(Mutiny.Session session, String farmName, Farm farm, String packInstructionName,
                                                    PackInstruction packInstruction, String materialName,
                                                    Material material, int materialOrder,
                                                    ISystems<?, ?> systems, UUID... identity)
    {
        log.debug("\ud83d\udccb Finding packing material: {} for pack instruction: {} with session: {}", materialName, packInstructionName, session.hashCode());

        // A fresh PackingMaterial is made on each call and gets only the matched rules before
        // conversion.
        PackingMaterial packingMaterial = new PackingMaterial();
        // Find packing material by name under packInstructionName
        return packInstruction.getDb(session)
                .chain(packInstructionRules ->
                    packInstructionRules.findChildren(session, PackingInstructionsClassifications.PackingMaterialsClassification, materialName, systems, identity)
                            .chain(children -> {
                                if (children.isEmpty()) {
                                    log.warn("\u26a0\ufe0f No packing material found with name: {}", materialName);
                                    return Uni.createFrom().failure(new IllegalArgumentException("No packing material found with name: " + materialName));
                                }
                                var first = children.stream().findFirst().orElseThrow();
                                packingMaterial.setRules(first.getSecondary());
                                // materialName, materialOrder and material are passed through, but
                                // the values in the result are read from the stored rules.
                                return toPackingMaterial(session, farmName, farm, packInstructionName, packInstruction, materialName, materialOrder, material, packingMaterial, systems, identity);
                            })

            )
            .onItem().invoke(result -> {
                // The conversion can emit null when the matched rules hold no classification
                // values, so the success line is logged only for a real result.
                if (result != null) {
                    log.info("\u2705 Found packing material: {} for pack instruction: {}", materialName, packInstructionName);
                }
            })
            .onFailure().invoke(error ->
                log.error("\u274c Error finding packing material: {} for pack instruction: {}", materialName, packInstructionName, error));
    }

    /**
     * Resolves the rules held by packingMaterialWithRules and delegates to the six-argument
     * overload, so the emitted object is a new one built from those rules, not
     * packingMaterialWithRules itself.
     */
    @Override
    public Uni<PackingMaterial> toPackingMaterial(Mutiny.Session session, String farmName, Farm farm, String packingInstructionName, PackInstruction packInstruction, String materialName, int materialOrder, Material material, PackingMaterial packingMaterialWithRules, ISystems<?, ?> systems, UUID... identity)
    {
        log.debug("\ud83d\udccb Converting to PackingMaterial: {} with session: {}", materialName, session.hashCode());

        return packingMaterialWithRules.getRules(session)
                .chain(rules -> toPackingMaterial(session, farm, packInstruction, rules, systems, identity));
    }

    /**
     * Builds a PackingMaterial from its rules in three stages: the five stored values, then the
     * parent pack instruction when none was supplied, then the linked material product. A rules
     * row with no classification values makes the first stage emit null, and the conversion then
     * emits null. A missing product link fails the Uni with IllegalArgumentException.
     */
    @Override
    public Uni<PackingMaterial> toPackingMaterial(Mutiny.Session session, Farm farm, PackInstruction packInstruction, IRules<?, ?> rules, ISystems<?, ?> systems, UUID... identity)
    {
        log.debug("\ud83d\udccb Converting IRules to PackingMaterial with session: {}", session.hashCode());

        // Later stages reach the rules again through materials.getRules, so the rules are attached
        // before any lookup runs.
        PackingMaterial materials = new PackingMaterial();
        materials.setId(rules.getId());
        materials.setRules(rules);

        // Extract classifications using the IRulesQueryBuilder API with session
        return rules.builder(session)
                .getClassificationsValuePivot(session, PackingInstructionsClassifications.PackingMaterialsOrder.toString(), rules.getId().toString(),
                        systems, identity,
                        PackingInstructionsClassifications.PackingMaterialNumberOfUnitsPerXWeighing.toString(),
                        PackingInstructionsClassifications.PackingMaterialXNumberOfUnitsPerWeighing.toString(),
                        PackingInstructionsClassifications.PackingMaterialIncludePerWeighCalculation.toString(),
                        PackingInstructionsClassifications.PackingMaterialTareWeight.toString())
                .chain(values -> {
                    if (values.isEmpty()) {
                        log.warn("\u26a0\ufe0f No classification values found for PackingMaterial");
                        // The product stage and the final info log are both guarded by ifNotNull,
                        // so this null passes through them without running them.
                        return Uni.createFrom().nullItem();
                    } else {
                        // Only the first pivot row is read. Index 0 is not read; indices 1 to 5
                        // are taken in the order the classification names are passed above, from
                        // the order first to the tare weight last.
                        var row = values.get(0);
                        // Create and update store these values as strings; text that is not a
                        // whole number throws NumberFormatException inside chain, which Mutiny
                        // turns into a failed Uni.
                        materials.setMaterialOrder(Integer.parseInt(row[1].toString()));
                        materials.setMaterialNumberOfUnitsPerXWeighing(Integer.parseInt(row[2].toString()));
                        materials.setMaterialXNumberOfUnitsPerWeighing(Integer.parseInt(row[3].toString()));
                        // Boolean.parseBoolean never throws: any text other than true, in any
                        // letter case, reads as false.
                        materials.setMaterialIncludePerWeighCalculation(Boolean.parseBoolean(row[4].toString()));
                        materials.setMaterialTareWeight(Double.parseDouble(row[5].toString()));
                        // Get packInstruction from PackInstruction relationship if not provided
                        // The parent is only looked up when no pack instruction was supplied, or
                        // the one supplied has no id.
                        if (packInstruction == null || packInstruction.getId() == null) {

                            // Asks the packing material's rules for the parent linked under the
                            // packing materials classification, which is the link that create and
                            // update add through addChild on the pack instruction's rules.
                            return materials.getRules(session)
                                    .chain(a -> a.findParent(session, null, PackingInstructionsClassifications.PackingMaterialsClassification.toString(), systems, identity))
                                    .chain(parent -> {

                                        if (parent == null) {
                                            // With no parent, the packing material is emitted
                                            // without any pack instruction being resolved.
                                            return Uni.createFrom().item(materials);
                                        } else {
                                            // A missing pack instruction is replaced by a new one,
                                            // while a supplied one without an id is reused and
                                            // filled in place.
                                            PackInstruction pip = packInstruction == null ? new PackInstruction() : packInstruction;
                                            pip.setDb(parent);
                                            IPackInstructionService<?> packInstructionService = IGuiceContext.get(IPackInstructionService.class);
                                            // toPackInstruction fills pip from the parent rules,
                                            // and its own result is dropped so the stage still
                                            // emits materials; farm has to be non-null here
                                            // because its name is read.
                                            return packInstructionService.toPackInstruction(session, farm.getName(), farm, pip.getName(), pip, systems, identity)
                                                    .map(ignored -> {
                                                        return materials;
                                                    });

                                        }
                                    });


                        } else {
                            // A supplied pack instruction that has an id is taken as is, and no
                            // parent lookup is made.
                            return Uni.createFrom().item(materials);
                        }
                    }
                })
                // Now get the material product
                .onItem().ifNotNull().transformToUni(packingMaterial -> {
                    // Runs only for a non-null packing material and finds the product linked under
                    // the Material classification, which create and update add with the material
                    // order as the value.
                    return packingMaterial.getRules(session)
                        .chain(packingRules -> packingRules.findProduct(session, MaterialClassifications.Material.toString(), null, systems, false, false, identity))
                        .chain(productRelationship -> {
                            if (productRelationship == null) {
                                log.warn("\u26a0\ufe0f No material product found for PackingMaterial");
                                return Uni.createFrom().failure(new IllegalArgumentException("No material product found for PackingMaterial + " + packingMaterial));
                            }

                            // The related product is the material's product record, which
                            // IMaterialsService turns into a Material.
                            IProduct<?, ?> materialProduct = productRelationship.getSecondary();

                            // Use MaterialsService to extract Material
                            IMaterialsService<?> materialsService = IGuiceContext.get(IMaterialsService.class);
                            // A new MaterialCategory is supplied here instead of one looked up by
                            // this method.
                            return materialsService.toMaterial(session, farm, new MaterialCategory(), materialProduct, systems, identity)
                                    .chain(material -> {
                                        // The Material is set on the same object the earlier
                                        // stages filled, and that object is what gets emitted.
                                        packingMaterial.setMaterial(material);
                                        return Uni.createFrom().item(packingMaterial);
                                    });
                        });
                })
                .onItem().ifNotNull().invoke(result -> log.info("\u2705 Converted to PackingMaterial with ID: {}", result.getId()))
                .onFailure().invoke(error -> log.error("\u274c Error converting to PackingMaterial", error));
    }

}
