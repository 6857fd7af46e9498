package za.co.pelbeto.client.farms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialCategory;
import za.co.pelbeto.client.packinstruction.Block;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.staff.PackingStaff;

/**
 * A farm with its sheds, blocks, pack instructions, materials and staff; stored whole as JSON in its FarmState item.
 */
@Getter
@Setter
public class Farm<J extends Farm<J>>
{
	@Accessors(chain = true)
	private UUID id;
	@Accessors(chain = true)
	private String name;
	/**
	 * Whether the farm opens on start.
	 */
	@Accessors(chain = true)
	private boolean autoOpen;
	/**
	 * Seconds a projector message is shown.
	 */
	private int projectorMessageDuration;
	private int databaseScriptNumber;
	private String reportServerURL;
	private String printerName;
	/**
	 * Whether the barcode printer speaks PPLB.
	 */
	private boolean printerPPLB;
	/**
	 * Whether this is the system farm.
	 */
	private boolean system;
	/**
	 * Whether the stored JSON is gzipped.
	 */
	private boolean compressed;
	private LocalDateTime createdOn;
	private LocalDateTime lastUpdated;
	/**
	 * The FarmState resource item holding this farm as JSON.
	 */
	private UUID stateId;
	private List<PackingShed<?>> packingSheds = new ArrayList<>();
	private Map<UUID, PackInstruction> packInstructionIDMap = new LinkedHashMap<>();
	private List<MaterialCategory> materialCategories = new ArrayList<>();
	private Map<UUID, Block> blocks = new LinkedHashMap<>();
	private Map<String, PackingStaff> staffHexMap = new HashMap<>();
	private Map<Integer, PackingStaff> staffIDMap = new HashMap<>();
	private Map<String, PackingStaff> staffTagsMap = new HashMap<>();
	private Map<UUID, PackingStaff> staffMap = new HashMap<>();
	@JsonIgnore
	@Getter(AccessLevel.NONE)
	private IInvolvedParty<?, ?> involvedParty;

	/**
	 * The farm's involved party: the cached one, or loaded by id.
	 */
	public Uni<IInvolvedParty<?, ?>> getInvolvedParty(Mutiny.Session session)
	{
		if (involvedParty != null || id == null)
		{
			return Uni.createFrom().item(involvedParty);
		}
		IInvolvedPartyService<?> involvedPartyService = IGuiceContext.get(IInvolvedPartyService.class);
		return involvedPartyService.find(session, id)
		                           .invoke(party -> involvedParty = party);
	}

	/**
	 * The pack instructions; a view of the id map.
	 */
	@JsonIgnore
	public Collection<PackInstruction> getPackInstructions()
	{
		return packInstructionIDMap.values();
	}

	/**
	 * The pack instruction with the id, null when unknown.
	 */
	public PackInstruction getPackInstruction(UUID id)
	{
		return id == null ? null : packInstructionIDMap.get(id);
	}

	/**
	 * The material with the id in any of the farm's categories, null when unknown.
	 */
	public Material<?> getMaterialByID(UUID id)
	{
		if (id == null)
		{
			return null;
		}
		for (MaterialCategory category : materialCategories)
		{
			for (Material<?> material : category.getMaterials())
			{
				if (id.equals(material.getId()))
				{
					return material;
				}
			}
		}
		return null;
	}

	/**
	 * Adds the block, replacing the one with the same id.
	 */
	public void addBlock(Block block)
	{
		blocks.put(block.getId(), block);
	}

	/**
	 * The packing shed with the name, null when none.
	 */
	public PackingShed<?> getPackingShed(String name)
	{
		for (PackingShed<?> shed : packingSheds)
		{
			if (Objects.equals(shed.getName(), name))
			{
				return shed;
			}
		}
		return null;
	}

	/**
	 * The packing shed with the id, null when none.
	 */
	public PackingShed<?> getPackingShed(UUID id)
	{
		for (PackingShed<?> shed : packingSheds)
		{
			if (id != null && id.equals(shed.getId()))
			{
				return shed;
			}
		}
		return null;
	}

	/**
	 * The packing shed with the name, null when none.
	 */
	public PackingShed<?> getPackShed(String name)
	{
		return getPackingShed(name);
	}

	/**
	 * The packing shed with the id, null when none.
	 */
	public PackingShed<?> getPackShed(UUID id)
	{
		return getPackingShed(id);
	}

	/**
	 * The packing sheds by id.
	 */
	public Map<UUID, PackingShed<?>> listPackSheds()
	{
		Map<UUID, PackingShed<?>> sheds = new LinkedHashMap<>();
		for (PackingShed<?> shed : packingSheds)
		{
			sheds.put(shed.getId(), shed);
		}
		return sheds;
	}

	/**
	 * The shed flagged system, null when none.
	 */
	@JsonIgnore
	public PackingShed<?> getSystemPackingShed()
	{
		for (PackingShed<?> shed : packingSheds)
		{
			if (shed.isSystem())
			{
				return shed;
			}
		}
		return null;
	}
}
