package za.co.pelbeto.client.graders;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ResultsTotals;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

/**
 * A station of a session line with its grader, pack instruction group and results per pack instruction id.
 */
@Getter
@Setter
public class Station<J extends Station<J>> extends ResultsTotals
{
	private UUID id;
	private Integer stationNumber;
	private Integer graderNumber;
	private String lineName;
	private LocalDateTime createdDate;
	private PackInstructionGroup packInstructionGroup = new PackInstructionGroup();
	private UUID packInstructionGroupID;
	/**
	 * Running weight per grader index (instruction slot) of the group.
	 */
	private Double[] graderIndexRunningTotals = {0d, 0d, 0d, 0d, 0d};
	/**
	 * Running unit count per grader index (instruction slot) of the group.
	 */
	private Integer[] graderIndexRunningCounts = {0, 0, 0, 0, 0};
	private boolean cleared;
	private int staffCountAtStation;
	private String stationUserState;
	private Map<UUID, ScaleTotalsType> scaleResults = new HashMap<>();
	private Map<UUID, BarcodeTotalsType> barcodeResults = new HashMap<>();
	private Map<UUID, WasteTotalsType> wasteResults = new HashMap<>();
	@JsonIgnore
	@Getter(lombok.AccessLevel.NONE)
	private Grader grader;

	/**
	 * Links the grader serving the station and takes its grader number.
	 */
	public void setGrader(Grader grader)
	{
		this.grader = grader;
		if (grader != null)
		{
			graderNumber = grader.getGraderNumber();
		}
	}

	/**
	 * Sets the group and records its id.
	 */
	public void setPackInstructionGroup(PackInstructionGroup packInstructionGroup)
	{
		this.packInstructionGroup = packInstructionGroup;
		if (packInstructionGroup != null)
		{
			packInstructionGroupID = packInstructionGroup.getId();
		}
	}

	/**
	 * The station's arrangement, loaded by the station id; a null item when the station has no id.
	 */
	public Uni<IArrangement<?, ?>> getDb(Mutiny.Session session)
	{
		if (id == null)
		{
			return Uni.createFrom().nullItem();
		}
		IArrangementsService<?> arrangementsService = IGuiceContext.get(IArrangementsService.class);
		return arrangementsService.find(session, id);
	}

	/**
	 * The kilograms a station must pack to reach the target of the session's bonus structure.
	 */
	public double getStationTargetKg(PackingSession<?> packingSession)
	{
		PackingSessionBonusStructureDTO bonusStructure = packingSession == null ? null : packingSession.getBonusStructure();
		return bonusStructure == null ? 0 : bonusStructure.getTargetReachEKW();
	}

	@JsonIgnore
	public String getStationFullName()
	{
		return (lineName == null ? "" : lineName + " ") + "Station " + stationNumber;
	}

	@JsonIgnore
	public String getStationShortName()
	{
		return "S" + stationNumber;
	}

	/**
	 * The EKW target the station's results are counted against.
	 */
	@JsonIgnore
	public double getTargetEkw()
	{
		return scaleResults.values()
		                   .stream()
		                   .mapToDouble(ScaleTotalsType::getTarget)
		                   .max()
		                   .orElse(0);
	}

	@JsonIgnore
	public int getTotalWasteCount()
	{
		return (int) getWasteTotalCount();
	}

	@JsonIgnore
	public double getTotalWasteWeight()
	{
		return wasteWeight();
	}

	@JsonIgnore
	public int getTotalScannedCount()
	{
		return (int) sum(barcodeResults.values(), BarcodeTotalsType::getTotalScannedCount);
	}

	@JsonIgnore
	public double getWeighedEkwEquivalent()
	{
		return getScaleTotalEkwEquivalent();
	}

	@JsonIgnore
	public double getScannedEkwEquivalent()
	{
		return getBarcodeTotalEkwEquivalent();
	}

	@JsonIgnore
	public double getScannedEkwCount()
	{
		return getBarcodeTotalEkwCount();
	}

	/**
	 * The start of the latest hour with scanned units.
	 */
	@JsonIgnore
	public LocalDateTime getTimeOfLateScannedTransaction()
	{
		return latest(barcodeResults.values()
		                            .stream()
		                            .flatMap(totals -> totals.getPerHourTotals().keySet().stream())
		                            .toList());
	}

	/**
	 * The start of the latest hour with weighed units.
	 */
	@JsonIgnore
	public LocalDateTime getTimeOfLastWeighedTransaction()
	{
		return latest(scaleResults.values()
		                          .stream()
		                          .flatMap(totals -> totals.getPerHourTotals().keySet().stream())
		                          .toList());
	}

	private static LocalDateTime latest(Collection<OffsetDateTime> times)
	{
		return times.stream()
		            .max(OffsetDateTime::compareTo)
		            .map(OffsetDateTime::toLocalDateTime)
		            .orElse(null);
	}
}
