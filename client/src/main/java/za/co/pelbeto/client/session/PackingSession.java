package za.co.pelbeto.client.session;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ResultsTotals;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

/**
 * A packing session of a shed with its lines and bonus structure; stored as JSON, its results maps in items of their own.
 */
@Getter
@Setter
public class PackingSession<J extends PackingSession<J>> extends ResultsTotals
{
	private static final DateTimeFormatter REPORT_NAME_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

	private UUID id;
	private String name;
	/**
	 * The unique name the session's reports are filed under.
	 */
	private String reportName;
	private PackingSessionStatus status;
	private OffsetDateTime planningDate;
	private OffsetDateTime startDate;
	private OffsetDateTime endDate;
	/**
	 * The resource item holding this session as JSON.
	 */
	private UUID stateId;
	/**
	 * The resource item holding the session's staff timesheets.
	 */
	private UUID timeSheetsResourceId;
	private UUID farmId;
	private UUID packshedId;
	private boolean compressed;
	private boolean system;
	private PackingSessionBonusStructureDTO bonusStructure = new PackingSessionBonusStructureDTO();
	private List<SessionLine> lines = new ArrayList<>();
	@JsonIgnore
	private Map<UUID, ScaleTotalsType> scaleResults = new HashMap<>();
	@JsonIgnore
	private Map<UUID, BarcodeTotalsType> barcodeResults = new HashMap<>();
	@JsonIgnore
	private Map<UUID, WasteTotalsType> wasteResults = new HashMap<>();
	@JsonIgnore
	@Getter(AccessLevel.NONE)
	private Farm<?> farm;
	@JsonIgnore
	@Getter(AccessLevel.NONE)
	private PackingShed<?> packshed;

	/**
	 * Links the session to its farm and takes the farm's id.
	 */
	public void setFarm(Farm<?> farm)
	{
		this.farm = farm;
		if (farm != null)
		{
			farmId = farm.getId();
		}
	}

	/**
	 * Links the session to its packing shed and takes the shed's id.
	 */
	public void setPackshed(PackingShed<?> packshed)
	{
		this.packshed = packshed;
		if (packshed != null)
		{
			packshedId = packshed.getId();
		}
	}

	/**
	 * The report name; with generate, a missing one is made from the name, the time and the id's start.
	 */
	public String getReportName(boolean generate)
	{
		if (generate && (reportName == null || reportName.isBlank()))
		{
			reportName = (name == null ? "Session" : name) + " " + LocalDateTime.now().format(REPORT_NAME_TIME)
					+ (id == null ? "" : " " + id.toString().substring(0, 8));
		}
		return reportName;
	}

	/**
	 * Adds the line, replacing a line with the same id.
	 */
	public void addLine(SessionLine line)
	{
		for (int i = 0; i < lines.size(); i++)
		{
			if (lines.get(i) == line || (line.getId() != null && line.getId().equals(lines.get(i).getId())))
			{
				lines.set(i, line);
				return;
			}
		}
		lines.add(line);
	}

	/**
	 * Removes the line, or a line with the same id.
	 */
	public void removeLine(SessionLine line)
	{
		lines.removeIf(l -> l == line || (line.getId() != null && line.getId().equals(l.getId())));
	}

	/**
	 * The lines by id, in line order.
	 */
	@JsonIgnore
	public Map<UUID, SessionLine> getLineMap()
	{
		Map<UUID, SessionLine> map = new LinkedHashMap<>();
		for (SessionLine line : lines)
		{
			map.put(line.getId(), line);
		}
		return map;
	}

	/**
	 * The stations of all lines.
	 */
	@JsonIgnore
	public List<Station<?>> getStations()
	{
		List<Station<?>> stations = new ArrayList<>();
		for (SessionLine line : lines)
		{
			stations.addAll(line.getStations());
		}
		return stations;
	}

	/**
	 * The station with the number on any line, null when none.
	 */
	public Station<?> getStation(Integer stationNumber)
	{
		for (Station<?> station : getStations())
		{
			if (Objects.equals(station.getStationNumber(), stationNumber))
			{
				return station;
			}
		}
		return null;
	}

	/**
	 * The first weighed unit of the session.
	 */
	@JsonIgnore
	public LocalDateTime getTimeOfFirstWeighedTransaction()
	{
		return earliest(scaleResults.values().stream().map(ScaleTotalsType::getTimeOfFirstWeighedTransaction).toList());
	}

	/**
	 * The first scanned unit of the session.
	 */
	@JsonIgnore
	public LocalDateTime getTimeOfFirstScannedTransaction()
	{
		return earliest(barcodeResults.values().stream().map(BarcodeTotalsType::getTimeOfFirstWeighedTransaction).toList());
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

	private static LocalDateTime earliest(Collection<OffsetDateTime> times)
	{
		return times.stream()
		            .filter(Objects::nonNull)
		            .min(OffsetDateTime::compareTo)
		            .map(OffsetDateTime::toLocalDateTime)
		            .orElse(null);
	}
}
