/*
 * Declares reactive operations for blocks that belong to a farm, each returning a Uni. A Hibernate
 * Reactive session is not meant for concurrent use, so callers chain these Unis instead of running
 * several at once on the same session.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.Set;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.Block;

/**
 * Block operations are keyed by a farm name, a farm and a block number. All of them run in the
 * caller's Mutiny session and take optional trailing uuids.
 */
public interface IBlockService<J extends IBlockService<J>> {
	
	Uni<Block> createBlock(Mutiny.Session session,
	                       String farmName,
	                       Farm<?> farm,
	                       String blockNumber,
	                       Block block,
	                       ISystems<?, ?> system,
	                       UUID... identityToken
	);
	
	/**
	 * Same parameters as createBlock; only the method name separates the two calls.
	 */
	Uni<Block> updateBlock(Mutiny.Session session,
	                       String farmName,
	                       Farm<?> farm,
	                       String blockNumber,
	                       Block block,
	                       ISystems<?, ?> system,
	                       UUID... identityToken
	);
	
	/**
	 * Find takes no Block value, only the identifying farm name, farm and block number.
	 */
	Uni<Block> findBlock(Mutiny.Session session,
	                     String farmName,
	                     Farm<?> farm,
	                     String blockNumber,
	                     ISystems<?, ?> system,
	                     UUID... identityToken
	);
	
	/**
	 * This overload works from the farm name and block number plus the Block passed as
	 * blockWithInvolvedParty. The overload below starts from an IInvolvedParty that has already
	 * been loaded.
	 */
	Uni<Block> toBlock(Mutiny.Session session,
	                   String farmName,
	                   Farm<?> farm,
	                   String blockNumber,
	                   Block blockWithInvolvedParty,
	                   ISystems<?, ?> system,
	                   UUID... identityToken
	);
	
	Uni<Block> toBlock(Mutiny.Session session,
	                   Farm<?> farm,
	                   IInvolvedParty<?, ?> existingParty,
	                   ISystems<?, ?> system,
	                   UUID... identityToken
	);
	
	/**
	 * Returns a Set, so equal blocks appear once; it needs only the farm, with no farm name or
	 * block number.
	 */
	Uni<Set<Block>> getAllBlocks(Mutiny.Session session,
	                             Farm<?> farm,
	                             ISystems<?, ?> system,
	                             UUID... identityToken
	);
	
	/**
	 * Cache removal takes the Block itself rather than a block number.
	 */
	Uni<Void> removeCache(Mutiny.Session session,
	                      String farmName,
	                      Farm<?> farm,
	                      Block block,
	                      ISystems<?, ?> system,
	                      UUID... identityToken
	);
	
	/**
	 * Unlike removeCache, this returns the Block, so callers can continue the chain with it.
	 */
	Uni<Block> updateCache(Mutiny.Session session,
	                       String farmName,
	                       Farm<?> farm,
	                       Block block,
	                       ISystems<?, ?> system,
	                       UUID... identityToken
	);
}
