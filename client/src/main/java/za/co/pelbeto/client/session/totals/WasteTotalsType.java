package za.co.pelbeto.client.session.totals;

import lombok.Getter;
import lombok.Setter;

/**
 * Waste totals of one pack instruction, with the same totals per hour.
 */
@Getter
@Setter
public class WasteTotalsType extends TotalsType<WasteTotalsType>
{
	private double totalWasteWeight;
}
