package za.co.pelbeto.client.barcodes;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/**
 * Barcode counts of a pack instruction, overall or for a day, per grader number; Jackson uses its fields.
 */
@Getter
public class BarcodeBatchSummary
{
	@JsonProperty
	private int barcodesCreated;
	@JsonProperty
	private int barcodesScanned;
	@JsonProperty
	@Getter(lombok.AccessLevel.NONE)
	private Map<Integer, Integer> graderCounts = new HashMap<>();

	/**
	 * The number of barcodes created for the grader, 0 when none.
	 */
	public int getCurrentGraderCount(int grader)
	{
		return graderCounts.getOrDefault(grader, 0);
	}

	/**
	 * Adds count barcodes to the grader's count and to the created total.
	 */
	public void addBarcodesForGrader(int grader, int count)
	{
		graderCounts.merge(grader, count, Integer::sum);
		barcodesCreated += count;
	}
}
