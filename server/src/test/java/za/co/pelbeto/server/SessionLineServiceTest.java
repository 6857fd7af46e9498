/*
 * Tests the session line service by reading back the arrangements it stores. One test creates a
 * line, changes it, updates it under a new name, and then checks each stored classification, each
 * result item and the session's child link. The other adds a weighed and a scanned measurement
 * unit to a station and finds their JSON in the entity table with a native query.
 */
package za.co.pelbeto.server;

import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.client.IGuiceContext;
import io.smallrye.mutiny.Multi;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.server.services.ISessionLineService;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static za.co.pelbeto.server.dbfields.PackingSessionClassifications.*;

class SessionLineServiceTest extends WarehouseTest {
	@Test
	void aLineWithoutAnIdIsStoredAndUpdated() {
		Planned p = plan("LinesFlow", 1);
		SessionLine line = inTransaction((s, sys, tok) -> createLine(s, p, "L", sys, tok));
		// The status and two result maps change in memory, and the update also renames the line
		// from L to L2.
		line.setStatus("Running");
		ScaleTotalsType scale = new ScaleTotalsType();
		scale.setUnitCount(4);
		line.getScaleResults().put(UUID.randomUUID(), scale);
		line.getBarcodeResults().put(UUID.randomUUID(), new BarcodeTotalsType());
		ISessionLineService<?> lines = IGuiceContext.get(ISessionLineService.class);
		IArrangementsService<?> arrangements = IGuiceContext.get(IArrangementsService.class);
		inTransaction((s, sys, tok) -> lines.updateSessionLine(s, p.farm().getName(), p.farm(), p.shed().getName(), p.shed(), "L2", p.session(), line, sys, tok));
		// Reads five values in a fixed order. Names ending in "Results" come from the data of the
		// linked resource item and the rest come from classification values.
		// transformToUniAndConcatenate keeps that order.
		List<String> stored = inTransaction((s, sys, tok) -> arrangements.find(s, line.getId())
				.chain(arrangement -> Multi.createFrom().items(PackingSessionLineName, PackingSessionLineStatus, PackingSessionLineScaleResults,
						PackingSessionLineBarcodeResults, PackingSessionLineWasteResults).onItem().transformToUniAndConcatenate(name -> name.name().endsWith("Results")
						? arrangement.findResourceItem(s, name.name(), null, sys, true, true, tok).chain(item -> item.getSecondary().getData(s)).map(String::new)
						: arrangement.findClassification(s, name, sys, tok).map(value -> value.getValue())).collect().asList()));
		// Waste results were never set, so they are stored as an empty JSON object.
		assertEquals(List.of("L2", "Running", UWE.writeValueAsString(line.getScaleResults()), UWE.writeValueAsString(line.getBarcodeResults()), "{}"), stored);
		// The session's arrangement has exactly one line child, and it is this line.
		assertEquals(List.of(line.getId()), inTransaction((s, sys, tok) -> arrangements.find(s, p.session().getId())
				.chain(arrangement -> arrangement.findChildren(s, PackingSessionLineClassifications.name(), null, sys, tok))
				.map(children -> children.stream().map(child -> child.getSecondary().getId()).toList())));
	}

	@Test
	void weighedAndScannedUnitsAreStoredAtTheStation() {
		Planned p = plan("LinesUnits", 2);
		// A weighed unit of 12.5 kg and a scanned unit of 0 kg, both for station 2.
		PackingMeasurementUnit weighed = unit(false, 12.5);
		PackingMeasurementUnit scanned = unit(true, 0);
		ISessionLineService<?> lines = IGuiceContext.get(ISessionLineService.class);
		List<String> stored = inTransaction((s, sys, tok) -> createLine(s, p, "U", sys, tok)
				.chain(line -> createStation(s, p, line, 2, sys, tok))
				.chain(station -> lines.addMeasurementUnitToStation(s, p.farm(), p.session(), station, weighed, sys, tok)
						.call(returned -> lines.addMeasurementUnitToStation(s, p.farm(), p.session(), station, scanned, sys, tok))
						.invoke(returned -> assertSame(station, returned)))
				.chain(() -> s.<String>createNativeQuery("select convert_from(data, :encoding) from activitymaster.entity where type = :type")
						.setParameter("encoding", "UTF8").setParameter("type", MeasurementUnit.name()).getResultList()));
		// containsAll is used because the query reads every entity of this type, not just these
		// two.
		assertTrue(stored.containsAll(List.of(UWE.writeValueAsString(weighed), UWE.writeValueAsString(scanned))));
	}

	/**
	 * Station 2 and a count of 1 are fixed, and the generated-by text differs between a scan and a
	 * weighing.
	 */
	private static PackingMeasurementUnit unit(boolean barcode, double kgs) {
		PackingMeasurementUnit unit = new PackingMeasurementUnit();
		unit.setBarcode(barcode);
		unit.setKgs(kgs);
		unit.setCount(1);
		unit.setStationNumber(2);
		unit.setGeneratedByString(barcode ? "SCAN 2" : "WEIGH 2 12.5");
		unit.setCreatedDate(OffsetDateTime.now());
		return unit;
	}
}
