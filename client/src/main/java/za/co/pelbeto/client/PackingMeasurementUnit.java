package za.co.pelbeto.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events.IEvent;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * One unit weighed on a scale or scanned as a barcode at a station, with the running totals after it.
 */
@Getter
@Setter
public class PackingMeasurementUnit
{
	private UUID id;
	private String generatedByString;
	private OffsetDateTime createdDate;
	private boolean barcode;
	private boolean waste;
	private Integer stationNumber;
	private Integer packInstructionFileNumber;
	private double kgs;
	private double runningKgs;
	private int count;
	private int runningCount;
	/**
	 * The warehouse event the unit was recorded as.
	 */
	@JsonIgnore
	private IEvent<?, ?> event;
}
