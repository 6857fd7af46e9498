package za.co.pelbeto.client.session.totals;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.TreeMap;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

/**
 * What the scale, barcode and waste totals of one pack instruction share, with the same totals per hour.
 */
@Getter
@Setter
public abstract class TotalsType<T extends TotalsType<T>>
{
	private int unitCount;
	/**
	 * The EKW target of the bonus structure.
	 */
	private double target;
	/**
	 * The time of the first unit (weighed, scanned or waste; the name is the scale totals').
	 */
	private OffsetDateTime timeOfFirstWeighedTransaction;
	private Map<OffsetDateTime, T> perHourTotals = new TreeMap<>();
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
