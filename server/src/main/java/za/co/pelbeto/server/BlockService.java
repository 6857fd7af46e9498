/*
 * Stores orchard blocks as involved parties in the activity-master store and reads them back into
 * Block objects attached to a farm. createBlock and updateBlock write a block's values as name
 * types and classifications, then link its party under the farm's party as a child tagged with the
 * block number. findBlock and getAllBlocks walk those child links from the farm, and hand each
 * party to toBlock, which rebuilds a Block from one native SQL row. Every method runs on the
 * caller's Hibernate Reactive session and returns a lazy Uni, so nothing runs until subscription,
 * and the shared farm object is changed as blocks are created, updated or found.
 */
package za.co.pelbeto.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedPartyQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.classifications.types.NameTypes;
import com.guicedee.guicedinjection.pairing.Pair;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny.Session;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.Block;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.BlockClassifications;
import za.co.pelbeto.server.dbfields.GraderIdentificationTypes;
import za.co.pelbeto.server.services.IBlockService;
import za.co.pelbeto.server.services.IFarmService;

/**
 * Service implementation for managing Block entities.
 * This class provides concrete implementations for all block operations
 * defined in the base IBlockService interface.
 */
@Log4j2
@Singleton
public class BlockService
        implements IBlockService<BlockService>, IUWESystem {

    /**
     * Used by createBlock to make the block's party, keyed by the block id and a Block
     * identification pair.
     */
    @Inject
    private IInvolvedPartyService<?> involvedPartyService;

    @Inject
    private IFarmService<?> farmService;

    /**
     * Resolves the BlockClassifications classification whose name findBlock passes as the
     * relationship type when searching a farm's children.
     */
    @Inject
    private IClassificationService<?> classificationService;

    /**
     * Steps run strictly in order: create the party, write four name types, write ten
     * classifications, link the party under the farm, and only then add the block to the in-memory
     * farm. Chaining rather than combining keeps each store call on the single session one after
     * another. A failure at any step is logged by the onFailure hook and still reaches the caller,
     * because invoke only observes it.
     */
    @Override
    public Uni<Block> createBlock(Session session,
                                  String farmName,
                                  Farm<?> farm,
                                  String blockNumber,
                                  Block block,
                                  ISystems<?, ?> system,
                                  UUID... identityToken) {
        // The session's hash code goes into the log so lines from different sessions can be told
        // apart.
        log.debug("📋 Creating block: {} for farm: {} with session: {}",
                blockNumber, farmName, session.hashCode());

        block.setFarm(farm);
        // An id already on the block is kept, so the party is created under that same id; only a
        // null id gets a fresh random UUID before the party exists.
        if (block.getId() == null) {
            block.setId(UUID.randomUUID());
        }

        // The identification value is read from the block, not from the blockNumber argument,
        // which here only feeds log messages; with argument "7" and block number "B7", "B7" is
        // stored.
        Pair<String, String> blockCode = Pair.of(GraderIdentificationTypes.Block.toString(), block.getBlockNumber());

        // The party is created under the block's id, so toBlock and getBlockData later find the
        // same record by that id.
        return involvedPartyService.create(session, system, block.getId(), blockCode, false, identityToken)
                .chain(blockIp -> {
                    // Names are plant year as first name, an empty surname, and the block number
                    // as preferred and common name. Numbers become text by string concatenation,
                    // and getBlockData parses them back: plant year 2019 is stored as "2019", a
                    // between-row of 4.0 as "4.0". Changing a number's text form here must stay
                    // parseable by Integer.valueOf or Double.valueOf there.
                    return blockIp.addInvolvedPartyNameType(session, NameTypes.FirstNameType,
                                    block.getPlantYear() + "", system, identityToken)
                            .chain(() -> blockIp.addInvolvedPartyNameType(session, NameTypes.SurnameType,
                                    "", system, identityToken))
                            .chain(() -> blockIp.addInvolvedPartyNameType(session, NameTypes.PreferredNameType,
                                    block.getBlockNumber(), system, identityToken))
                            .chain(() -> blockIp.addInvolvedPartyNameType(session, NameTypes.CommonNameType,
                                    block.getBlockNumber(), system, identityToken))
                            .chain(() -> blockIp.addOrReuseClassification(session,
                                    BlockClassifications.BlockNumber,
                                    block.getBlockNumber(), system, identityToken))
                            .chain(() -> blockIp.addOrReuseClassification(session,
                                    BlockClassifications.BlockYear,
                                    block.getPlantYear() + "", system, identityToken))
                            .chain(() -> blockIp.addOrReuseClassification(session,
                                    BlockClassifications.BlockVariety,
                                    block.getVariety(), system, identityToken))
                            .chain(() -> blockIp.addOrReuseClassification(session,
                                    BlockClassifications.BlockRootStock,
                                    block.getRootStock(), system, identityToken))
                            .chain(() -> blockIp.addOrReuseClassification(session,
                                    BlockClassifications.BlockBetweenRow,
                                    block.getBetweenRow() + "", system, identityToken))
                            .chain(() -> blockIp.addOrReuseClassification(session,
                                    BlockClassifications.BlockInRow,
                                    block.getInRow() + "", system, identityToken))
                            .chain(() -> blockIp.addOrReuseClassification(session,
                                    BlockClassifications.BlockTotalStock,
                                    block.getTotalStocks() + "", system, identityToken))
                            .chain(() -> blockIp.addOrReuseClassification(session,
                                    BlockClassifications.BlockArea,
                                    block.getArea() + "", system, identityToken))
                            .chain(() -> blockIp.addOrReuseClassification(session,
                                    BlockClassifications.BlockWateringSystem,
                                    block.getWateringSystem(), system, identityToken))
                            .chain(() -> blockIp.addOrReuseClassification(session,
                                    BlockClassifications.BlockShade,
                                    block.getShade(), system, identityToken))
                            .chain(() -> farm.getInvolvedParty(session)
                                    .chain(farmIp -> farmIp.addChild(session,
                                            blockIp,
                                            BlockClassifications.BlockClassifications.toString(),
                                            block.getBlockNumber(),
                                            system,
                                            identityToken)))
                            .map(ignored -> {
                                // The farm gains the block only after the link to the farm's party
                                // succeeds, so a failed create leaves the in-memory farm
                                // unchanged.
                                farm.addBlock(block);
                                log.info("✅ Created block: {} with ID: {}",
                                        block.getBlockNumber(), block.getId());
                                return block;
                            });
                })
                .onFailure()
                .invoke(error -> log.error("❌ Error creating block: {} for farm: {}",
                        blockNumber, farmName, error));
    }

    /**
     * Re-links an existing block to its farm and rewrites its names and classifications, using
     * addOrUpdateClassification where createBlock uses addOrReuseClassification. The block's id is
     * left as it is and its party comes from the block itself, not from the party service. The
     * item is the same block object the caller passed in.
     */
    @Override
    public Uni<Block> updateBlock(Session session,
                                  String farmName,
                                  Farm<?> farm,
                                  String blockNumber,
                                  Block block,
                                  ISystems<?, ?> system,
                                  UUID... identityToken) {
        log.debug("📋 Updating block: {} for farm: {} with session: {}",
                blockNumber, farmName, session.hashCode());

        block.setFarm(farm);
        // The farm gets the block before any store call, so the in-memory farm holds the new
        // values even if a later write fails.
        farm.addBlock(block);

        // Both the block party and the farm party are fetched before any write, since the child
        // link needs both.
        return block.getInvolvedParty(session)
                .chain(blockIp -> {
                    return farm.getInvolvedParty(session)
                            .chain(farmIp -> {
                                // The child link is written again on every update, tagged with the
                                // block's current number; that tag is the value findBlock matches
                                // its blockNumber against.
                                return farmIp.addChild(session,
                                                blockIp,
                                                BlockClassifications.BlockClassifications.toString(),
                                                block.getBlockNumber(),
                                                system,
                                                identityToken)
                                        .chain(() -> blockIp.addInvolvedPartyNameType(session, NameTypes.FirstNameType,
                                                block.getPlantYear() + "", system, identityToken))
                                        .chain(() -> blockIp.addInvolvedPartyNameType(session, NameTypes.SurnameType,
                                                "", system, identityToken))
                                        .chain(() -> blockIp.addInvolvedPartyNameType(session, NameTypes.PreferredNameType,
                                                block.getBlockNumber(), system, identityToken))
                                        .chain(() -> blockIp.addInvolvedPartyNameType(session, NameTypes.CommonNameType,
                                                block.getBlockNumber(), system, identityToken))
                                        .chain(() -> blockIp.addOrUpdateClassification(session,
                                                BlockClassifications.BlockNumber,
                                                block.getBlockNumber(), system, identityToken))
                                        .chain(() -> blockIp.addOrUpdateClassification(session,
                                                BlockClassifications.BlockYear,
                                                block.getPlantYear() + "", system, identityToken))
                                        .chain(() -> blockIp.addOrUpdateClassification(session,
                                                BlockClassifications.BlockVariety,
                                                block.getVariety(), system, identityToken))
                                        .chain(() -> blockIp.addOrUpdateClassification(session,
                                                BlockClassifications.BlockRootStock,
                                                block.getRootStock(), system, identityToken))
                                        .chain(() -> blockIp.addOrUpdateClassification(session,
                                                BlockClassifications.BlockBetweenRow,
                                                block.getBetweenRow() + "", system, identityToken))
                                        .chain(() -> blockIp.addOrUpdateClassification(session,
                                                BlockClassifications.BlockInRow,
                                                block.getInRow() + "", system, identityToken))
                                        .chain(() -> blockIp.addOrUpdateClassification(session,
                                                BlockClassifications.BlockTotalStock,
                                                block.getTotalStocks() + "", system, identityToken))
                                        .chain(() -> blockIp.addOrUpdateClassification(session,
                                                BlockClassifications.BlockArea,
                                                block.getArea() + "", system, identityToken))
                                        .chain(() -> blockIp.addOrUpdateClassification(session,
                                                BlockClassifications.BlockWateringSystem,
                                                block.getWateringSystem(), system, identityToken))
                                        .chain(() -> blockIp.addOrUpdateClassification(session,
                                                BlockClassifications.BlockShade,
                                                block.getShade(), system, identityToken))
                                        .map(b -> {
                                            log.info("✅ Updated block: {} with ID: {}",
                                                    block.getBlockNumber(), block.getId());
                                            return block;
                                        });
                            });
                })
                .onFailure()
                .invoke(error -> log.error("❌ Error updating block: {} for farm: {}",
                        blockNumber, farmName, error));
    }

    /**
     * Finds one block under a farm by number: resolve the BlockClassifications classification, ask
     * the farm's party for children linked under that name with value blockNumber, and rebuild a
     * Block from the first match. The item is null, not a failure, when no child matches or when
     * getBlockData finds no complete row, so callers must check for null.
     */
    @Override
    public Uni<Block> findBlock(Session session,
                                String farmName,
                                Farm<?> farm,
                                String blockNumber,
                                ISystems<?, ?> system,
                                UUID... identityToken) {
        log.debug("📋 Finding block: {} for farm: {} with session: {}",
                blockNumber, farmName, session.hashCode());

        // The classification lookup comes first because its name is the relationship type handed
        // to findChildren.
        return classificationService.find(session,
                        BlockClassifications.BlockClassifications,
                        system, identityToken)
                .chain(classification -> {
                    return farm.getInvolvedParty(session)
                            .chain(involvedParty -> {
                                return involvedParty.findChildren(session, classification.getName(), blockNumber,
                                        system, identityToken);
                            });
                })
                .chain(children -> {
                    // Not found is a normal outcome: a null item, which processBlocksSequentially
                    // skips.
                    if (children.isEmpty()) {
                        log.info("⚠️ Block not found: {} for farm: {}",
                                blockNumber, farmName);
                        return Uni.createFrom().nullItem();
                    }

                    // Get the involved party from the first child
                    IRelationshipValue<? extends IInvolvedParty<?, ? extends IInvolvedPartyQueryBuilder<?, ?>>, ? extends IInvolvedParty<?, ? extends IInvolvedPartyQueryBuilder<?, ?>>, ?> child = children.get(0);
                    // The farm is the primary side of the link and the block the secondary,
                    // matching the addChild calls on the farm's party; when several children share
                    // the number only the first is used.
                    IInvolvedParty<?, ?> blockIp = child.getSecondary();

                    // Create a new block instance with the involved party
                    Block block = new Block();
                    // This temporary block only carries the party; toBlock builds and returns a
                    // separate Block from it.
                    block.setInvolvedParty(blockIp);

                    // Convert the involved party to a block
                    return toBlock(session, farmName, farm, blockNumber, block, system, identityToken);
                })
                .onItem()
                .invoke(foundBlock -> {
                    // foundBlock is null both for no match and for a party without a full
                    // classification row, so only real hits are logged.
                    if (foundBlock != null) {
                        log.info("✅ Found block: {} with ID: {}",
                                blockNumber, foundBlock.getId());
                    }
                })
                .onFailure()
                .invoke(error -> log.error("❌ Error finding block: {} for farm: {}",
                        blockNumber, farmName, error));
    }

    /**
     * Takes a Block that holds only a party, fetches the party through it and delegates to the
     * party-based toBlock; farmName and blockNumber serve only the log messages. The item is null
     * when getBlockData finds no complete row.
     */
    @Override
    public Uni<Block> toBlock(Session session,
                              String farmName,
                              Farm<?> farm,
                              String blockNumber,
                              Block blockWithInvolvedParty,
                              ISystems<?, ?> system,
                              UUID... identityToken) {
        log.debug("📋 Converting to block: {} for farm: {} with session: {}",
                blockNumber, farmName, session.hashCode());

        return blockWithInvolvedParty.getInvolvedParty(session)
                .chain(involvedParty -> {
                    // Use the existing toBlock method to convert the involved party to a block
                    return toBlock(session, farm, involvedParty, system, identityToken);
                })
                .onItem()
                .invoke(convertedBlock -> {
                    if (convertedBlock != null) {
                        log.debug("✅ Converted to block: {} with ID: {}",
                                blockNumber, convertedBlock.getId());
                    } else {
                        log.debug("⚠️ Failed to convert to block: {} for farm: {}",
                                blockNumber, farmName);
                    }
                })
                .onFailure()
                .invoke(error -> log.error("❌ Error converting to block: {} for farm: {}",
                        blockNumber, farmName, error));
    }

    /**
     * Builds a fresh Block from a stored party: id and last-modified time come from the party, the
     * farm is set only when one is given, and getBlockData fills every data field.
     */
    @Override
    public Uni<Block> toBlock(Session session, Farm<?> farm, IInvolvedParty<?, ?> ipBlock, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Converting involved party to block for farm: {} with session: {}",
                farm != null ? farm.getName() : "unknown", session.hashCode());

        Block block = new Block();
        // The party id passes through its string form into UUID.fromString, so it must print as a
        // UUID; any other form throws IllegalArgumentException from this call directly, and Mutiny
        // turns that into a failure only when the call sits inside another chain, as in findBlock.
        block.setId(UUID.fromString(ipBlock.getId().toString()));
        block.setInvolvedParty(ipBlock);
        block.setLastModified(ipBlock.getEffectiveFromDate().toLocalDateTime());

        // Associate with farm if provided
        if (farm != null) {
            block.setFarm(farm);
        }

        return getBlockData(session, ipBlock, block, system, identityToken);
    }

    /**
     * Reads all ten block fields in one native query and copies them onto the given block. The
     * query self-joins the party's classification links ten times, each copy pinned to one
     * classification description by a named parameter, so a row exists only when the party has all
     * ten; a block missing even one, for example shade, yields no row and a null item. If the
     * party has several links with the same description, the joins multiply rows and row 0 is
     * used, with no ORDER BY to decide which.
     */
    private Uni<Block> getBlockData(Session session,
                                    IInvolvedParty<?, ?> ipBlock,
                                    Block block,
                                    ISystems<?, ?> system,
                                                                   UUID... identityToken) {
        // Use a single native query to fetch all block classifications
        // The query uses involvedpartyid to identify the block and classificationdesc to select each classification value
        String sql = "SELECT c1.classificationvalue as blockNumber, " +
                "c2.classificationvalue as blockYear, " +
                "c3.classificationvalue as blockVariety, " +
                "c4.classificationvalue as blockRootStock, " +
                "c5.classificationvalue as blockBetweenRow, " +
                "c6.classificationvalue as blockInRow, " +
                "c7.classificationvalue as blockTotalStock, " +
                "c8.classificationvalue as blockArea, " +
                "c9.classificationvalue as blockWateringSystem, " +
                "c10.classificationvalue as blockShade " +
                "FROM classification.classificationxinvolvedparty cxip1 " +
                "JOIN classification.classification c1 ON cxip1.classificationid = c1.classificationid " +
                "JOIN classification.classificationxinvolvedparty cxip2 ON cxip1.involvedpartyid = cxip2.involvedpartyid " +
                "JOIN classification.classification c2 ON cxip2.classificationid = c2.classificationid " +
                "JOIN classification.classificationxinvolvedparty cxip3 ON cxip1.involvedpartyid = cxip3.involvedpartyid " +
                "JOIN classification.classification c3 ON cxip3.classificationid = c3.classificationid " +
                "JOIN classification.classificationxinvolvedparty cxip4 ON cxip1.involvedpartyid = cxip4.involvedpartyid " +
                "JOIN classification.classification c4 ON cxip4.classificationid = c4.classificationid " +
                "JOIN classification.classificationxinvolvedparty cxip5 ON cxip1.involvedpartyid = cxip5.involvedpartyid " +
                "JOIN classification.classification c5 ON cxip5.classificationid = c5.classificationid " +
                "JOIN classification.classificationxinvolvedparty cxip6 ON cxip1.involvedpartyid = cxip6.involvedpartyid " +
                "JOIN classification.classification c6 ON cxip6.classificationid = c6.classificationid " +
                "JOIN classification.classificationxinvolvedparty cxip7 ON cxip1.involvedpartyid = cxip7.involvedpartyid " +
                "JOIN classification.classification c7 ON cxip7.classificationid = c7.classificationid " +
                "JOIN classification.classificationxinvolvedparty cxip8 ON cxip1.involvedpartyid = cxip8.involvedpartyid " +
                "JOIN classification.classification c8 ON cxip8.classificationid = c8.classificationid " +
                "JOIN classification.classificationxinvolvedparty cxip9 ON cxip1.involvedpartyid = cxip9.involvedpartyid " +
                "JOIN classification.classification c9 ON cxip9.classificationid = c9.classificationid " +
                "JOIN classification.classificationxinvolvedparty cxip10 ON cxip1.involvedpartyid = cxip10.involvedpartyid " +
                "JOIN classification.classification c10 ON cxip10.classificationid = c10.classificationid " +
                "WHERE cxip1.involvedpartyid = :blockId " +
                "AND c1.classificationdesc = :blockNumberDesc " +
                "AND c2.classificationdesc = :blockYearDesc " +
                "AND c3.classificationdesc = :blockVarietyDesc " +
                "AND c4.classificationdesc = :blockRootStockDesc " +
                "AND c5.classificationdesc = :blockBetweenRowDesc " +
                "AND c6.classificationdesc = :blockInRowDesc " +
                "AND c7.classificationdesc = :blockTotalStockDesc " +
                "AND c8.classificationdesc = :blockAreaDesc " +
                "AND c9.classificationdesc = :blockWateringSystemDesc " +
                "AND c10.classificationdesc = :blockShadeDesc";

        // Each description parameter is the toString of the same BlockClassifications constant the
        // write methods use, and blockId is the party's own id, matching cxip1.involvedpartyid.
        return session.<Object[]>createNativeQuery(sql)
                .setParameter("blockId", ipBlock.getId())
                .setParameter("blockNumberDesc", BlockClassifications.BlockNumber.toString())
                .setParameter("blockYearDesc", BlockClassifications.BlockYear.toString())
                .setParameter("blockVarietyDesc", BlockClassifications.BlockVariety.toString())
                .setParameter("blockRootStockDesc", BlockClassifications.BlockRootStock.toString())
                .setParameter("blockBetweenRowDesc", BlockClassifications.BlockBetweenRow.toString())
                .setParameter("blockInRowDesc", BlockClassifications.BlockInRow.toString())
                .setParameter("blockTotalStockDesc", BlockClassifications.BlockTotalStock.toString())
                .setParameter("blockAreaDesc", BlockClassifications.BlockArea.toString())
                .setParameter("blockWateringSystemDesc", BlockClassifications.BlockWateringSystem.toString())
                .setParameter("blockShadeDesc", BlockClassifications.BlockShade.toString())
                .getResultList()
                .map(results -> {
                    // An empty result becomes null rather than a failure, which findBlock and
                    // getAllBlocks treat as not found.
                    if (results.isEmpty()) {
                        log.warn("⚠️ No classifications found for block");
                        return null;
                    }

                    Object[] row = results.get(0);

                    // Extract classification values from the result
                    block.setBlockNumber(row[0].toString());
                    // Numbers are parsed back from text: "2019" gives plant year 2019 and "4.0" a
                    // between-row of 4.0. A value that does not parse, or a null column reaching
                    // toString, throws inside map; Mutiny turns that into a failure, logged below,
                    // and the block may already hold the fields set before it.
                    block.setPlantYear(Integer.valueOf(row[1].toString()));
                    block.setVariety(row[2].toString());
                    block.setRootStock(row[3].toString());
                    block.setBetweenRow(Double.valueOf(row[4].toString()));
                    block.setInRow(Double.valueOf(row[5].toString()));
                    block.setTotalStocks(Integer.valueOf(row[6].toString()));
                    block.setArea(Double.valueOf(row[7].toString()));
                    block.setWateringSystem(row[8].toString());
                    block.setShade(row[9].toString());

                    log.debug("✅ Converted involved party to block: {} with ID: {}",
                            block.getBlockNumber(), block.getId());
                    return block;
                })
                .onFailure()
                .invoke(error -> log.error("❌ Error converting involved party to block for farm: {}",
                        block.getFarm() != null ? block.getFarm().getName() : "unknown", error));
    }

    /**
     * Loads every block linked under the farm: find the farm party's children under the
     * BlockClassifications relationship with a null value, then run findBlock once per child value
     * and collect the results one by one. Each findBlock repeats the classification and child
     * lookups, so a farm with n blocks costs n + 1 child searches. Unless it fails, the item is a
     * set, never null; a farm without children gives an empty set.
     */
    @Override
    public Uni<Set<Block>> getAllBlocks(Session session,
                                        Farm<?> farm,
                                        ISystems<?, ?> system,
                                        UUID... identityToken) {
        log.debug("📋 Getting all blocks for farm: {} with session: {}",
                farm.getName(), session.hashCode());

        return farm.getInvolvedParty(session)
                .chain(involvedParty -> {
                    return involvedParty.findChildren(session,
                            BlockClassifications.BlockClassifications.toString(),
                            null,
                            system,
                            identityToken);
                })
                .chain(children -> {
                    // No children short-circuits to an empty mutable set without calling
                    // processBlocksSequentially.
                    if (children.isEmpty()) {
                        log.info("✅ No blocks found for farm: {}", farm.getName());
                        return Uni.createFrom().item(new java.util.HashSet<Block>());
                    }

                    // Look up each child block and collect them one at a time
                    List<Uni<Block>> blockUnis = new ArrayList<>();
                    // Building the Unis here does not run them; each findBlock starts only when
                    // processBlocksSequentially subscribes to it.
                    for (IRelationshipValue<? extends IInvolvedParty<?, ? extends IInvolvedPartyQueryBuilder<?, ?>>, ? extends IInvolvedParty<?, ? extends IInvolvedPartyQueryBuilder<?, ?>>, ?> child : children) {
                        // The relationship value is the number the block was linked with by
                        // createBlock or updateBlock, so it feeds straight back into findBlock.
                        String blockNumber = child.getValue();
                        blockUnis.add(findBlock(session, farm.getName(), farm, blockNumber, system, identityToken));
                    }
                    return processBlocksSequentially(session, farm, blockUnis);
                })
                .onItem()
                .invoke(result -> log.info("✅ Retrieved {} blocks for farm: {}",
                        result.size(), farm.getName()))
                .onFailure()
                .invoke(error -> log.error("❌ Error getting all blocks for farm: {}",
                        farm.getName(), error));
    }

    /**
     * Process a list of Uni<Block> sequentially, one at a time.
     * This is useful when a list of unis has been passed in to be returned in a list form from the database,
     * but must be returned sequentially.
     *
     * @param session  The database session
     * @param farm     The farm to add blocks to
     * @param blockUnis The list of unis to process
     * @return A Uni containing the set of processed blocks
     */
    private Uni<Set<Block>> processBlocksSequentially(Session session,
                                                      Farm<?> farm,
                                                      List<Uni<Block>> blockUnis) {
        // Without this check blockUnis.get(0) below would throw on an empty list.
        if (blockUnis.isEmpty()) {
            return Uni.createFrom().item(new java.util.HashSet<>());
        }

        // One set is shared by every step's lambda and changed in place; each step returns that
        // same set, so the last item holds every non-null block found.
        Set<Block> result = new java.util.HashSet<>();
        
        // Start with the first Uni
        Uni<Set<Block>> chain = blockUnis.get(0)
            .map(block -> {
                // Null items, from blocks not found or lacking a full classification row, are
                // skipped and neither added to the farm nor to the set.
                if (block != null) {
                    farm.addBlock(block);
                    result.add(block);
                }
                return result;
            });

        // Chain the remaining Unis sequentially
        for (int i = 1; i < blockUnis.size(); i++) {
            // Each Uni is chained after the previous one finishes, so lookups run one at a time on
            // the shared session, which Hibernate Reactive does not allow to run operations in
            // parallel; three Unis run u0, then u1, then u2. A failure in any step skips the rest
            // and fails the whole result. The loop index is copied into a final local so the
            // lambda can capture it.
            final int index = i;
            chain = chain.chain(ignored -> 
                blockUnis.get(index)
                    .map(block -> {
                        if (block != null) {
                            farm.addBlock(block);
                            result.add(block);
                        }
                        return result;
                    })
            );
        }

        return chain;
    }

    /**
     * Completes with a void item and writes a log line when subscribed; the farm, block and
     * session are not touched in this body.
     */
    @Override
    public Uni<Void> removeCache(Session session,
                                 String farmName,
                                 Farm<?> farm,
                                 Block block,
                                 ISystems<?, ?> system,
                                 UUID... identityToken) {
        log.debug("📋 Removing block: {} from cache for farm: {} with session: {}",
                block.getBlockNumber(), farmName, session.hashCode());

        return Uni.createFrom().voidItem()
                .invoke(() -> {
                    log.info("✅ Removed block: {} with ID: {} from cache for farm: {}",
                            block.getBlockNumber(), block.getId(), farmName);
                })
                .onFailure()
                .invoke(error -> log.error("❌ Error removing block: {} from cache for farm: {}",
                        block.getBlockNumber(), farmName, error));
    }

    /**
     * Returns the same block that was passed in, produced by a supplier so the log line appears
     * only on subscription; nothing is written to the session.
     */
    @Override
    public Uni<Block> updateCache(Session session,
                                  String farmName,
                                  Farm<?> farm,
                                  Block block,
                                  ISystems<?, ?> system,
                                  UUID... identityToken) {
        log.debug("📋 Updating cache with block: {} for farm: {} with session: {}",
                block.getBlockNumber(), farmName, session.hashCode());

        return Uni.createFrom().item(() -> {
                    log.info("✅ Updated cache with block: {} with ID: {}",
                            block.getBlockNumber(), block.getId());
                    return block;
                })
                .onFailure()
                .invoke(error -> log.error("❌ Error updating cache with block: {} for farm: {}",
                        block.getBlockNumber(), farmName, error));
    }

}
