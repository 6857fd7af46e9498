/*
 * Stores a farm's pack instruction (weights, limits, box and pallet counts, bonus, checksum and
 * file number) as a rules entity with one classification per value, linked to the farm's involved
 * party, and rebuilds it from those classifications. Creation fills in defaults on the caller's
 * object, creates the rules entity, writes each classification one after another, links it to the
 * farm and then adds it to the farm's map. An update rewrites the same classifications on the
 * rules entity the instruction already holds, then passes through updateCache. Reading pivots the
 * classifications into one row and parses it by position, so writes and reads must use the same
 * fixed list of classifications. Barcode numbering keeps per-day and overall counts in memory on
 * the instruction.
 */
package za.co.pelbeto.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.time.LocalDate;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.barcodes.BarcodeBatchSummary;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.server.dbfields.PackRulesTypes;
import za.co.pelbeto.server.dbfields.PackingInstructionsClassifications;
import za.co.pelbeto.server.services.IPackInstructionService;

/**
 * One shared instance under Guice; the class keeps no per-call state of its own, and all mutable
 * state lives on the PackInstruction and Farm objects passed in.
 */
@Singleton
@Log4j2
public class PackInstructionService implements IPackInstructionService<PackInstructionService> {

    @Inject
    private io.vertx.core.Vertx vertx;

    /**
     * Used only when creating, to make the new rules entity; updates reach the entity through
     * packInstruction.getDb and reads go through rules.builder instead.
     */
    @Inject
    private IRulesService<?> rulesService;

