/*
 * Creates, reads, updates and looks up packing sheds, each stored as an involved party whose name
 * types and classifications hold the shed's name and settings, and which is attached as a child of
 * its farm's involved party. Every operation returns a Mutiny Uni, and each database write is
 * chained so that it starts only after the previous one completes on the same session. Creation
 * writes the party, then its names, then its classifications, then the farm link and the cached
 * farm. Reading reverses this, rebuilding a shed from a single classification pivot row plus its
 * preferred name. Scanner, server and printer methods change the in-memory shed, and the server
 * and printer methods also update the farm cache or the shed's party.
 */
package za.co.pelbeto.server;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.classifications.DefaultClassifications;
import com.guicedee.activitymaster.fsdm.client.services.classifications.types.NameTypes;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.pairing.Pair;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.packshed.UWEGraderScannerDefinition;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.BarcodeClassifications;
import za.co.pelbeto.server.dbfields.GraderIdentificationTypes;
import za.co.pelbeto.server.dbfields.PackshedClassifications;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingShedService;
import za.co.pelbeto.server.services.ISessionMetaDataService;

/**
 * Singleton service; createPackshed also records the new shed's id through setSystemPackingShedId,
 * which comes from one of the implemented interfaces rather than from this class.
 */
@Log4j2
@Singleton
public class PackingShedService implements IPackingShedService<PackingShedService>, IUWESystem {
    @Inject
    private Vertx vertx;

    /**
     * Injected farm service used only by addServer; the other methods fetch their own IFarmService
     * from IGuiceContext at call time.
     */
    @Inject
    private IFarmService<?> farmService;

    /**
     * Applies the name and default values to the caller's shed object, then creates the party,
     * names, classifications and farm link in that order. It completes with the same shed object,
     * now carrying the new party and its id.
     */
    @Override
    public Uni<PackingShed<?>> createPackshed(
            Mutiny.Session session,
            UUID farmId,
            String packshedName,
            PackingShed<?> packingShed,
            ISystems<?, ?> system,
            UUID... identityToken) {

        log.trace("🏗️ Creating packshed: '{}' for farm: {} with session: {}", packshedName, farmId, session.hashCode());

        packingShed.setName(packshedName);
        // The display name falls back to the shed name only when it is null or empty; a display
        // name the caller already set is kept.
        if (Strings.isNullOrEmpty(packingShed.getDisplayName())) {
            packingShed.setDisplayName(packshedName);
        }

        // Both timestamps must be non-null before addPackshedClassifications runs, because that
        // method calls toString on them and would throw a NullPointerException otherwise.
        if (packingShed.getCreatedOn() == null) {
            packingShed.setCreatedOn(LocalDateTime.now());
        }
        if (packingShed.getLastUpdatedOn() == null) {
            packingShed.setLastUpdatedOn(LocalDateTime.now());
        }

        IInvolvedPartyService<?> involvedPartyService = IGuiceContext.get(IInvolvedPartyService.class);

        // Create the packshed involved party
        var pair = Pair.of(GraderIdentificationTypes.PackShed.name(), packingShed.getName());
        // The party is created with a PackShed identification pair whose value is the shed name;
        // the rest of the chain works on the party this call returns.
        return involvedPartyService.create(session, system, packingShed.getId(), pair, false, identityToken)
                .chain(packshedIP -> {
                    log.trace("📝 Created involved party for packshed: {}", packshedName);
                    packingShed.setDb(packshedIP);
                    packingShed.setId(packshedIP.getId());
                    // The system flag is set before the classifications are written, so the
                    // PackShedSystem classification of a newly created shed is always stored as
                    // "true", whatever the caller passed in.
                    packingShed.setSystem(true);

                    // The classification step is chained with a supplier, so it ignores the
                    // name-type result and starts only after all four name types are written; its
                    // own result, the same party, is what the farm-link step receives.
                    return addPackshedNameTypes(session, packshedIP, packingShed, system, identityToken)

                            .chain(() -> addPackshedClassifications(session, packshedIP, packingShed, system, identityToken));
                })
                .chain(packshedIP -> linkToFarm(session, farmId, packshedIP, packingShed, system, identityToken).replaceWith(packingShed))
                .chain(shed -> {
                    // The session metadata lookup is made only for its side effect, and its result
                    // is discarded; any failure it raises still fails the whole creation.
                    ISessionMetaDataService metaDataService = IGuiceContext.get(ISessionMetaDataService.class);
                    return metaDataService.getPackingShedSessionMetaData(session, packingShed)
                            .<PackingShed<?>>replaceWith(packingShed);
                })
                .onItem().invoke(() -> {
                        // A failure to record the system packing shed id is swallowed, so it never
                        // fails the creation and is not logged either.
                        try {
                            setSystemPackingShedId(packingShed.getId());
                        } catch (Throwable ignored) {}
                        log.info("✅ Successfully created packshed: {} with ID: {}", packshedName, packingShed.getId());
                    }
                );
    }

