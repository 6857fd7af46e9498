/*
 * Describes one line of a packing session: its instruction group, its instructions and stations,
 * and a general result beside separate scale, barcode and waste results, all read and filled by
 * Jackson through the Lombok accessors.
 */
package za.co.pelbeto.web.dto.session;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.web.dto.PackInstructionDTO;
import za.co.pelbeto.web.dto.PackingSessionStationDTO;

/**
 * A line of a packing session with its instructions, stations and results.
 */
@Getter
@Setter
public class PackingSessionLineDTO {
	private String id;
	private String name;
	private PackInstructionGroupDTO packInstructionGroupDTO;
	private List<PackInstructionDTO> instructions;
	private List<PackingSessionStationDTO> stations;
	private ResultsDTO results;
	private ResultsDTO scaleResults;
	private ResultsDTO barcodeResults;
	private ResultsDTO wasteResults;
}
