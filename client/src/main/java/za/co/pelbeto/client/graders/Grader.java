package za.co.pelbeto.client.graders;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A grader (scale and display) on a server's COM port; its grader number is its station's number.
 */
@Getter
@Setter
public class Grader
{
	private UUID id;
	@Accessors(chain = true)
	private Integer graderNumber;
	private GraderStatus status = GraderStatus.Offline;
	private LocalDateTime lastClearedTime;
	private LocalDateTime lastStatsTime;
	private LocalDateTime lastAckTime;
	/**
	 * When the grader went idle; null while it is not idle.
	 */
	private LocalDateTime idleSinceTime;
	private double standardWeight1;
	private double standardWeight2;
	private double standardWeight3;
	private double standardWeight4;
	private double standardWeight5;
	private double standardWeight6;
	private double standardWeight7;
	private int filter;
	private int statsDisplayMode;
	private int style;
	private int signal;
	private double wasteTare;
	private String serial;
	private String module;
	private String firmware;
	private boolean enabled;
	/**
	 * Whether the grader is selected in a station list.
	 */
	private boolean selected;

	/**
	 * Sets the status; the flag (true when the status is read from storage) changes nothing.
	 */
	public void setStatus(GraderStatus status, boolean restored)
	{
		this.status = status;
	}

	@JsonIgnore
	public Integer getStationNumber()
	{
		return graderNumber;
	}

	@JsonIgnore
	public String getStationFullName()
	{
		return "Station " + getStationNumber();
	}

	@JsonIgnore
	public String getStationShortName()
	{
		return "S" + getStationNumber();
	}
}
