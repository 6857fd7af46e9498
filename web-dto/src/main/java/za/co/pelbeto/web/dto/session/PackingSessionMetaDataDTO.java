package za.co.pelbeto.web.dto.session;

import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * What a packing shed keeps about each of its packing sessions. Ordered by planning date, then by session id.
 */
@Getter
@Setter
public class PackingSessionMetaDataDTO implements Comparable<PackingSessionMetaDataDTO> {
	private static final Comparator<PackingSessionMetaDataDTO> ORDER = Comparator
			.comparing(PackingSessionMetaDataDTO::getPackingSessionPlanningDate, Comparator.nullsLast(Comparator.naturalOrder()))
			.thenComparing(PackingSessionMetaDataDTO::getPackingSessionId, Comparator.nullsLast(Comparator.naturalOrder()));

	private UUID packingSessionId;
	private String packingSessionName;
	private String reportName;
	private OffsetDateTime packingSessionPlanningDate;
	private OffsetDateTime packingSessionStartDate;
	private OffsetDateTime packingSessionEndDate;
	private String packingSessionSeason;
	/** A PackingSessionStatus name */
	private String status;
	private PackingSessionCompletedStepsDTO steps;
	/** The session the system runs on */
	private boolean system;
	private PackingSessionBonusStructureDTO bonusStructure;
	private ResultsDTO results;
	private List<PackingSessionLineDTO> lines;

	@Override
	public int compareTo(PackingSessionMetaDataDTO o) {
		return ORDER.compare(this, o);
	}
}
