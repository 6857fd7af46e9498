/*
 * Derives a holder's figures from three result maps keyed by pack instruction id, which each
 * subclass supplies through the abstract getters; in sessions and lines these are the Lombok
 * getters of their map fields. Every total streams one map's values, skips null entries and adds
 * up one field through sum, so an empty map gives zero. The waste percentages combine wasteWeight
 * with the weighed or scanned weight through percentage. The derived getters are marked so that
 * they are not written to JSON.
 */
package za.co.pelbeto.client.session.totals;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

/**
 * The totals derived from the scale, barcode and waste results per pack instruction id, shared by sessions, lines and stations.
 */
public abstract class ResultsTotals
{
	/**
	 * Subclasses must return a non-null map, because every total streams its values without
	 * checking the map itself.
	 */
	public abstract Map<UUID, ScaleTotalsType> getScaleResults();

	public abstract Map<UUID, BarcodeTotalsType> getBarcodeResults();

	public abstract Map<UUID, WasteTotalsType> getWasteResults();

	@JsonIgnore
	public int getBarcodeTotalCount()
	{
		// Unit counts are added as doubles and the sum is cast back to int.
		return (int) sum(getBarcodeResults().values(), BarcodeTotalsType::getUnitCount);
	}

	@JsonIgnore
	public double getBarcodeTotalBoxes()
	{
		return sum(getBarcodeResults().values(), BarcodeTotalsType::getScannedBoxes);
	}

	@JsonIgnore
	public double getBarcodeTotalPallets()
	{
		return sum(getBarcodeResults().values(), BarcodeTotalsType::getScannedPallets);
	}

	@JsonIgnore
	public double getBarcodeTotalBonusEkw()
	{
		return sum(getBarcodeResults().values(), BarcodeTotalsType::getScannedBonusEkw);
	}

	@JsonIgnore
	public double getBarcodeTotalEkwCount()
	{
		return sum(getBarcodeResults().values(), BarcodeTotalsType::getScannedEkwCount);
	}

	@JsonIgnore
	public double getBarcodeTotalEkwEquivalent()
	{
		return sum(getBarcodeResults().values(), BarcodeTotalsType::getScannedEkwEquivalent);
	}

	@JsonIgnore
	public double getBarcodeTotalBonusCents()
	{
		return sum(getBarcodeResults().values(), BarcodeTotalsType::getScannedBonusCents);
	}

	@JsonIgnore
	public int getScaleTotalCount()
	{
		return (int) sum(getScaleResults().values(), ScaleTotalsType::getUnitCount);
	}

	@JsonIgnore
	public double getScaleTotalBoxes()
	{
		return sum(getScaleResults().values(), ScaleTotalsType::getWeighedBoxes);
	}

	@JsonIgnore
	public double getScaleTotalPallets()
	{
		return sum(getScaleResults().values(), ScaleTotalsType::getWeighedPallets);
	}

	@JsonIgnore
	public double getScaleTotalBonusEkw()
	{
		return sum(getScaleResults().values(), ScaleTotalsType::getWeighedBonusEkw);
	}

	@JsonIgnore
	public double getScaleTotalEkwCount()
	{
		return sum(getScaleResults().values(), ScaleTotalsType::getWeighedEkwCount);
	}

	@JsonIgnore
	public double getScaleTotalEkwEquivalent()
	{
		return sum(getScaleResults().values(), ScaleTotalsType::getWeighedEkwEquivalent);
	}

	@JsonIgnore
	public double getScaleTotalBonusCents()
	{
		return sum(getScaleResults().values(), ScaleTotalsType::getWeighedBonusCents);
	}

	@JsonIgnore
	public long getWasteTotalCount()
	{
		return (long) sum(getWasteResults().values(), WasteTotalsType::getUnitCount);
	}

	@JsonIgnore
	public long getTotalWeighedCount()
	{
		return (long) sum(getScaleResults().values(), ScaleTotalsType::getTotalWeighedCount);
	}

	@JsonIgnore
	public double getTotalScannedWeight()
	{
		return sum(getBarcodeResults().values(), BarcodeTotalsType::getTotalScannedWeight);
	}

	@JsonIgnore
	public double getTotalWeighedWeight()
	{
		return sum(getScaleResults().values(), ScaleTotalsType::getTotalWeighedWeight);
	}

	/**
	 * Waste as a percentage of the weighed and waste weight together.
	 */
	@JsonIgnore
	public double getScaleWastePercentage()
	{
		// Example: 5 kg of waste and 95 kg weighed give 5 * 100 / (5 + 95) = 5 percent.
		return percentage(wasteWeight(), getTotalWeighedWeight());
	}

	/**
	 * Waste as a percentage of the scanned and waste weight together.
	 */
	@JsonIgnore
	public double getBarcodeWastePercentage()
	{
		return percentage(wasteWeight(), getTotalScannedWeight());
	}

	/**
	 * Both waste percentages use this, and so do the subclasses' getWasteTotalKg methods.
	 */
	protected double wasteWeight()
	{
		return sum(getWasteResults().values(), WasteTotalsType::getTotalWasteWeight);
	}

	/**
	 * Null map values are filtered out before the field is read, so a missing totals entry counts
	 * as zero rather than throwing.
	 */
	protected static <T> double sum(Collection<T> values, ToDoubleFunction<T> value)
	{
		return values.stream()
		             .filter(Objects::nonNull)
		             .mapToDouble(value)
		             .sum();
	}

	protected static double percentage(double part, double rest)
	{
		// When part and rest add up to zero the result is 0, instead of the NaN that 0 / 0 would
		// give.
		return part + rest == 0 ? 0 : part * 100 / (part + rest);
	}
}
