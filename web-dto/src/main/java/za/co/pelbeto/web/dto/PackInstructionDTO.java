/*
 * Carries a pack instruction's identity, weight and limit settings, unit and count thresholds,
 * print and scan totals, up to three images, and its barcode summaries overall and by date, with
 * the graders still missing it. It is a plain Lombok bean that Jackson reads and fills through the
 * getters and setters.
 */
package za.co.pelbeto.web.dto;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A pack instruction as the web sees it; the numbers are boxed so that an absent value leaves the instruction as it is.
 */
@Getter
@Setter
public class PackInstructionDTO {
	private UUID id;
	private String name;
	private String description;
	private String fileNumber;
	private Boolean deleted;
	private Integer checksum;

	private Double berryWeight;
	private Double berrySizeLow;
	private Double berrySizeHigh;
	private Double lowLimit;
	private Double highLimit;
	private Double unitWeight;
	private Double centsBonusPerStaffMember;
	private Double tokenRating;
	private Double tokenEkwRate;
	private Double tareLowLimit;
	private Double tareHighLimit;
	private Double lockoutLowLimit;
	private Double lockoutDelay;
	private Integer unitsPerPallet;
	private Integer unitsPerBox;
	private Integer missingGraders;

	private Integer boxCountWarning;
	private Integer boxCountReached;
	private Integer palletCountWarning;
	private Integer palletCountReached;
	/**
	 * Unlike the boxed fields above, these two are primitives, so a value absent from the JSON
	 * leaves 0 and cannot be told apart from a real zero.
	 */
	private int totalPrinted;
	private int totalScanned;

	private MaterialDTO image1;
	private MaterialDTO image2;
	private MaterialDTO image3;
	private BarcodeBatchSummaryDTO summary;
	private Map<LocalDate, BarcodeBatchSummaryDTO> dailySummaries;
	private List<InstructionMissingGraderDetailsDTO> missingGraderInformation;
}