    /**
     * Writes the four name types one after another and completes with the party itself, so callers
     * can keep chaining on it.
     */
    private Uni<IInvolvedParty<?, ?>> addPackshedNameTypes(
            Mutiny.Session session,
            IInvolvedParty<?, ?> packshedIP,
            PackingShed<?> packingShed,
            ISystems<?, ?> system,
            UUID... identityToken) {

        log.trace("📝 Adding name types for packshed: {}", packingShed.getName());

        // The first name, preferred name and common name all take the shed name, and the surname
        // is an empty string; setPackingShedNameFromDB later reads back the preferred name.
        return packshedIP.addOrUpdateInvolvedPartyNameType(session, DefaultClassifications.NoClassification.name(), NameTypes.FirstNameType.name(), null, packingShed.getName(), system, identityToken)
                .chain(result -> packshedIP.addOrUpdateInvolvedPartyNameType(session, DefaultClassifications.NoClassification.name(), NameTypes.SurnameType.name(), null, "", system, identityToken))
                .chain(result -> packshedIP.addOrUpdateInvolvedPartyNameType(session, DefaultClassifications.NoClassification.name(), NameTypes.PreferredNameType.name(), null, packingShed.getName(), system, identityToken))
                .chain(result -> packshedIP.addOrUpdateInvolvedPartyNameType(session, DefaultClassifications.NoClassification.name(), NameTypes.CommonNameType.name(), null, packingShed.getName(), system, identityToken))
                .map(result -> {
                log.trace("✅ Added all name types for packshed: {}", packingShed.getName());
                return packshedIP;
            });
    }

    /**
     * Writes twelve classifications in sequence, stopping at the first failed write, and completes
     * with the party.
     */
    private Uni<IInvolvedParty<?, ?>> addPackshedClassifications(
            Mutiny.Session session,
            IInvolvedParty<?, ?> packshedIP,
            PackingShed<?> packingShed,
            ISystems<?, ?> system,
            UUID... identityToken) {

        log.trace("📝 Adding classifications for packshed: {}", packingShed.getName());

        // Every value is stored as text: timestamps use LocalDateTime.toString, numbers and
        // booleans use String.valueOf, and createPackingShedFromData parses them back with the
        // matching parse methods; for example a maximum pack of 12.5 is stored as "12.5".
        return packshedIP.addOrUpdateClassification(session, PackshedClassifications.PackShedCreatedOn.name(), packingShed.getCreatedOn().toString(), system, identityToken)
                .chain(result -> packshedIP.addOrUpdateClassification(session, PackshedClassifications.PackShedLastUpdated.name(), packingShed.getLastUpdatedOn().toString(), system, identityToken))
                .chain(result -> packshedIP.addOrUpdateClassification(session, PackshedClassifications.PackShedSystem.name(), String.valueOf(packingShed.isSystem()), system, identityToken))
                .chain(result -> packshedIP.addOrUpdateClassification(session, PackshedClassifications.MaximumPackingKilogrammes.name(), String.valueOf(packingShed.getMaxPackKG()), system, identityToken))
                .chain(result -> packshedIP.addOrUpdateClassification(session, PackshedClassifications.MaximumWasteKilogrammes.name(), String.valueOf(packingShed.getMaxWasteKG()), system, identityToken))
                .chain(result -> packshedIP.addOrUpdateClassification(session, PackshedClassifications.CalibrationGrams.name(), String.valueOf(packingShed.getCalibrationGram()), system, identityToken))
                .chain(result -> packshedIP.addOrUpdateClassification(session, PackshedClassifications.CalibrationGramValue.name(), packingShed.getCalibrationGramString(), system, identityToken))
                .chain(result -> packshedIP.addOrUpdateClassification(session, PackshedClassifications.WasteWarningDefault.name(), String.valueOf(packingShed.getWasteWarningDefault()), system, identityToken))
                .chain(result -> packshedIP.addOrUpdateClassification(session, PackshedClassifications.WasteSevereDefault.name(), String.valueOf(packingShed.getWasteSevereDefault()), system, identityToken))
                .chain(result -> packshedIP.addOrUpdateClassification(session, PackshedClassifications.PackingWarningDefault.name(), String.valueOf(packingShed.getPackingWarningDefault()), system, identityToken))
                .chain(result -> packshedIP.addOrUpdateClassification(session, PackshedClassifications.PackingSevereDefault.name(), String.valueOf(packingShed.getPackingSevereDefault()), system, identityToken))
                .chain(result -> packshedIP.addOrUpdateClassification(session, PackshedClassifications.BonusPerPackInstructionDefault.name(), String.valueOf(packingShed.isBonusPerPackInstructionDefault()), system, identityToken))
                .map(result -> {
                log.trace("✅ Added all classifications for packshed: {}", packingShed.getName());
                return packshedIP;
            });
    }

