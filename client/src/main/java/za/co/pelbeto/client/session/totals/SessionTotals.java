/*
 * Holds a session's scale, barcode and waste totals as flat fields with getters only; the class
 * has no setters or constructor that sets them.
 */
package za.co.pelbeto.client.session.totals;

import java.time.OffsetDateTime;

import lombok.Getter;

/**
 * All totals of a session in one object, named as the web results are.
 */
@Getter
public class SessionTotals
{
	private int totalScannedCount;
	private int totalWeighedCount;
	private int totalWasteCount;
	private int weighedUnits;
	private int scannedUnits;
	private int locks;
	private double totalScannedWeight;
	private double totalWeighedWeight;
	private double totalWasteWeight;
	private double scannedEkwCount;
	private double weighedEkwCount;
	private double scannedEkwEquivalent;
	private double weighedEkwEquivalent;
	private double target;
	private double scannedBonusEkw;
	private double scannedBonusCents;
	private double weighedBonusEkw;
	private double weighedBonusCents;
	private double weighedBoxes;
	private double weighedPallets;
	private double scannedBoxes;
	private double scannedPallets;
	/**
	 * The scale and barcode waste percentages are kept as separate fields.
	 */
	private double wastePercentageScale;
	private double wastePercentageBarcode;
	private double weightPercentageScale;
	private double weightPercentageBarcode;
	/**
	 * These times keep their offset as OffsetDateTime, whereas PackingSession's getters for the
	 * same times return LocalDateTime.
	 */
	private OffsetDateTime timeOfFirstWeighedTransaction;
	private OffsetDateTime timeOfFirstScannedTransaction;
}
