package za.co.pelbeto.client.session.totals;

import lombok.Getter;
import lombok.Setter;

/**
 * Scale (weighed) totals of one pack instruction, with the same totals per hour.
 */
@Getter
@Setter
public class ScaleTotalsType extends TotalsType<ScaleTotalsType>
{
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
}
