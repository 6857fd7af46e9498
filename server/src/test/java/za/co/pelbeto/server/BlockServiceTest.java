/*
 * Round-trip tests for the block service. Blocks are created, found by number, updated and listed
 * on a farm, and a hand-built party that lacks one stored value must not become a block. Each call
 * runs inside inTransaction, and blocks are compared through values() so every stored field is
 * checked.
 */
package za.co.pelbeto.server;

import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.pairing.Pair;
import io.smallrye.mutiny.Uni;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.Block;
import za.co.pelbeto.server.dbfields.BlockClassifications;
import za.co.pelbeto.server.services.IBlockService;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class BlockServiceTest extends WarehouseTest {
	static IBlockService<?> blocks() {
		return IGuiceContext.get(IBlockService.class);
	}

	/**
	 * Builds a block whose number, plant year and variety vary per call while the other seven
	 * values are fixed, so two blocks differ only in those three.
	 */
	static Block block(String number, int year, String variety) {
		Block block = new Block();
		block.setBlockNumber(number);
		block.setPlantYear(year);
		block.setVariety(variety);
		block.setRootStock("M9");
		block.setBetweenRow(3.5);
		block.setInRow(1.25);
		block.setTotalStocks(800);
		block.setArea(2.5);
		block.setWateringSystem("Drip");
		block.setShade("Net");
		return block;
	}

	static Block create(Farm<?> farm, Block block) {
		return inTransaction((session, system, token) -> blocks().createBlock(session, farm.getName(), farm, block.getBlockNumber(), block, system, token));
	}

	static Block find(Farm<?> farm, String number) {
		return inTransaction((session, system, token) -> blocks().findBlock(session, farm.getName(), farm, number, system, token));
	}

	/** The ten values of a block, as they are stored. */
	static List<Object> values(Block block) {
		// Compares blocks value by value, since the test below shows Block equality does not cover
		// fields such as variety and area.
		return List.of(block.getBlockNumber(), block.getPlantYear(), block.getVariety(), block.getRootStock(), block.getBetweenRow(), block.getInRow(),
		               block.getTotalStocks(), block.getArea(), block.getWateringSystem(), block.getShade());
	}

	@Test
	void createFindUpdateList() {
		Farm<?> farm = farm("BlockServiceTest orchard");
		Block first = create(farm, block("A1", 2019, "Gala"));
		Block second = create(farm, block("A2", 2020, "Fuji"));
		Block found = find(farm, "A1");
		assertEquals(first.getId(), found.getId());
		assertEquals(values(first), values(found));

		found.setVariety("Pink Lady");
		found.setArea(3.75);
		inTransaction((session, system, token) -> blocks().updateBlock(session, farm.getName(), farm, "A1", found, system, token));
		assertEquals(values(found), values(find(farm, "A1")));

		Set<Block> all = inTransaction((session, system, token) -> blocks().getAllBlocks(session, farm, system, token));
		// The set holds the updated A1 yet equals Set.of(first, second), where first still has
		// Gala and 2.5, so equality ignores the changed values.
		assertEquals(Set.of(first, second), all);
		for (Block block : all)
			assertEquals(values(block.equals(first) ? found : second), values(block));
	}

	@Test
	void anUnknownNumberOrAMissingValueFindsNoBlock() {
		Farm<?> farm = farm("BlockServiceTest gaps");
		assertNull(find(farm, "nowhere"));
		IInvolvedPartyService<?> parties = IGuiceContext.get(IInvolvedPartyService.class);
		Block withoutShade = inTransaction((session, system, token) -> parties.create(session, system, UUID.randomUUID(), Pair.of("Block", "G1"), false, token).chain(party -> {
			Uni<Void> writes = Uni.createFrom().voidItem();
			// copyOfRange(values(), 1, 10) takes the constants at positions 1 to 9 and writes "1"
			// for each. Each write is chained after the previous one, so they run in order once
			// inTransaction subscribes.
			for (BlockClassifications value : Arrays.copyOfRange(BlockClassifications.values(), 1, 10))
				writes = writes.chain(() -> party.addOrReuseClassification(session, value, "1", system, token));
			return writes.chain(() -> blocks().toBlock(session, farm, party, system, token));
		}));
		// With a value absent, toBlock gives null rather than a partly filled block.
		assertNull(withoutShade);
	}
}
