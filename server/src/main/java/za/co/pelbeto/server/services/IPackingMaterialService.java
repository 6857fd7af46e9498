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
 * The self-referencing type parameter J lets each implementation name its own type. Every method
 * returns a Uni, which is lazy, so no work starts until it is subscribed.
 */
public interface IPackingMaterialService<J extends IPackingMaterialService<J>>
{
    /**
     * The trailing UUID varargs may be left empty, and callers can pass none at all.
     */
    Uni<List<PackingMaterial>> getAllPackingMaterials(Mutiny.Session session, Farm farm, PackInstruction instruction, ISystems<?, ?> system, UUID... systems);

    Uni<PackingMaterial> createPackingMaterial(Mutiny.Session session, String farmSystemName, Farm farm, String materialName, PackInstruction instruction, String system, int endNumber, Material material, PackingMaterial packingMaterial, ISystems<?, ?> systems, UUID... systemId);

    Uni<PackingMaterial> updatePackingMaterial(Mutiny.Session session, String fsdmFarmId, Farm farm, String systemName, PackInstruction instruction, String system, int endNumber, Material material, PackingMaterial packingMaterial, ISystems<?, ?> systems, UUID... systemId);

    Uni<PackingMaterial> findPackingMaterial(Mutiny.Session session, String fsdmSystemId, Farm farm, String message, PackInstruction instruction, String nameToUse, Material material, int materialIndex1, ISystems<?, ?> system, UUID... systems);

    Uni<PackingMaterial> toPackingMaterial(Mutiny.Session session, String farmName, Farm farm, String packingMaterialEntity, PackInstruction packInstruction, String primaryValue, int sequence, Material packingMaterialCode, PackingMaterial packingMaterial, ISystems<?, ?> systems, UUID... fsdmSystemName);


    /**
     * This overload builds from an IRules value in place of the separate string, number, material
     * and packing material arguments.
     */
    Uni<PackingMaterial> toPackingMaterial(Mutiny.Session session, Farm farm, PackInstruction packInstruction, IRules<?, ?> rule, ISystems<?, ?> system, UUID... fsdmSystemName);
}