    /**
     * Attaches the new shed party under the farm's party, adds the shed to the farm's in-memory
     * list and refreshes the farm cache with the changed farm.
     */
    private Uni<PackingShed<?>> linkToFarm(
            Mutiny.Session session,
            UUID farmId,
            IInvolvedParty<?, ?> packshedIP,
            PackingShed<?> packingShed,
            ISystems<?, ?> system,
            UUID... identityToken) {

        log.trace("🔗 Linking packshed: {} to farm: {}", packingShed.getName(), farmId);

        // This local variable hides the injected field, so the service used here is whatever
        // IGuiceContext returns at call time.
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        // The link uses the PackShedClassifications classification, which is also the
        // classification findPackshed uses to find a shed's parent farm. The call step runs the
        // cache update but passes the addChild result on unchanged, and map then swaps in the
        // shed.
        return farmService.getFarm(session, farmId, system, identityToken)
                .chain(farm -> farm.getInvolvedParty(session)
                        .chain(farmIp -> farmIp.addChild(session, packshedIP, PackshedClassifications.PackShedClassifications.name(), packingShed.getName(), system, identityToken))
                        .call(result -> { farm.getPackingSheds().add(packingShed); return farmService.updateCache(session, farmId, farm, system, identityToken); })
                        .map(result -> {
                            log.trace("✅ Linked packshed to farm successfully");
                            return packingShed;
                        })
                );
    }

    /**
     * Makes no change to the shed or to any port; the port is only logged, and on success the
     * caller's shed is returned.
     */
    @Override
    public Uni<PackingShed<?>> addScanner(Mutiny.Session session, UUID farmId, String packshedName,
                                          PackingShed<?> packingShed, int port, ISystems<?, ?> system,
                                          UUID... identityToken) {
        log.trace("📡 Adding scanner on port {} to packshed: {} with session: {}", port, packshedName, session.hashCode());

        // No scanner connection is created here; the packing shed is returned unchanged
        log.trace("⚠️ Scanner addition not necessary for port: {}", port);

        // On success the shed is emitted unchanged, so the final replaceWith still yields that
        // same object.
        return Uni.createFrom().item(packingShed)
                .onItem().invoke(() ->
                        log.info("✅ Scanner addition completed for packshed: {}", packshedName))
                .onFailure().invoke(error ->
                        log.error("❌ Error adding scanner to packshed: {}", packshedName, error))
                .replaceWith(Uni.createFrom().item(packingShed));
    }