    /**
     * Normalises the caller's PackInstruction in place before anything is written, so those
     * default changes remain even if the reactive chain later fails; session and packInstruction
     * must be non-null.
     */
    @Override
    public Uni<PackInstruction> createPackInstruction(Mutiny.Session session,
                                                      String farmName,
                                                      Farm<?> farm,
                                                      String packInstructionName,
                                                      PackInstruction packInstruction,
                                                      ISystems<?, ?> system,
                                                      UUID... identityToken) {
        // session.hashCode() dereferences session, so a null session throws here, directly, before
        // any Uni is built, rather than as a failed Uni.
        log.debug("📋 Creating pack instruction: {} for farm: {} with session: {}", packInstructionName, farmName, session.hashCode());

        // Provide defaults for all PackInstruction values
        if (packInstruction.getId() == null) {
            // The id is set first because the fallback name just below embeds it: with a blank
            // name and a blank packInstructionName, the name becomes "Pack Instruction " followed
            // by this UUID.
            packInstruction.setId(UUID.randomUUID());
        }
        if (packInstruction.getName() == null || packInstruction.getName().isBlank()) {
            packInstruction.setName((packInstructionName != null && !packInstructionName.isBlank())
                    ? packInstructionName
                    : "Pack Instruction " + packInstruction.getId());
        }
        // Runs after the name is settled, so the description is never blank afterwards and at
        // worst equals the name.
        if (packInstruction.getDescription() == null || packInstruction.getDescription().isBlank()) {
            packInstruction.setDescription(packInstruction.getName());
        }

        // This must stay ahead of the high-limit default, which copies the unit weight; for
        // example unitWeight 0 and highLimit 0 both end up as 1.0.
        if (packInstruction.getUnitWeight() <= 0.0) {
            packInstruction.setUnitWeight(1.0);
        }
        // Only negative values are clamped here, so an explicit 0.0 berry weight or low limit is
        // kept as given.
        if (packInstruction.getBerryWeight() < 0.0) {
            packInstruction.setBerryWeight(0.0);
        }
        if (packInstruction.getLowLimit() < 0.0) {
            packInstruction.setLowLimit(0.0);
        }
        if (packInstruction.getHighLimit() <= 0.0) {
            // High limit falls back to the unit weight
            packInstruction.setHighLimit(packInstruction.getUnitWeight());
        }
        if (packInstruction.getTareLowLimit() < 0.0) {
            packInstruction.setTareLowLimit(0.0);
        }
        // Compared only after the tare low limit is clamped; for example tare low -2 and tare high
        // -5 become low 0.0, then high 0.0.
        if (packInstruction.getTareHighLimit() < packInstruction.getTareLowLimit()) {
            packInstruction.setTareHighLimit(packInstruction.getTareLowLimit()); // Maintain tare range consistency
        }
        // Negative lockout low limit and lockout delay are clamped to zero; no upper lockout value
        // is defaulted here.
        if (packInstruction.getLockoutLowLimit() < 0.0) {
            packInstruction.setLockoutLowLimit(0.0);
        }
        if (packInstruction.getLockoutDelay() < 0.0) {
            packInstruction.setLockoutDelay(0.0);
        }
        // A box and a pallet therefore always count at least one unit; zero or negative counts
        // become 1.
        if (packInstruction.getUnitsPerBox() <= 0) {
            packInstruction.setUnitsPerBox(1);
        }
        if (packInstruction.getUnitsPerPallet() <= 0) {
            packInstruction.setUnitsPerPallet(1);
        }
        if (packInstruction.getCentsBonusPerStaffMember() < 0.0) {
            packInstruction.setCentsBonusPerStaffMember(0.0);
        }
        // Checksum and file number are null-checked, so they are boxed values; null becomes 0 so
        // the string concatenation below writes "0" instead of "null".
        if (packInstruction.getChecksum() == null) {
            packInstruction.setChecksum(0);
        }
        if (packInstruction.getFileNumber() == null) {
            packInstruction.setFileNumber(0);
        }

        // The farm's involved party is resolved first, then the rules entity is created from the
        // id, name and description, then each value is written as a classification in strict
        // sequence, each chain waiting for the previous write. Values are turned into text by
        // concatenation, for example 1.0 becomes "1.0" and 12 becomes "12", which
        // toPackInstruction parses back. Berry sizes are written without defaults. A failure at
        // any step skips the remaining writes and the final map, and the failure logger still lets
        // the error propagate.
        return farm.getInvolvedParty(session)
                .chain(farmIp -> rulesService.createRules(session, PackRulesTypes.PackInstruction.toString(),
                        packInstruction.getId(), packInstruction.getName(),
                        packInstruction.getDescription(),
                        system, identityToken)
                        .chain(rulesIP -> rulesIP.addOrReuseClassification(session, PackingInstructionsClassifications.PackInstructionBerryWeight, "" + packInstruction.getBerryWeight(), system, identityToken)
                                .chain(() -> rulesIP.addOrReuseClassification(session, PackingInstructionsClassifications.PackInstructionLowLimit, "" + packInstruction.getLowLimit(), system, identityToken))
                                .chain(() -> rulesIP.addOrReuseClassification(session, PackingInstructionsClassifications.PackInstructionHighLimit, "" + packInstruction.getHighLimit(), system, identityToken))
                                .chain(() -> rulesIP.addOrReuseClassification(session, PackingInstructionsClassifications.PackInstructionTareLowLimit, "" + packInstruction.getTareLowLimit(), system, identityToken))
                                .chain(() -> rulesIP.addOrReuseClassification(session, PackingInstructionsClassifications.PackInstructionTareHighLimit, "" + packInstruction.getTareHighLimit(), system, identityToken))
                                .chain(() -> rulesIP.addOrReuseClassification(session, PackingInstructionsClassifications.PackInstructionLockoutLowLimit, "" + packInstruction.getLockoutLowLimit(), system, identityToken))
                                .chain(() -> rulesIP.addOrReuseClassification(session, PackingInstructionsClassifications.PackInstructionLockoutHighLimit, "" + packInstruction.getLockoutDelay(), system, identityToken))
                                .chain(() -> rulesIP.addOrReuseClassification(session, PackingInstructionsClassifications.PackInstructionUnitWeight, "" + packInstruction.getUnitWeight(), system, identityToken))
                                .chain(() -> rulesIP.addOrReuseClassification(session, PackingInstructionsClassifications.PackInstructionBerrySizeLow, "" + packInstruction.getBerrySizeLow(), system, identityToken))
                                .chain(() -> rulesIP.addOrReuseClassification(session, PackingInstructionsClassifications.PackInstructionBerrySizeHigh, "" + packInstruction.getBerrySizeHigh(), system, identityToken))
                                .chain(() -> rulesIP.addOrReuseClassification(session, PackingInstructionsClassifications.PackInstructionUnitsPerPallet, "" + packInstruction.getUnitsPerPallet(), system, identityToken))
                                .chain(() -> rulesIP.addOrReuseClassification(session, PackingInstructionsClassifications.PackInstructionUnitsPerBox, "" + packInstruction.getUnitsPerBox(), system, identityToken))
                                .chain(() -> rulesIP.addOrReuseClassification(session, PackingInstructionsClassifications.PackInstructionBonusCentsPerStaffMemberPerUnit, "" + packInstruction.getCentsBonusPerStaffMember(), system, identityToken))
                                .chain(() -> rulesIP.addOrReuseClassification(session, PackingInstructionsClassifications.PackInstructionChkSum, "" + packInstruction.getChecksum(), system, identityToken))
                                .chain(() -> rulesIP.addOrReuseClassification(session, PackingInstructionsClassifications.PackInstructionFileNumber, "" + packInstruction.getFileNumber(), system, identityToken))
                                .chain(() -> farmIp.addOrReuseRules(session, PackingInstructionsClassifications.PackInstruction.toString(), rulesIP, packInstruction.getName(), system, identityToken))
                                .map(ignored -> {
                                    // The rules entity is attached, and the instruction put into
                                    // the farm, only after every classification and the farm link
                                    // have been written.
                                    packInstruction.setDb(rulesIP);
                                    // Keyed by the instruction id, so creating again with the same
                                    // id replaces the earlier entry in the farm's map.
                                    farm.getPackInstructionIDMap().put(packInstruction.getId(), packInstruction);
                                    // The result is the same object the caller passed in, now
                                    // holding the defaults and the rules entity.
                                    return packInstruction;
                                })
                        )
                )
                .onItem().invoke(pi -> log.info("✅ Created pack instruction: {} for farm: {}", packInstructionName, farmName))
                .onFailure().invoke(error -> log.error("❌ Error creating pack instruction: {} for farm: {}", packInstructionName, farmName, error));
    }


