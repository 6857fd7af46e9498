/*
 * Checks the application start: a repeated ActivityMasterStart.start() keeps the same identity
 * token, and the system updates were recorded once each, in order. It also checks the vocabulary
 * those updates created, through counts of definitions per type, the parents of several
 * classifications, and the first two product types.
 */
package za.co.pelbeto.server;

import com.guicedee.activitymaster.fsdm.ActivityMasterStart;
import com.guicedee.activitymaster.fsdm.warehouse.Definition;
import io.smallrye.mutiny.Uni;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StartTest extends WarehouseTest {
	/**
	 * The start registered the GraderSystem and applied every update once, in @SortedUpdate order, creating the whole
	 * vocabulary; a second start keeps the system and its token and applies nothing again.
	 */
	@Test
	void theStartRegistersTheSystemAndInstallsTheVocabularyInOrderAndStartsAgain() {
		// Captures the token before the extra start, so the comparison on the next lines shows the
		// second start reused the registered system.
		UUID token = inTransaction((session, system, identityToken) -> Uni.createFrom().item(identityToken));
		ActivityMasterStart.start();
		assertEquals(token, inTransaction((session, system, identityToken) -> Uni.createFrom().item(identityToken)));
		// Applied updates are Definition rows of type SYSTEM_UPDATE; ordering by effectiveFrom
		// gives the order they were applied.
		List<String> applied = inTransaction((session, system, identityToken) -> session
				.createSelectionQuery("select d.name from Definition d where d.type = :type order by d.effectiveFrom", String.class)
				.setParameter("type", Definition.SYSTEM_UPDATE).getResultList());
		// Stored names are qualified, so only the part after the last '.' is compared; a name with
		// no dot is kept whole because lastIndexOf returns -1.
		assertEquals(List.of("GraderMasterInstall", "FarmStateJSONStorageUpdate", "UWE2024FarmDecompressionUpdate", "FarmStaffStatesJSONUpdate",
				"UWE2023Update", "UWE2024Update", "BarcodesModuleUpdateInstall", "UWE2024ImageSizeCompressionUpdate", "TimeSheetStateUpdateInstall",
				"FarmJSONCleanupUpdate"), applied.stream().map(name -> name.substring(name.lastIndexOf('.') + 1)).toList());
		// Types are defined only by the updates; classifications are checked by a few of each update under their parents.
		Map<String, Long> types = inTransaction((session, system, identityToken) -> session
				.createSelectionQuery("select d.type, count(d) from Definition d where d.type <> :type group by d.type", Object[].class)
				.setParameter("type", "Classification").getResultList().map(rows -> rows.stream().collect(Collectors.toMap(row -> (String) row[0], row -> (Long) row[1]))));
		assertEquals(Map.of("EventType", 25L, "IdentificationType", 3L, "ArrangementType", 4L, "ResourceItemType", 19L, "RulesType", 2L,
				"SystemUpdate", 10L), types);
		// The inner join keeps only classifications that have a parent; toMap would throw if two
		// such classifications shared a name.
		Map<String, String> parents = inTransaction((session, system, identityToken) -> session
				.createSelectionQuery("select c.name, p.name from Definition c, Definition p where p.id = c.parentId and c.type = :type", Object[].class)
				.setParameter("type", "Classification").getResultList().map(rows -> rows.stream().collect(Collectors.toMap(row -> (String) row[0], row -> (String) row[1]))));
		assertEquals("PackShedClassifications", parents.get("PackingSessionClassifications"));
		assertEquals("StaffTimeSheetsClassifications", parents.get("StaffTimesheetEndDate"));
		assertEquals("FarmClassifications", parents.get("FarmState"));
		assertEquals("FarmClassifications", parents.get("FarmCompressed"));
		assertEquals("FarmClassifications", parents.get("StaffSessionState"));
		assertEquals("PackingSessionClassifications", parents.get("PackingSessionSystem"));
		assertEquals("PackInstruction", parents.get("Barcodes"));
		// Only the two earliest product types by effectiveFrom are compared.
		assertEquals(List.of("MaterialCategory", "Material"), inTransaction((session, system, identityToken) -> session
				.createSelectionQuery("select t.name from ProductType t order by t.effectiveFrom", String.class).setMaxResults(2).getResultList()));
	}
}
