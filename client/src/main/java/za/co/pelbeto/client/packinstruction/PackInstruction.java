/*
 * One pack instruction's weight and size limits, bonus rate, box and pallet counts, barcode totals
 * and the checksum each grader holds, serialized with the farm while the rules handle stays out.
 * The rules are fetched lazily through the service from the Guice context and cached on the
 * instance. The printed and scanned totals come from the all-days summary alone.
 */
package za.co.pelbeto.client.packinstruction;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.barcodes.BarcodeBatchSummary;
import za.co.pelbeto.client.materials.Material;

/**
 * A pack instruction with its limits, bonus and three packing materials (keys 0 to 2); part of the farm JSON.
 */
@Getter
@Setter
public class PackInstruction
{
	private UUID id;
	private String name;
	private String description;
	private double berryWeight;
	private double berrySizeLow;
	private double berrySizeHigh;
	private double lowLimit;
	private double highLimit;
	private double unitWeight;
	private double centsBonusPerStaffMember;
	private double tareLowLimit;
	private double tareHighLimit;
	private double lockoutLowLimit;
	private double lockoutDelay;
	private double tokenRating;
	private double tokenEkwRate;
	private int unitsPerPallet;
	private int unitsPerBox;
	private int missingGraders;
	private Integer checksum;
	private Integer fileNumber;
	private boolean deleted;
	private Integer boxCountWarning;
	private Integer boxCountReached;
	private Integer palletCountWarning;
	private Integer palletCountReached;
	private Material<?> image1;
	private Material<?> image2;
	private Material<?> image3;
	private List<InstructionMissingGraderDetails> missingGraderInformation = new ArrayList<>();
	/**
	 * Barcodes of all days.
	 */
	private BarcodeBatchSummary summary;
	/**
	 * Keyed by date in a TreeMap, so iteration runs from the earliest day to the latest.
	 */
	private TreeMap<LocalDate, BarcodeBatchSummary> dailySummaries = new TreeMap<>();
	/**
	 * Keys 0 to 2 start with empty materials, so looking up any of them never gives null. Map.of
	 * is immutable, so it is copied into a HashMap to allow entries to be replaced.
	 */
	private Map<Integer, PackingMaterial> packingMaterialsMap = new HashMap<>(Map.of(0, new PackingMaterial(), 1, new PackingMaterial(), 2, new PackingMaterial()));
	/**
	 * The checksum each grader (by grader number) holds for this instruction.
	 */
	private Map<Integer, Integer> graderChecksums = new HashMap<>();
	@JsonIgnore
	@Getter(AccessLevel.NONE)
	private IRules<?, ?> db;

	/**
	 * Records the checksum the grader holds for this instruction.
	 */
	public void addGraderChecksum(Integer graderNumber, Integer checksum)
	{
		// A new report from the same grader number replaces the old checksum; HashMap also accepts
		// a null grader number as a key.
		graderChecksums.put(graderNumber, checksum);
	}

	/**
	 * The instruction's rules: the cached ones, or loaded by id.
	 */
	public Uni<IRules<?, ?>> getDb(Mutiny.Session session)
	{
		// As with blocks, the cache is used once set, and without an id a null item comes back
		// rather than a query.
		if (db != null || id == null)
		{
			return Uni.createFrom().item(db);
		}
		IRulesService<?> rulesService = IGuiceContext.get(IRulesService.class);
		return rulesService.find(session, id)
		                   .invoke(rules -> db = rules);
	}

	@JsonIgnore
	public int getTotalPrinted()
	{
		// Example: a summary with 12 barcodes created gives 12. With no summary this gives 0, and
		// daily summaries are never added in.
		return summary == null ? 0 : summary.getBarcodesCreated();
	}

	@JsonIgnore
	public int getTotalScanned()
	{
		// Reads the scanned count of the all-days summary, 0 when there is none.
		return summary == null ? 0 : summary.getBarcodesScanned();
	}
}
