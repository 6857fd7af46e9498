package za.co.pelbeto.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A grader offered for selection, with the station it serves.
 */
@Getter
@Setter
public class StationSelectDTO {
	private String id;
	private Integer graderNumber;
	private Integer stationNumber;
	private boolean enabled;
	private boolean selected;
	/** The grader status's name */
	private String status;
	private String stationFullName;
	private String stationShortName;
}