    /**
     * Unlike create, no defaults are applied, so values are written as they stand; a null checksum
     * or file number is concatenated into the text "null". The instruction must already be able to
     * resolve its rules entity through getDb.
     */
    @Override
    public Uni<PackInstruction> updatePackInstruction(Mutiny.Session session,
                                                      String farmName,
                                                      Farm<?> farm,
                                                      String packInstructionName,
                                                      PackInstruction packInstruction,
                                                      ISystems<?, ?> system,
                                                      UUID... identityToken) {
        log.debug("📋 Updating pack instruction: {} for farm: {} with session: {}", packInstructionName, farmName, session.hashCode());

        // Same order of classifications as in create, so the positional read in toPackInstruction
        // still lines up; after the farm link, the result goes through updateCache before the
        // success log runs.
        return farm.getInvolvedParty(session)
                .chain(farmIp -> packInstruction.getDb(session)
                        .chain(rulesIP -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackInstructionBerryWeight, null, "" + packInstruction.getBerryWeight(), system, identityToken)
                                .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackInstructionLowLimit, null, "" + packInstruction.getLowLimit(), system, identityToken))
                                .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackInstructionHighLimit, null, "" + packInstruction.getHighLimit(), system, identityToken))
                                .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackInstructionTareLowLimit, null, "" + packInstruction.getTareLowLimit(), system, identityToken))
                                .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackInstructionTareHighLimit, null, "" + packInstruction.getTareHighLimit(), system, identityToken))
                                .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackInstructionLockoutLowLimit, null, "" + packInstruction.getLockoutLowLimit(), system, identityToken))
                                .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackInstructionLockoutHighLimit, null, "" + packInstruction.getLockoutDelay(), system, identityToken))
                                .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackInstructionUnitWeight, null, "" + packInstruction.getUnitWeight(), system, identityToken))
                                .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackInstructionBerrySizeLow, null, "" + packInstruction.getBerrySizeLow(), system, identityToken))
                                .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackInstructionBerrySizeHigh, null, "" + packInstruction.getBerrySizeHigh(), system, identityToken))
                                .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackInstructionUnitsPerPallet, null, "" + packInstruction.getUnitsPerPallet(), system, identityToken))
                                .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackInstructionUnitsPerBox, null, "" + packInstruction.getUnitsPerBox(), system, identityToken))
                                .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackInstructionBonusCentsPerStaffMemberPerUnit, null, "" + packInstruction.getCentsBonusPerStaffMember(), system, identityToken))
                                .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackInstructionChkSum, null, "" + packInstruction.getChecksum(), system, identityToken))
                                .chain(() -> rulesIP.addOrUpdateClassification(session, PackingInstructionsClassifications.PackInstructionFileNumber, null, "" + packInstruction.getFileNumber(), system, identityToken))
                                .chain(() -> farmIp.addOrUpdateRules(session, PackingInstructionsClassifications.PackInstruction.toString(), rulesIP, packInstruction.getName(), packInstruction.getName(), system, identityToken))
                                .map(ignored -> {
                                    // The farm's pack instruction map is not written here, unlike
                                    // in create; the caller's instance is returned as it is.
                                    return packInstruction;
                                })
                        )
                )
                .chain(pi -> updateCache(session, farmName, farm, packInstructionName, pi, system, identityToken))
                .onItem().invoke(pi -> log.info("✅ Updated pack instruction: {} for farm: {}", packInstructionName, farmName))
                .onFailure().invoke(error -> log.error("❌ Error updating pack instruction: {} for farm: {}", packInstructionName, farmName, error));
    }

    /**
     * Loads the rules entity held by the given instruction and delegates to the overload below;
     * farmName and packInstructionName are used only in the log message.
     */
    @Override
    public Uni<PackInstruction> toPackInstruction(Mutiny.Session session, String farmName, Farm<?> farm, String packInstructionName, PackInstruction packInstructionWithRuleLoaded, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Converting to pack instruction: {} for farm: {} with session: {}", packInstructionName, farmName, session.hashCode());
        // If getDb yields a null rules entity, the overload's null check turns the result into a
        // null item rather than a failure.
        return packInstructionWithRuleLoaded.getDb(session)
                .chain(rules -> toPackInstruction(session, farm, rules, system, identityToken));
    }

    /**
     * Builds a new PackInstruction from a rules entity's classifications. Null rules, an empty
     * pivot result or any parsing error all produce a successful Uni holding null, so callers must
     * check for null rather than rely on a failure.
     */
    @Override
    public Uni<PackInstruction> toPackInstruction(Mutiny.Session session, Farm<?> farm, IRules<?, ?> rules, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Converting rules to pack instruction for farm: {} with session: {}", farm.getName(), session.hashCode());

        if (rules == null) {
            log.warn("⚠️ Cannot convert null rules to pack instruction");
            // A null item, not a failed Uni, so onFailure handlers further down will not see this
            // case.
            return Uni.createFrom().nullItem();
        }

        // The first classification name is passed on its own and the other fourteen follow as
        // varargs, fifteen in all. Each value lands in the row at one more than its place in this
        // list: berry weight at index 1, file number at index 15. Adding a value means adding it
        // to create, update, this list and the parsing below, keeping the same order.
        return rules.builder(session).getClassificationsValuePivot(
            session,
            PackingInstructionsClassifications.PackInstructionBerryWeight.toString(),
            rules.getId().toString(),
            system,
            identityToken,
            PackingInstructionsClassifications.PackInstructionLowLimit.toString(),
            PackingInstructionsClassifications.PackInstructionHighLimit.toString(),
            PackingInstructionsClassifications.PackInstructionTareLowLimit.toString(),
            PackingInstructionsClassifications.PackInstructionTareHighLimit.toString(),
            PackingInstructionsClassifications.PackInstructionLockoutLowLimit.toString(),
            PackingInstructionsClassifications.PackInstructionLockoutHighLimit.toString(),
            PackingInstructionsClassifications.PackInstructionUnitWeight.toString(),
            PackingInstructionsClassifications.PackInstructionBerrySizeLow.toString(),
            PackingInstructionsClassifications.PackInstructionBerrySizeHigh.toString(),
            PackingInstructionsClassifications.PackInstructionUnitsPerPallet.toString(),
            PackingInstructionsClassifications.PackInstructionUnitsPerBox.toString(),
            PackingInstructionsClassifications.PackInstructionBonusCentsPerStaffMemberPerUnit.toString(),
            PackingInstructionsClassifications.PackInstructionChkSum.toString(),
            PackingInstructionsClassifications.PackInstructionFileNumber.toString()
        ).map(values -> {
            // No matching classifications gives a null item with a warning.
            if (values.isEmpty()) {
                log.warn("⚠️ No classification values found for pack instruction");
                return null;
            }

            // A null cell (NullPointerException), text that does not parse (NumberFormatException)
            // or a short row (ArrayIndexOutOfBoundsException) are all caught, logged and turned
            // into a null item.
            try {
                PackInstruction pack = new PackInstruction();
                // Only the first row is read; further rows are ignored, and position 0 of the row
                // is not used.
                Object[] row = values.get(0);

                // Set basic IRules properties
                pack.setDb(rules);
                // Id, name and description come from the rules entity itself, not from
                // classifications.
                pack.setId(rules.getId());
                pack.setName(rules.getName());
                pack.setDescription(rules.getDescription());

                // Parse classification values
                // Note: Order matches getClassificationsValuePivot field order
                pack.setBerryWeight(Double.parseDouble(row[1].toString()));
                // Every value is stored as text, so each is parsed back from the cell's
                // toString().
                pack.setLowLimit(Double.parseDouble(row[2].toString()));
                pack.setHighLimit(Double.parseDouble(row[3].toString()));
                pack.setTareLowLimit(Double.parseDouble(row[4].toString()));
                pack.setTareHighLimit(Double.parseDouble(row[5].toString()));
                pack.setLockoutLowLimit(Double.parseDouble(row[6].toString()));
                // Index 7 is the lockout-high-limit classification, the one create and update
                // write the lockout delay into, so the delay round-trips through that slot.
                pack.setLockoutDelay(Double.parseDouble(row[7].toString()));
                pack.setUnitWeight(Double.parseDouble(row[8].toString()));
                pack.setBerrySizeLow(Double.parseDouble(row[9].toString()));
                pack.setBerrySizeHigh(Double.parseDouble(row[10].toString()));
                // Integer fields use parseInt, which accepts text like "12" written from int
                // values but throws on text such as "12.0" or "null", ending in the catch below.
                pack.setUnitsPerPallet(Integer.parseInt(row[11].toString()));
                pack.setUnitsPerBox(Integer.parseInt(row[12].toString()));
                pack.setCentsBonusPerStaffMember(Double.parseDouble(row[13].toString()));
                pack.setChecksum(Integer.parseInt(row[14].toString()));
                pack.setFileNumber(Integer.parseInt(row[15].toString()));

                log.debug("Converted rules to pack instruction: {}", pack.getName());
                return pack;

            } catch (Exception e) {
                log.error("❌ Error parsing pack instruction data", e);
                return null;
            }
        })
        .onItem().invoke(pack -> {
            // The map step can emit null, so the success log is limited to a real instruction.
            if (pack != null) {
                log.info("✅ Converted rules to pack instruction: {} for farm: {}", pack.getName(), farm.getName());
            }
        })
        .onFailure().invoke(error -> log.error("❌ Error converting rules to pack instruction for farm: {}", farm.getName(), error));
    }

    /**
     * Returns the given instance unchanged as an already-resolved Uni; the session is used only
     * for logging, and no farm or map is touched.
     */
    @Override
    public Uni<PackInstruction> updateCache(Mutiny.Session session,
                                            String farmName,
                                            Farm<?> farm,
                                            String packInstructionName,
                                            PackInstruction packInstruction,
                                            ISystems<?, ?> system,
                                            UUID... identityToken) {
        log.debug("📋 Updating cache for pack instruction: {} with session: {}", packInstructionName, session.hashCode());
        return Uni.createFrom().item(packInstruction);
    }

    /**
     * Counts barcodes in memory on the instruction, always under grader 0, and writes nothing
     * through the session. The date comes from LocalDate.now() in the system default zone, so
     * numbering restarts at 1 on the first call of each new day.
     */
    @Override
    public Uni<Integer> nextBarcodeNumberForToday(Mutiny.Session session,
                                                  String farmName,
                                                  Farm<?> farm,
                                                  PackInstruction packInstruction,
                                                  ISystems<?, ?> system,
                                                  UUID... identityToken) {
        LocalDate today = LocalDate.now();
        // Only a null map is replaced, so an existing map of any other kind is kept as it is.
        if (packInstruction.getDailySummaries() == null) {
            // TreeMap keeps the daily summaries sorted by date
            packInstruction.setDailySummaries(new java.util.TreeMap<>());
        }
        java.util.Map<LocalDate, BarcodeBatchSummary> map = packInstruction.getDailySummaries();
        // The first call on a given day finds no entry and adds an empty summary for today.
        BarcodeBatchSummary summary = map.get(today);
        if (summary == null) {
            summary = new BarcodeBatchSummary();
            map.put(today, summary);
        }
        // The number returned is read before the summary is incremented: with four barcodes
        // already counted for grader 0 today, this call returns 5.
        int current = summary.getCurrentGraderCount(0);
        int next = current + 1;
        summary.addBarcodesForGrader(0, 1);
        // Also count the barcode in the overall summary
        if (packInstruction.getSummary() == null) {
            packInstruction.setSummary(new BarcodeBatchSummary());
        }
        // The overall summary gets the same increment but is never keyed by date, so it keeps
        // growing across days while the daily count starts again.
        packInstruction.getSummary().addBarcodesForGrader(0, 1);
        // The trace line also logs today's barcodes-created total from the daily summary.
        log.trace("🎫 Next barcode number for {} on {} is {} (aggregate today={})",
                packInstruction.getName(), today, next, summary.getBarcodesCreated());
        // Already-resolved Uni; all the work above happens when this method is called, not when
        // the Uni is subscribed to.
        return Uni.createFrom().item(next);
    }
}
