/*
 * Holds one station's grader, station and line identity with its weighed, scanned and waste totals
 * and two transaction times, as a Lombok bean that Jackson reads and writes through its getters
 * and setters.
 */
package za.co.pelbeto.web.dto;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * The totals of one station.
 */
@Getter
@Setter
public class StationDetailsDTO {
	/**
	 * The id is carried as text here, unlike the UUID ids of the session DTOs.
	 */
	private String id;
	private Integer graderNumber;
	private Integer stationNumber;
	private String stationFullName;
	private String stationShortName;
	private int staffCountAtStation;
	private String lineName;

	private double weighedBoxes;
	private double weighedPallets;
	private double weighedEkwEquivalent;
	private double weighedEkwCount;
	private double scannedBoxes;
	private double scannedPallets;
	private double scannedEkwEquivalent;
	private double scannedEkwCount;
	private double wastePercentageScale;
	private double wastePercentageBarcode;
	private double totalWasteWeight;
	private int totalWasteCount;
	private double totalScannedCount;
	private double totalScannedWeight;
	private long totalWeighedCount;
	private double totalWeighedWeight;
	private LocalDateTime timeOfLateScannedTransaction;
	private LocalDateTime timeOfLastWeighedTransaction;
}
