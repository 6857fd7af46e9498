/*
 * Tests the packing shed service and the server service. They create sheds on a farm, find them
 * after the farm is dropped from the cache, and update them. They also attach com port servers and
 * printers and read the type of a com port. reloaded removes the farm from the cache before
 * findPackshed, so the shed is read from storage. Serial senders are checked through the
 * MultiTimedComPortSender singleton, whose state the shed service also changes.
 */
package za.co.pelbeto.server;

import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.client.IGuiceContext;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.services.IPackingShedService;
import za.co.pelbeto.server.services.IServerService;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class PackingShedServiceTest extends WarehouseTest {
	static IPackingShedService<?> sheds() {
		return IGuiceContext.get(IPackingShedService.class);
	}

	static IServerService<?> servers() {
		return IGuiceContext.get(IServerService.class);
	}

	/** The shed as found after the farm is dropped from the cache and reloaded. */
	static PackingShed<?> reloaded(Farm<?> farm, UUID shedId) {
		return inTransaction((session, system, token) -> farms().removeCache(session, farm.getId(), system, token)
		                                                        .chain(() -> sheds().findPackshed(session, shedId, system, token)));
	}

	@Test
	void createdShedsAreFoundAndReloaded() {
		// Of the two sheds, the service reports Shed B as the system packing shed. The cast to
		// IUWESystem reads that id.
		Farm<?> farm = farmWithSheds("PackingShedServiceTest-create", "Shed A", "Shed B");
		PackingShed<?> a = farm.getPackingShed("Shed A");
		UUID b = farm.getPackingShed("Shed B").getId();
		assertEquals(b, ((IUWESystem) sheds()).getSystemPackingShedId());
		PackingShed<?> found = reloaded(farm, a.getId());
		// Shed A reads back with a 250.0 kg maximum pack and the system flag set, though this test
		// sets neither.
		assertEquals(List.of("Shed A", 250.0, true), List.of(found.getName(), found.getMaxPackKG(), found.isSystem()));
		PackingShed<?> fromDb = inTransaction((session, system, token) -> sheds().toPackshed(session, farm.getId(), "Shed A", farm, found, system, token));
		assertEquals(List.of("Shed A", 250.0, true), List.of(fromDb.getName(), fromDb.getMaxPackKG(), fromDb.isSystem()));
		// The shed's id also finds a resource item.
		assertNotNull(inTransaction((session, system, token) -> IGuiceContext.get(IResourceItemService.class).findByUUID(session, a.getId())));
		found.setMaxWasteKG(12);
		// Update, find and convert run in one transaction, and the max waste of 12 set on the
		// found copy must survive all three.
		PackingShed<?> updated = inTransaction((session, system, token) -> sheds().updatePackshed(session, farm.getId(), "Shed A", found, system, token)
		                                                                       .chain(shed -> sheds().findPackshed(session, a.getId(), system, token))
		                                                                       .chain(shed -> sheds().toPackshed(session, farm.getId(), "Shed A", farm, shed, system, token)));
		assertEquals(12.0, updated.getMaxWasteKG());
		// An unknown shed id yields null rather than an error.
		assertNull(inTransaction((session, system, token) -> sheds().findPackshed(session, UUID.randomUUID(), system, token)));
	}

	@Test
	void serversAreAddedAndMovedToANewPort() {
		Farm<?> farm = farmWithSheds("PackingShedServiceTest-servers", "Servers");
		PackingShed<?> shed = farm.getPackingShed("Servers");
		// Server 1 is added on port 71 and then again on 73, so it moves. The sender for 71 is
		// gone (removeSender returns null) and the one for 73 exists.
		for (Server server : List.of(server(1, 71, null), server(2, 200, null), server(1, 73, null)))
			inTransaction((session, system, token) -> sheds().addServer(session, farm.getId(), "Servers", shed, server, system, token));
		assertNull(MultiTimedComPortSender.getInstance().removeSender(71));
		assertNotNull(MultiTimedComPortSender.getInstance().removeSender(73));
		// addSender on a registered port returns the existing sender. Adding server 2 again on
		// port 200 must keep that same sender.
		var sender = MultiTimedComPortSender.getInstance().addSender(200);
		Server again = server(2, 200, null);
		inTransaction((session, system, token) -> sheds().addServer(session, farm.getId(), "Servers", shed, again, system, token));
		assertSame(sender, MultiTimedComPortSender.getInstance().addSender(200));
		PackingShed<?> found = reloaded(farm, shed.getId());
		// After the reload the shed holds two servers, on ports 73 and 200, so the move replaced
		// server 1's port rather than adding a third server.
		assertEquals(List.of(73, 200), found.getServers().stream().map(s -> s.getConnection().getComPort()).toList());
	}

	@Test
	void printersOfAShedAreStoredAndListedSorted() {
		Farm<?> farm = farmWithSheds("PackingShedServiceTest-printers", "Printers");
		PackingShed<?> shed = farm.getPackingShed("Printers");
		// Printers added as B then A come back sorted as A, B after the farm cache is dropped.
		Set<String> printers = inTransaction((session, system, token) -> sheds().addPrinter(session, farm.getId(), "Printers", shed, "Zebra B", system, token)
		                                                                     .chain(s -> sheds().addPrinter(session, farm.getId(), "Printers", shed, "Zebra A", system, token))
		                                                                     .chain(s -> farms().removeCache(session, farm.getId(), system, token))
		                                                                     .chain(() -> sheds().getAllPrinters(session, farm.getId(), "Printers", system, token)));
		assertEquals(List.of("Zebra A", "Zebra B"), List.copyOf(printers));
	}

	@Test
	void comPortTypeIsReadFromTheSerialPortItem() {
		// Port 75 is registered with type Scanner, 76 with none and 77 with a name that
		// ComPortType does not have. Reading them gives Scanner, null and an
		// IllegalArgumentException in turn.
		server(1, 75, "Scanner");
		server(1, 76, null);
		server(1, 77, "Toaster");
		assertEquals(ComPortType.Scanner, inTransaction((session, system, token) -> servers().getTypeForComPort(session, null, 75, system, token)));
		assertNull(inTransaction((session, system, token) -> servers().getTypeForComPort(session, null, 76, system, token)));
		assertThrows(IllegalArgumentException.class, () -> inTransaction((session, system, token) -> servers().getTypeForComPort(session, null, 77, system, token)));
	}
}
