package za.co.pelbeto.client.session.totals;

import lombok.Getter;
import lombok.Setter;

/**
 * Barcode (scanned) totals of one pack instruction, with the same totals per hour.
 */
@Getter
@Setter
public class BarcodeTotalsType extends TotalsType<BarcodeTotalsType>
{
	private double scannedBoxes;
	private double scannedPallets;
	private double scannedBonusEkw;
	private double scannedEkwCount;
	private double scannedEkwEquivalent;
	private double scannedBonusCents;
	private double totalScannedWeight;
	private int totalScannedCount;
}
