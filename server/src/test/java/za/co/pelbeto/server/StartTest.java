package za.co.pelbeto.server;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StartTest extends WarehouseTest {
	@Test
	void theGraderSystemIsRegistered() {
		assertEquals("GraderSystem", inTransaction((session, system, token) -> io.smallrye.mutiny.Uni.createFrom().item(system.getName())));
	}
}
