package za.co.pelbeto.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * The barcodes created and scanned for a pack instruction.
 */
@Getter
@Setter
public class BarcodeBatchSummaryDTO {
	private int barcodesCreated;
	private int barcodesScanned;
}
