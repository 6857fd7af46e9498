/*
 * A farm's block, compared and hashed by id alone, whose planting and layout details go into the
 * farm JSON while the farm link and the involved party handle are left out. The involved party is
 * looked up through the service from the Guice context only when first asked for, then kept on the
 * instance.
 */
package za.co.pelbeto.client.packinstruction;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;

/**
 * A block (orchard section) of a farm, equal by id; part of the farm JSON.
 */
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Block
{
	/**
	 * Because only the id counts, two blocks with null ids are equal, and changing the id changes
	 * the hash code.
	 */
	@EqualsAndHashCode.Include
	private UUID id;
	private String blockNumber;
	private Integer plantYear;
	private String variety;
	private String rootStock;
	private Double betweenRow;
	private Double inRow;
	private Integer totalStocks;
	private Double area;
	private String wateringSystem;
	private String shade;
	private LocalDateTime lastModified;
	@JsonIgnore
	private Farm<?> farm;
	@JsonIgnore
	@Getter(AccessLevel.NONE)
	private IInvolvedParty<?, ?> involvedParty;

	/**
	 * The block's involved party: the cached one, or loaded by id.
	 */
	public Uni<IInvolvedParty<?, ?>> getInvolvedParty(Mutiny.Session session)
	{
		// With no id and nothing cached this yields a null item instead of querying.
		if (involvedParty != null || id == null)
		{
			return Uni.createFrom().item(involvedParty);
		}
		IInvolvedPartyService<?> involvedPartyService = IGuiceContext.get(IInvolvedPartyService.class);
		// The found party is cached, so later calls skip the lookup; a null result leaves the
		// cache empty and the next call queries again.
		return involvedPartyService.find(session, id)
		                           .invoke(party -> involvedParty = party);
	}
}