    /**
     * Removes the scanner on the given port from the in-memory shed, passing the system's
     * enterprise, and writes nothing through the session.
     */
    @Override
    public Uni<PackingShed<?>> removeScanner(Mutiny.Session session, UUID farmId, String packshedName,
                                             PackingShed<?> packingShed, int port, ISystems<?, ?> system,
                                             UUID... identityToken) {
        log.trace("🗑️ Removing scanner on port {} from packshed: {} with session: {}", port, packshedName, session.hashCode());

        // The removal runs inside the item supplier, so it happens only when the Uni is subscribed
        // to, not when removeScanner is called.
        return Uni.createFrom().item(() -> {
                    // Remove from local shed
                    packingShed.removeScanner(session, port, system.getEnterprise());

                    log.info("✅ Successfully removed scanner from packshed: {}", packshedName);
                    return packingShed;
                })
                .onFailure().invoke(error ->
                        log.error("❌ Error removing scanner from packshed: {}", packshedName, error))
                .replaceWith(Uni.createFrom().item(packingShed));
    }

    @Override
    public Uni<Set<UWEGraderScannerDefinition>> getScanners(Mutiny.Session session, UUID farmId, String packshedName,
                                                            PackingShed<?> packingShed, ISystems<?, ?> system,
                                                            UUID... identityToken) {
        log.trace("📡 Getting scanners for packshed: {} with session: {}", packshedName, session.hashCode());

        return Uni.createFrom().item(() -> {
                    // Copying into a LinkedHashSet keeps the shed's iteration order and gives the
                    // caller a separate set, so adding to or removing from the result does not
                    // change the shed.
                    Set<UWEGraderScannerDefinition> set = new LinkedHashSet<>(packingShed.getScanners());
                    return set;
                })
                .onFailure().invoke(error ->
                        log.error("❌ Error getting scanners for packshed: {}", packshedName, error));
    }

    /**
     * Matches servers by server number. A server that is already present only has its COM port
     * updated, with the port sender moved to match. A new server is added to the shed and its
     * sender registered. In both the moved-port and new-server cases the farm cache is refreshed,
     * and the call completes with the caller's shed.
     */
    @Override
    public Uni<PackingShed<?>> addServer(Mutiny.Session session, UUID farmId, String packshedName,
                                         PackingShed<?> packingShed, Server server, ISystems<?, ?> system,
                                         UUID... identityToken) {
        log.trace("🖥️ Adding server to packshed: {} with session: {}", packshedName, session.hashCode());

        var existingServer = packingShed.getServer(server.getServerNumber());
        // For an existing server only the COM port is copied from the incoming server; its other
        // fields are left as they were.
        if (existingServer != null) {
            // Update COM port if changed and migrate sender
            if (!Objects.equals(existingServer.getConnection().getComPort(), server.getConnection().getComPort())) {
                var oldPort = existingServer.getConnection().getComPort();
                var newPort = server.getConnection().getComPort();
                existingServer.getConnection().setComPort(newPort);
                // The old sender is removed and the new one added only after the farm cache update
                // succeeds. For example, a move from port A to port B keeps A's sender running
                // until the cache write completes.
                return farmService.getFarm(session, farmId, system, identityToken)
                        .chain(farm -> farmService.updateCache(session, farmId, farm, system, identityToken)
                                .invoke(f -> {
                                    MultiTimedComPortSender.getInstance().removeSender(oldPort);
                                    MultiTimedComPortSender.getInstance().addSender(existingServer.getConnection().getComPort());
                                }))
                        .replaceWith(packingShed);
            }
            // Same server number and same port: nothing changes and the farm cache is not touched.
            return Uni.createFrom().item(packingShed);
        }

        // A server without a connection is added with a null port.
        packingShed.addServer(server, server.getConnection() != null ? server.getConnection().getComPort() : null);
        try {
            // A sender is registered only when there is a port; a registration failure is logged
            // as a warning and does not stop the farm cache update that follows.
            if (server.getConnection() != null && server.getConnection().getComPort() != null) {
                MultiTimedComPortSender.getInstance().addSender(server.getConnection().getComPort());
            }
        } catch (Throwable error) {
            log.warn("⚠️ Could not register COM port sender for server {}: {}", server.getServerNumber(), error.getMessage());
        }
        
        return farmService.getFarm(session, farmId, system, identityToken)
                .chain(farm -> farmService.updateCache(session, farmId, farm, system, identityToken))
                .replaceWith(packingShed);
    }

    /**
     * Lists printer names stored as resource items on the shed's party and returns them in a
     * TreeSet, which sorts them and drops duplicates.
     */
    @Override
    public Uni<Set<String>> getAllPrinters(Mutiny.Session session, UUID farmId, String packshedName,
                                           ISystems<?, ?> system, UUID... identityToken) {
        log.trace("🖨️ Getting all printers for packshed: {} with session: {}", packshedName, session.hashCode());

        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);

