package za.co.pelbeto.client.packinstruction;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.materials.Material;

/**
 * A material a pack instruction's unit is packed in; the farm JSON keeps only the material's id.
 */
@Getter
@Setter
public class PackingMaterial
{
	private UUID id;
	private int materialOrder;
	private int materialNumberOfUnitsPerXWeighing;
	private int materialXNumberOfUnitsPerWeighing;
	private boolean materialIncludePerWeighCalculation;
	private double materialTareWeight;
	private UUID materialId;
	@JsonIgnore
	@Getter(AccessLevel.NONE)
	private Material<?> material;
	@JsonIgnore
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private IRules<?, ?> rules;

	/**
	 * Links the material and takes its id.
	 */
	public void setMaterial(Material<?> material)
	{
		this.material = material;
		if (material != null)
		{
			materialId = material.getId();
		}
	}

	public PackingMaterial setRules(IRules<?, ?> rules)
	{
		this.rules = rules;
		return this;
	}

	/**
	 * The packing material's rules: the cached ones, or loaded by id.
	 */
	public Uni<IRules<?, ?>> getRules(Mutiny.Session session)
	{
		if (rules != null || id == null)
		{
			return Uni.createFrom().item(rules);
		}
		IRulesService<?> rulesService = IGuiceContext.get(IRulesService.class);
		return rulesService.find(session, id)
		                   .invoke(found -> rules = found);
	}

	/**
	 * The linked material's name.
	 */
	@JsonIgnore
	public String getName()
	{
		return material == null ? null : material.getName();
	}

	/**
	 * The linked material's description.
	 */
	@JsonIgnore
	public String getDescription()
	{
		return material == null ? null : material.getDescription();
	}
}
