package za.co.pelbeto.client.session;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ResultsTotals;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.WasteTotalsType;

/**
 * A packing line of a session with its stations and its results per pack instruction id.
 */
@Getter
@Setter
public class SessionLine extends ResultsTotals
{
	private UUID id;
	private String name;
	private String status;
	private PackInstructionGroup packInstructionGroup = new PackInstructionGroup();
	private List<Station<?>> stations = new ArrayList<>();
	private Map<UUID, ScaleTotalsType> scaleResults = new HashMap<>();
	private Map<UUID, BarcodeTotalsType> barcodeResults = new HashMap<>();
	private Map<UUID, WasteTotalsType> wasteResults = new HashMap<>();

	/**
	 * Adds the station to the line under the line's name, replacing a station with the same number.
	 */
	public void addStation(Station<?> station, PackingSession<?> packingSession)
	{
		station.setLineName(name);
		stations.removeIf(s -> s != station && Objects.equals(s.getStationNumber(), station.getStationNumber()));
		if (!stations.contains(station))
		{
			stations.add(station);
		}
	}

	/**
	 * The stations by station number, in line order.
	 */
	@JsonIgnore
	public Map<Integer, Station<?>> getStationsMap()
	{
		Map<Integer, Station<?>> map = new LinkedHashMap<>();
		for (Station<?> station : stations)
		{
			map.put(station.getStationNumber(), station);
		}
		return map;
	}

	/**
	 * The line's group when at least one of its slots holds an instruction, otherwise null.
	 */
	@JsonIgnore
	public PackInstructionGroup getAssignedPackInstructionGroup()
	{
		return packInstructionGroup == null || packInstructionGroup.getMappedInstructions().isEmpty() ? null : packInstructionGroup;
	}

	/**
	 * The EKW target of all the line's stations together.
	 */
	@JsonIgnore
	public double getTargetEkw()
	{
		return sum(stations, Station::getTargetEkw);
	}

	@JsonIgnore
	public double getWasteTotalKg()
	{
		return wasteWeight();
	}

	@JsonIgnore
	public long getTotalScannedCount()
	{
		return (long) sum(barcodeResults.values(), BarcodeTotalsType::getTotalScannedCount);
	}
}
