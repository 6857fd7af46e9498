/*
 * Holds the weighed, scanned and waste counts and weights of one result, its scale and barcode
 * percentages, its first-transaction times and per-hour results. add folds another result into
 * this one field by field, so many results can be summed into a single total, and earliest merges
 * the first-transaction times of the two.
 */
package za.co.pelbeto.web.dto.session;

import java.time.LocalDateTime;
import java.util.TreeMap;

import lombok.Getter;
import lombok.Setter;

/**
 * The weighed, scanned and waste totals of a session, line, station or hour.
 */
@Getter
@Setter
public class ResultsDTO {
	private String packingSessionId;
	private double target;

	private int weighedUnits;
	private double weighedBoxes;
	private double weighedPallets;
	private double weighedBonusEkw;
	private double weighedEkwCount;
	private double weighedEkwEquivalent;
	private double weighedBonusCents;
	private int totalWeighedCount;
	private double totalWeighedWeight;
	private int locks;

	private int scannedUnits;
	private double scannedBoxes;
	private double scannedPallets;
	private double scannedBonusEkw;
	private double scannedEkwCount;
	private double scannedEkwEquivalent;
	private double scannedBonusCents;
	private int totalScannedCount;
	private double totalScannedWeight;

	private int totalWasteCount;
	private double totalWasteWeight;

	private double wastePercentageScale;
	private double wastePercentageBarcode;
	private double weightPercentageScale;
	private double weightPercentageBarcode;

	private LocalDateTime timeOfFirstWeighedTransaction;
	private LocalDateTime timeOfFirstScannedTransaction;
	/**
	 * The TreeMap keeps the hourly results sorted by time; add does not merge these maps, so a
	 * summed result keeps only its own.
	 */
	private TreeMap<LocalDateTime, ResultsDTO> perHourWeighedTotals;
	private TreeMap<LocalDateTime, ResultsDTO> perHourScannedTotals;

	/**
	 * Adds the target, counts and weights of another result into this one and keeps the earliest first-transaction
	 * times. The percentages are left as they are, since they do not add up.
	 */
	public void add(ResultsDTO other) {
		// other must not be null, as its fields are read directly. packingSessionId and the
		// per-hour maps are left untouched, and the int counts wrap silently past
		// Integer.MAX_VALUE.
		target += other.target;
		weighedUnits += other.weighedUnits;
		weighedBoxes += other.weighedBoxes;
		weighedPallets += other.weighedPallets;
		weighedBonusEkw += other.weighedBonusEkw;
		weighedEkwCount += other.weighedEkwCount;
		weighedEkwEquivalent += other.weighedEkwEquivalent;
		weighedBonusCents += other.weighedBonusCents;
		totalWeighedCount += other.totalWeighedCount;
		totalWeighedWeight += other.totalWeighedWeight;
		locks += other.locks;
		scannedUnits += other.scannedUnits;
		scannedBoxes += other.scannedBoxes;
		scannedPallets += other.scannedPallets;
		scannedBonusEkw += other.scannedBonusEkw;
		scannedEkwCount += other.scannedEkwCount;
		scannedEkwEquivalent += other.scannedEkwEquivalent;
		scannedBonusCents += other.scannedBonusCents;
		totalScannedCount += other.totalScannedCount;
		totalScannedWeight += other.totalScannedWeight;
		totalWasteCount += other.totalWasteCount;
		totalWasteWeight += other.totalWasteWeight;
		timeOfFirstWeighedTransaction = earliest(timeOfFirstWeighedTransaction, other.timeOfFirstWeighedTransaction);
		timeOfFirstScannedTransaction = earliest(timeOfFirstScannedTransaction, other.timeOfFirstScannedTransaction);
	}

	private static LocalDateTime earliest(LocalDateTime a, LocalDateTime b) {
		// A null on either side yields the other; otherwise the earlier wins and a tie keeps a.
		// For example a=null, b=08:30 gives 08:30; a=09:00, b=08:30 gives 08:30; a=09:00, b=null
		// gives 09:00.
		return a == null || (b != null && b.isBefore(a)) ? b : a;
	}
}
