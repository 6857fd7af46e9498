package za.co.pelbeto.web.dto.session;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A packing session with its results and lines.
 */
@Getter
@Setter
public class PackingSessionDTO {
	private UUID id;
	/** The report name */
	private String name;
	private OffsetDateTime planningDate;
	private OffsetDateTime startDate;
	private OffsetDateTime endDate;
	private String status;
	private ResultsDTO results;
	private List<PackingSessionLineDTO> lines;
}
