package za.co.pelbeto.web.dto;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.web.dto.session.ResultsDTO;

/**
 * A station of a packing session line with its results.
 */
@Getter
@Setter
public class PackingSessionStationDTO {
	private UUID id;
	private Integer stationNumber;
	private Integer graderNumber;
	private int staffCountAtStation;
	private String status;
	private String stationFullName;
	private String stationShortName;
	private ResultsDTO results;
}
