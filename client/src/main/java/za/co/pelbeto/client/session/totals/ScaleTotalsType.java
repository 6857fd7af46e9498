package za.co.pelbeto.client.session.totals;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.TreeMap;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

/**
 * Scale (weighed) totals of one pack instruction, with the same totals per hour.
 */
@Getter
@Setter
public class ScaleTotalsType
{
	private int unitCount;
	/**
	 * The EKW target of the bonus structure.
	 */
	private double target;
	private OffsetDateTime timeOfFirstWeighedTransaction;
	private double weighedBoxes;
	private double weighedPallets;
	private double weighedBonusEkw;
	private double weighedEkwCount;
	private double weighedEkwEquivalent;
	private double weighedBonusCents;
	private double totalWeighedWeight;
	private int totalWeighedCount;
	/**
	 * The number of lockouts.
	 */
	private int locks;
	private Map<OffsetDateTime, ScaleTotalsType> perHourTotals = new TreeMap<>();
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
