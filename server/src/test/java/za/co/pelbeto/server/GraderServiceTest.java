/*
 * Tests the grader service on farms that have their own packing sheds. Graders are created on a
 * server, listed, found by number and updated, and pack instruction, material and pack group
 * checksums are stored and read back. Each test uses distinct farm names, server arguments and
 * grader numbers.
 */
package za.co.pelbeto.server;

import com.guicedee.client.IGuiceContext;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.GraderStatus;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.server.services.IGraderService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class GraderServiceTest extends WarehouseTest {
	/**
	 * The concrete type lets the last test call setSystemPackingShedId. The cast holds because
	 * GraderBinder's chain ends at GraderService.
	 */
	static GraderService graders() {
		return (GraderService) IGuiceContext.get(IGraderService.class);
	}

	static Grader find(Farm<?> farm, Server server, int number) {
		// The shed from shed(farm) supplies both the shed name and the shed arguments.
		return inTransaction((session, system, token) -> graders().findGrader(session, farm.getName(), farm, shed(farm).getName(), shed(farm), server, number, system, token));
	}

	@Test
	void gradersAreCreatedListedFoundAndUpdated() {
		Farm<?> farm = farmWithSheds("GraderServiceTest-graders", "Graders");
		Server server = server(1, 81, null);
		Grader timed = new Grader().setGraderNumber(231);
		// A time that includes seconds checks that lastClearedTime survives storage to the second.
		timed.setLastClearedTime(LocalDateTime.of(2024, 5, 1, 7, 30, 15));
		timed.setStandardWeight1(125.5);
		timed.setSerial("S-231");
		createOn(farm, server, timed, new Grader().setGraderNumber(232));
		// Sorted before comparing, since the returned collection's order is not part of the check.
		assertEquals(List.of(231, 232), inTransaction((session, system, token) -> graders().getAllGraders(session, farm, server, system, token))
		                                .stream().map(Grader::getGraderNumber).sorted().toList());
		Grader found = find(farm, server, 231);
		assertEquals(List.of(timed.getId(), timed.getLastClearedTime(), 125.5, "S-231"),
		             List.of(found.getId(), found.getLastClearedTime(), found.getStandardWeight1(), found.getSerial()));
		found.setStandardWeight1(250);
		found.setStatus(GraderStatus.Idle);
		found.setIdleSinceTime(LocalDateTime.of(2024, 5, 1, 8, 0));
		// A cleared serial and a firmware that was never set both read back as an empty string, as
		// the list below asserts.
		found.setSerial(null);
		found.setModule("MX9");
		inTransaction((session, system, token) -> graders().updateGrader(session, farm.getName(), farm, shed(farm).getName(), shed(farm), server, 231, found, system, token));
		Grader updated = find(farm, server, 231);
		assertEquals(List.of(250.0, GraderStatus.Idle, found.getIdleSinceTime(), "", "MX9", ""),
		             List.of(updated.getStandardWeight1(), updated.getStatus(), updated.getIdleSinceTime(), updated.getSerial(), updated.getModule(), updated.getFirmware()));
		// No grader 249 was created, so the lookup yields null.
		assertNull(find(farm, server, 249));
	}

	@Test
	void checksumsAreStoredAndReadBack() {
		Farm<?> farm = farmWithSheds("GraderServiceTest-checksums", "Checksums");
		Server server = server(1, 82, null);
		Grader grader = new Grader().setGraderNumber(233);
		createOn(farm, server, grader);
		PackInstruction instruction = instruction(farm, "PI 233", new PackInstruction());
		Material<?> material = materials(farm, "Punnet 233").getFirst();
		PackInstructionGroup group = new PackInstructionGroup();
		// Three writes and then two reads in one transaction. The last step pairs both maps so a
		// single value leaves inTransaction.
		List<Map<UUID, Integer>> checksums = inTransaction((session, system, token) -> graders().addPackInstructionChecksum(session, farm, grader, instruction, 41, system, token)
				.chain(() -> graders().addMaterialChecksum(session, farm, grader, material, 42, system, token))
				.chain(() -> graders().addPackGroupChecksum(session, farm, grader, group, 43, system, token))
				.chain(() -> graders().getGraderPackInstructionChecksums(session, grader, system, token))
				.chain(pi -> graders().getGraderMaterialChecksums(session, grader, system, token).map(m -> List.of(pi, m))));
		assertEquals(List.of(Map.of(instruction.getId(), 41), Map.of(material.getId(), 42)), checksums);
		// Pack group checksums are not read back through the service. addPackGroupChecksum records
		// them on the group object itself, keyed by grader number 233.
		assertEquals(Map.of(233, 43), group.getGraderChecksums());
	}

	@Test
	void aPackInstructionChecksumIsStoredWhenTheSystemShedIsNotOnTheFarm() {
		Farm<?> farm = farmWithSheds("GraderServiceTest-no-system-shed", "Bo Pakhuis");
		Server server = server(1, 83, null);
		Grader grader = new Grader().setGraderNumber(234);
		createOn(farm, server, grader);
		PackInstruction instruction = instruction(farm, "Pears 12kg", new PackInstruction());
		// Adds a second farm with another shed, so the store holds sheds that are not on this
		// farm.
		farmWithSheds("GraderServiceTest-other-farm", "Other shed");
		inTransaction((session, system, token) -> graders().addPackInstructionChecksum(session, farm, grader, instruction, 4712, system, token));
		// Clears the id held by the service between the two writes, so the second write for the
		// same instruction runs without it.
		graders().setSystemPackingShedId(null);
		inTransaction((session, system, token) -> graders().addPackInstructionChecksum(session, farm, grader, instruction, 4713, system, token));
		// Only 4713 remains, so the second write for the instruction replaced 4712 rather than
		// adding a second entry.
		assertEquals(Map.of(instruction.getId(), 4713), inTransaction((session, system, token) -> graders().getGraderPackInstructionChecksums(session, grader, system, token)));
	}
}
