/*
 * Declares the reactive operations on packing materials that belong to a farm and a pack
 * instruction: listing them, and creating, updating, finding or converting one. Each call takes
 * the caller's Hibernate Reactive Mutiny.Session first and an ISystems with optional UUID identity
 * tokens last. Each returns its result as a Mutiny Uni that the caller chains or subscribes to.
 * Most calls take both a name string and the matching object for the farm, the instruction and the
 * material.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackingMaterial;

/**
 * The self-bound means an implementation names itself, as in class X implements
 * IPackingMaterialService<X>. A caller may leave identityToken off, and the method then gets an
 * empty array.
 */
public interface IPackingMaterialService<J extends IPackingMaterialService<J>>
{
    Uni<List<PackingMaterial>> getAllPackingMaterials(Mutiny.Session session, Farm farm, PackInstruction instruction, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingMaterial> createPackingMaterial(Mutiny.Session session, String farmName, Farm farm, String packInstructionName, PackInstruction instruction, String materialName, int materialOrder, Material material, PackingMaterial packingMaterial, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingMaterial> updatePackingMaterial(Mutiny.Session session, String farmName, Farm farm, String packInstructionName, PackInstruction instruction, String materialName, int materialOrder, Material material, PackingMaterial packingMaterial, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Create, update and toPackingMaterial take the int materialOrder before the Material, but
     * this method takes the Material first. Because the two types differ, a call with them swapped
     * fails to compile.
     */
    Uni<PackingMaterial> findPackingMaterial(Mutiny.Session session, String farmName, Farm farm, String packInstructionName, PackInstruction instruction, String materialName, Material material, int materialOrder, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingMaterial> toPackingMaterial(Mutiny.Session session, String farmName, Farm farm, String packInstructionName, PackInstruction packInstruction, String materialName, int materialOrder, Material material, PackingMaterial packingMaterial, ISystems<?, ?> system, UUID... identityToken);


    Uni<PackingMaterial> toPackingMaterial(Mutiny.Session session, Farm farm, PackInstruction packInstruction, IRules<?, ?> rule, ISystems<?, ?> system, UUID... identityToken);
}
