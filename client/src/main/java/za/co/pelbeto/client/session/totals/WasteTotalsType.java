package za.co.pelbeto.client.session.totals;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.TreeMap;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

/**
 * Waste totals of one pack instruction, with the same totals per hour.
 */
@Getter
@Setter
public class WasteTotalsType
{
	private int unitCount;
	/**
	 * The EKW target of the bonus structure.
	 */
	private double target;
	/**
	 * The time of the first waste unit (the name is shared with the scale totals).
	 */
	private OffsetDateTime timeOfFirstWeighedTransaction;
	private double totalWasteWeight;
	private Map<OffsetDateTime, WasteTotalsType> perHourTotals = new TreeMap<>();
	private PackingSessionBonusStructureDTO bonusStructure;

	/**
	 * Keeps the bonus structure the totals are counted under and takes its EKW target.
	 */
	public void setBonusStructure(PackingSessionBonusStructureDTO bonusStructure)
	{
		this.bonusStructure = bonusStructure;
		if (bonusStructure != null && bonusStructure.getNumberOfUnitsOfTargetReachEKW() != null)
		{
			target = bonusStructure.getNumberOfUnitsOfTargetReachEKW();
		}
	}
}