        return farmService.getFarm(session, farmId, system, identityToken)
                .chain(farm -> {
                    // An unknown farm gives an empty set instead of a failure.
                    if (farm == null) {
                        log.warn("⚠️ Farm not found with ID: {}", farmId);
                        return Uni.createFrom().item(new TreeSet<String>());
                    }

                    var packingShed = farm.getPackingShed(packshedName);

                    // The shed is looked up in the cached farm by name, and its party is then
                    // queried for every BarcodesPrinter resource item; only each item's value is
                    // kept.
                    return packingShed.getDb(session)
                            .chain(shedIp -> shedIp.findResourceItemsAll(session, BarcodeClassifications.BarcodesPrinter.name(), null, system, false, identityToken)
                                    .map(allPrinters -> {
                                        Set<String> output = new TreeSet<>();
                                        for (var printer : allPrinters) {
                                            output.add(printer.getValue());
                                        }
                                        log.debug("✅ Retrieved {} printers for packshed: {}", output.size(), packshedName);
                                        return output;
                                    }));
                })
                .onFailure().invoke(error ->
                        log.error("❌ Error getting printers for packshed: {}", packshedName, error));
    }

    /**
     * Creates a printer resource item, links it to the shed's party, and only then adds the
     * printer name to the in-memory shed.
     */
    @Override
    public Uni<PackingShed<?>> addPrinter(Mutiny.Session session, UUID farmId, String packshedName,
                                          PackingShed<?> packingShed, String printerName, ISystems<?, ?> system,
                                          UUID... identityToken) {
        log.trace("🖨️ Adding printer '{}' to packshed: {} with session: {}", printerName, packshedName, session.hashCode());

        IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);

        // The printer name is both the resource item's value and the two name arguments of the
        // link, so getAllPrinters returns exactly this name.
        return resourceItemService.create(session, BarcodeClassifications.BarcodesPrinter.name(), printerName, system, identityToken)
                .chain(printerResourceItem -> packingShed.getDb(session)
                        .chain(shedIp -> shedIp.addOrUpdateResourceItem(session, BarcodeClassifications.BarcodesPrinter.name(), printerResourceItem, printerName, printerName, system, identityToken))
                        .map(result -> {
                            // The in-memory printer list changes only after both database writes
                            // succeed; a failure leaves it unchanged and fails the returned Uni.
                            packingShed.addPrinter(printerName);
                            log.info("✅ Successfully added printer '{}' to packshed: {}", printerName, packshedName);
                            return packingShed;
                        }))
                .onFailure().invoke(error -> log.error("❌ Error adding printer '{}' to packshed: {}", printerName, packshedName, error))
                .replaceWith(Uni.createFrom().item(packingShed));
    }

    /**
     * Resolves the shed's involved party and delegates to the overload that rebuilds a shed from a
     * party.
     */
    @Override
    public Uni<PackingShed<?>> toPackshed(Mutiny.Session session, @NotNull UUID farmId, String packshedName, Farm<?> farm, PackingShed<?> packingShedWithIp, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("🔄 Converting to packshed (with IP) for farm: {} with session: {}", farmId, session.hashCode());

        return packingShedWithIp.getDb(session)
                .chain(packshedIp -> toPackshed(session, farmId, farm, packshedIp, system, identityToken))
                .onFailure().invoke(error ->
                        log.error("❌ Error converting to packshed: {}", error.getMessage(), error));
    }

    /**
     * Loads the shed's classification values as one pivot result keyed by the party id, then
     * builds a new shed object from them.
     */
    @Override
    public Uni<PackingShed<?>> toPackshed(Mutiny.Session session, @NotNull UUID farmId, Farm<?> farm, IInvolvedParty<?, ?> packshedIp, ISystems<?, ?> system, UUID... identityToken) {
        log.trace("🔄 Converting involved party to packshed for farm: {} with session: {}", farmId, session.hashCode());

        // The order of classification names here decides the column order that
        // createPackingShedFromData reads. MaximumPackingKilogrammes is column 1 and
        // PackShedSystem is column 12, so reordering these names, or the reads there, would put
        // values into the wrong fields.
        return packshedIp.builder(session).getClassificationsValuePivot(session, PackshedClassifications.MaximumPackingKilogrammes.name(), packshedIp.getId().toString(), system, identityToken, PackshedClassifications.MaximumWasteKilogrammes.name(),
                        PackshedClassifications.CalibrationGrams.name(),
                        PackshedClassifications.CalibrationGramValue.name(),
                        PackshedClassifications.WasteWarningDefault.name(),
                        PackshedClassifications.WasteSevereDefault.name(),
                        PackshedClassifications.PackingWarningDefault.name(),
                        PackshedClassifications.PackingSevereDefault.name(),
                        PackshedClassifications.BonusPerPackInstructionDefault.name(),
                        PackshedClassifications.PackShedCreatedOn.name(),
                        PackshedClassifications.PackShedLastUpdated.name(),
                        PackshedClassifications.PackShedSystem.name())
                .chain(values -> {
                    // A null result and an empty result both fail with the same
                    // IllegalStateException; only the empty case logs a warning first.
                    if (values == null) {
                        return Uni.createFrom().<PackingShed<?>>failure(
                                new IllegalStateException("No classification values found for packshed: " + packshedIp.getId())
                        );
                    }

                    if (values.isEmpty()) {
                        log.warn("⚠️ No classification values found for packshed: {}", packshedIp.getId());
                        return Uni.createFrom().<PackingShed<?>>failure(
                                new IllegalStateException("No classification values found for packshed: " + packshedIp.getId())
                        );
                    }

                    return createPackingShedFromData(session, farmId, packshedIp, values, system, identityToken);
                })
                .onFailure().invoke(error ->
                        log.error("❌ Error converting involved party to packshed: {}", error.getMessage(), error));
    }

    /**
     * Builds a new shed from the first pivot row, ignoring any further rows, sets its party and
     * id, and then reads its name from the preferred name type.
     */
    private Uni<PackingShed<?>> createPackingShedFromData(Mutiny.Session session, UUID farmId, IInvolvedParty<?, ?> packshedIp, List<Object[]> values, ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> {
                    var shed = new PackingShed<>();
                    // Column 0 is never read; the values start at column 1, following the order of
                    // names passed in toPackshed.
                    Object[] row = values.get(0);

                    // A null cell throws a NullPointerException and non-numeric text throws a
                    // NumberFormatException. Either exception happens inside the item supplier, so
                    // it becomes a failure of the returned Uni.
                    shed.setMaxPackKG(Double.parseDouble(row[1].toString()));
                    shed.setMaxWasteKG(Double.parseDouble(row[2].toString()));
                    shed.setCalibrationGram(Double.parseDouble(row[3].toString()));
                    shed.setCalibrationGramString(row[4].toString());
                    shed.setWasteWarningDefault(Double.parseDouble(row[5].toString()));
                    shed.setWasteSevereDefault(Double.parseDouble(row[6].toString()));
                    shed.setPackingWarningDefault(Double.parseDouble(row[7].toString()));
                    shed.setPackingSevereDefault(Double.parseDouble(row[8].toString()));
                    shed.setBonusPerPackInstructionDefault(Boolean.parseBoolean(row[9].toString()));
                    // LocalDateTime.parse accepts the ISO text that LocalDateTime.toString wrote
                    // when the shed was created, for example 2020-01-31T08:15:30.
                    shed.setCreatedOn(LocalDateTime.parse(row[10].toString()));
                    shed.setLastUpdatedOn(LocalDateTime.parse(row[11].toString()));
                    shed.setSystem(Boolean.parseBoolean(row[12].toString()));
                    shed.setDb(packshedIp);
                    shed.setId(packshedIp.getId());

                    return shed;
                })
                .chain(shed -> setPackingShedNameFromDB(session, shed, packshedIp, system, identityToken))
                .onItem().invoke(shed ->
                        log.info("✅ Successfully converted involved party to packshed: {}", shed.getName()))
                .onFailure().invoke(error ->
                        log.error("❌ Error creating packshed from data: {}", error.getMessage(), error));
    }

    /**
     * Sets the shed's name from the party's preferred name type, which createPackshed and
     * updatePackshed both write with the shed name.
     */
    private Uni<PackingShed<?>> setPackingShedNameFromDB(Mutiny.Session session, PackingShed<?> shed, IInvolvedParty<?, ?> packshedIp, ISystems<?, ?> system, UUID... identityToken) {
        return packshedIp.findInvolvedPartyNameType(session, DefaultClassifications.NoClassification.name(), NameTypes.PreferredNameType.name(), null, system, false, false, identityToken)
                .map(nameType -> {
                    shed.setName(nameType.getValue());
                    return shed;
                });
    }

    /**
     * Finds a shed by party id, then its parent farm, and returns the shed held in that farm's
     * packing-shed list. It completes with null when the party, the parent or the farm is missing,
     * or when the farm does not list that id.
     */
    @Override
    public Uni<PackingShed<?>> findPackshed(Mutiny.Session session, UUID packingShedId, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("🔍 Finding packshed by ID: {} with session: {}", packingShedId, session.hashCode());

        IInvolvedPartyService<?> involvedPartyService = IGuiceContext.get(IInvolvedPartyService.class);
        return involvedPartyService.findByID(session, packingShedId)
                .chain(involvedParty -> {
                    if (involvedParty == null) {
                        log.warn("⚠️ No involved party found for packshed ID: {}", packingShedId);
                        return Uni.createFrom().nullItem();
                    }

                    var packingShed = new PackingShed<>();
                    packingShed.setDb(involvedParty);

                    // The parent is found through the PackShedClassifications link that linkToFarm
                    // creates.
                    return involvedParty.findParent(session, null, PackshedClassifications.PackShedClassifications.name(), system, identityToken)
                            .chain(parent -> {
                                if (parent == null) {
                                    log.warn("⚠️ No parent farm found for packshed: {}", packingShedId);
                                    return Uni.createFrom().nullItem();
                                }

                                IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
                                return farmService.getFarm(session, parent.getId(), system, identityToken)
                                        .<PackingShed<?>>map(farm -> {
                                            if (farm == null) {
                                                return null;
                                            }

                                            // The entries are scanned for a key equal to the
                                            // requested id, and the farm's own shed object is
                                            // returned, not the one built above.
                                            for (var entry : farm.listPackSheds().entrySet()) {
                                                UUID key = entry.getKey();
                                                if (key.equals(packingShedId)) {
                                                    var result = farm.getPackShed(key);
                                                    log.info("✅ Found packshed: {} with ID: {}", result.getName(), packingShedId);
                                                    return result;
                                                }
                                            }
                                            return null;
                                        });
                            });
                })
                .onFailure().invoke(error ->
                        log.error("❌ Error finding packshed by ID: {}", packingShedId, error));
    }

    /**
     * Re-adds the shed party as a child of the farm and rewrites its name types and
     * classifications. An unknown farm returns the caller's shed unchanged without writing
     * anything.
     */
    @Override
    public Uni<PackingShed<?>> updatePackshed(Mutiny.Session session, UUID farmId, String packshedName,
                                              PackingShed<?> packingShed, ISystems<?, ?> system, UUID... identityToken) {
        log.info("📝 Updating packshed: {} for farm: {} with session: {}", packshedName, farmId, session.hashCode());

        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);

        return farmService.getFarm(session, farmId, system, identityToken)
                .chain(farm -> {
                    if (farm == null) {
                        log.warn("⚠️ Farm not found with ID: {}", farmId);
                        return Uni.createFrom().item(packingShed);
                    }

                    // The child link here uses NoClassification, not the PackShedClassifications
                    // value that linkToFarm writes.
                    return farm.getInvolvedParty(session)
                            .chain(farmIp -> {
                                // Name types and classifications are written only after the shed's
                                // party has been added as a child of the farm, each step waiting
                                // on the one before.
                                return packingShed.getDb(session)
                                        .chain(packshedIp -> farmIp.addChild(session, packshedIp, DefaultClassifications.NoClassification.name(), packingShed.getName(), system, identityToken)
                                                .chain(result -> updatePackshedNameTypes(session, packshedIp, packingShed, system, identityToken))
                                                .chain(result -> updatePackshedClassifications(session, packshedIp, packingShed, system, identityToken))
                                                .map(result -> {
                                                    log.info("✅ Successfully updated packshed: {}", packshedName);
                                                    return packingShed;
                                                }));
                            });
                })
                .onFailure().invoke(error ->
                        log.error("❌ Error updating packshed: {}", packshedName, error));
    }

    /**
     * Rewrites the same four name types as creation, passing the shed name both as the third and
     * as the fourth argument instead of null and the name; the surname stays an empty string.
     */
    private Uni<Void> updatePackshedNameTypes(Mutiny.Session session, IInvolvedParty<?, ?> packshedIp, PackingShed<?> packingShed, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📝 Updating name types for packshed: {}", packingShed.getName());

        return packshedIp.addOrUpdateInvolvedPartyNameType(session, DefaultClassifications.NoClassification.name(), NameTypes.FirstNameType.name(), packingShed.getName(), packingShed.getName(), system, identityToken)
                .chain(result -> packshedIp.addOrUpdateInvolvedPartyNameType(session, DefaultClassifications.NoClassification.name(), NameTypes.SurnameType.name(), "", "", system, identityToken))
                .chain(result -> packshedIp.addOrUpdateInvolvedPartyNameType(session, DefaultClassifications.NoClassification.name(), NameTypes.PreferredNameType.name(), packingShed.getName(), packingShed.getName(), system, identityToken))
                .chain(result -> packshedIp.addOrUpdateInvolvedPartyNameType(session, DefaultClassifications.NoClassification.name(), NameTypes.CommonNameType.name(), packingShed.getName(), packingShed.getName(), system, identityToken))
                .map(result -> {
                    log.debug("✅ Updated all name types for packshed: {}", packingShed.getName());
                    return null;
                });
    }

    /**
     * Rewrites ten classifications. PackShedCreatedOn and PackShedLastUpdated are not part of this
     * update, so their stored values stay as they were at creation.
     */
    private Uni<Void> updatePackshedClassifications(Mutiny.Session session, IInvolvedParty<?, ?> packshedIp, PackingShed<?> packingShed, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📝 Updating classifications for packshed: {}", packingShed.getName());

        // The writes run in sequence and stop at the first failure, so earlier classifications may
        // already be written when a later one fails.
        return packshedIp.addOrUpdateClassification(session, PackshedClassifications.MaximumPackingKilogrammes.name(), String.valueOf(packingShed.getMaxPackKG()), system, identityToken)
                .chain(result -> packshedIp.addOrUpdateClassification(session, PackshedClassifications.MaximumWasteKilogrammes.name(), String.valueOf(packingShed.getMaxWasteKG()), system, identityToken))
                .chain(result -> packshedIp.addOrUpdateClassification(session, PackshedClassifications.CalibrationGrams.name(), String.valueOf(packingShed.getCalibrationGram()), system, identityToken))
                .chain(result -> packshedIp.addOrUpdateClassification(session, PackshedClassifications.CalibrationGramValue.name(), packingShed.getCalibrationGramString(), system, identityToken))
                .chain(result -> packshedIp.addOrUpdateClassification(session, PackshedClassifications.WasteWarningDefault.name(), String.valueOf(packingShed.getWasteWarningDefault()), system, identityToken))
                .chain(result -> packshedIp.addOrUpdateClassification(session, PackshedClassifications.WasteSevereDefault.name(), String.valueOf(packingShed.getWasteSevereDefault()), system, identityToken))
                .chain(result -> packshedIp.addOrUpdateClassification(session, PackshedClassifications.PackingWarningDefault.name(), String.valueOf(packingShed.getPackingWarningDefault()), system, identityToken))
                .chain(result -> packshedIp.addOrUpdateClassification(session, PackshedClassifications.PackingSevereDefault.name(), String.valueOf(packingShed.getPackingSevereDefault()), system, identityToken))
                .chain(result -> packshedIp.addOrUpdateClassification(session, PackshedClassifications.BonusPerPackInstructionDefault.name(), String.valueOf(packingShed.isBonusPerPackInstructionDefault()), system, identityToken))
                .chain(result -> packshedIp.addOrUpdateClassification(session, PackshedClassifications.PackShedSystem.name(), String.valueOf(packingShed.isSystem()), system, identityToken))
                .map(result -> {
                    log.debug("✅ Updated all classifications for packshed: {}", packingShed.getName());
                    return null;
                });
    }
}
