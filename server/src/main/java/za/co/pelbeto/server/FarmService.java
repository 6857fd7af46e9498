/*
 * Manages farms stored as involved parties: each farm's settings are kept as classifications on
 * its involved party, and its full state is kept as JSON bytes, gzip-compressed when the farm is
 * marked compressed, in a resource item whose id is stored as the FarmState classification.
 * createFarm writes the party, its names, its classifications and the state resource in one
 * sequential chain on the given session, then hands the farm to updateCache. toFarm reverses this
 * by reading one classification row and then merging the decoded JSON into the farm. A
 * ConcurrentHashMap keyed by farm id is filled by toFarm and updateCache, read first by getFarm
 * and getAllFarms, and emptied per farm by removeCache. Every database step on a Mutiny.Session is
 * chained so that the steps run one after another.
 */
package za.co.pelbeto.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedPartyIdentificationType;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedPartyQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.classifications.DefaultClassifications;
import com.guicedee.activitymaster.fsdm.client.services.classifications.types.NameTypes;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.guicedinjection.pairing.Pair;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackingMaterial;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.dbfields.FarmClassifications;
import za.co.pelbeto.server.dbfields.GraderIdentificationTypes;
import za.co.pelbeto.server.services.IFarmService;

/**
 * Guice creates one instance per injector, so the farm cache below is shared by every caller that
 * injects this service.
 */
@Singleton
@Log4j2
public class FarmService implements IFarmService<FarmService>, IUWESystem
{

    /**
     * Cache of loaded farms keyed by farm id. It stays null until setup runs, and because it is a
     * ConcurrentHashMap it rejects null keys and values, so a lookup or put with a null id throws
     * a NullPointerException.
     */
    private Map<UUID, Farm<?>> farms;

    /**
     * Publisher for the FarmDataFetch event; updateCache is the only code here that publishes on
     * it.
     */
    @Inject
    @Named("FarmDataFetch")
    private VertxEventPublisher<UWEServerMessage> farmDataFetch;

    @Inject
    void setup()
    {
        farms = new ConcurrentHashMap<>();
    }

    /**
     * Convenience overload that passes autoOpen as false and otherwise behaves like the overload
     * it delegates to.
     */
    @Override
    public Uni<Farm<?>> createFarm(Mutiny.Session session, String farmName, ISystems<?, ?> system, UUID... identityToken)
    {
        return createFarm(session, farmName, false, system, identityToken);
    }

    /**
     * Builds a fresh Farm with a random UUID, the given name and the autoOpen flag, then delegates
     * to the overload that takes a Farm.
     */
    @Override
    public Uni<Farm<?>> createFarm(Mutiny.Session session, String farmName, boolean autoOpen, ISystems<?, ?> system, UUID... identityToken)
    {
        Farm<?> farm = new Farm()
                .setId(UUID.randomUUID())
                .setName(farmName)
                .setAutoOpen(autoOpen);
        return createFarm(session, farmName, farm, system, identityToken);
    }

    /**
     * Performs the whole creation in a single chain: the involved party, the three name types,
     * eleven settings classifications, the FarmState resource item and its classification, and
     * finally updateCache. A failure at any step fails the returned Uni, and steps that have
     * already run are not undone here.
     */
    @Override
    public Uni<Farm<?>> createFarm(Mutiny.Session session, String farmName, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken)
    {
        FarmService.log.info("🌱 Creating farm with name:  {}", farmName + " using session: " + session.hashCode());
        // The farm takes the defaults its settings are stored with, so its state JSON carries them too.
        if (farm.getProjectorMessageDuration() == 0) farm.setProjectorMessageDuration(60);
        if (farm.getDatabaseScriptNumber() == 0) farm.setDatabaseScriptNumber(41);
        if (Strings.isNullOrEmpty(farm.getReportServerURL())) farm.setReportServerURL("ReportServer");
        if (Strings.isNullOrEmpty(farm.getPrinterName())) farm.setPrinterName("BarcodePrinter");
        // createdOn and lastUpdated each call now() separately, so on a new farm they can differ
        // by a few nanoseconds.
        if (farm.getCreatedOn() == null) farm.setCreatedOn(LocalDateTime.now());
        if (farm.getLastUpdated() == null) farm.setLastUpdated(LocalDateTime.now());

        // The service is looked up from the Guice context on every call rather than injected into
        // a field.
        IInvolvedPartyService<?> involvedPartyService = IGuiceContext.get(IInvolvedPartyService.class);

        // The Farm identification type holds the farm name as its value. farmIdToNameMap reads
        // this value back as the name, so every farm shows up in that map under the name it was
        // created with.
        Pair<String, String> idType = new Pair<String, String>()
                .setKey(GraderIdentificationTypes.Farm.name())
                .setValue(farmName);

        log.info("[FarmCreate] Attempting InvolvedParty.create for farm='{}', farmId={}, system='{}', session={}, token={}",
                farmName, farm.getId(), system != null ? system.getName() : "<null>", session.hashCode(), Arrays.toString(identityToken));

        // Passes the farm's id as the party id. Every later step in this chain waits for the
        // previous one, which keeps one operation at a time on the session.
        return involvedPartyService.create(session,
                        system,
                        farm.getId(),
                        idType,
                        false,
                        identityToken)
                .invoke(farmIp -> log.info("[FarmCreate] ✅ InvolvedParty created for farm='{}' -> involvedPartyId={}", farmName, farmIp.getId()))
                .onFailure().invoke(err -> log.error("[FarmCreate] ❌ InvolvedParty.create failed for farm='{}', farmId={}, system='{}', session={}, token={}",
                        farmName, farm.getId(), system != null ? system.getName() : "<null>", session.hashCode(), Arrays.toString(identityToken), err))
                .chain(farmIp ->
                        farmIp.addOrUpdateInvolvedPartyNameType(session, DefaultClassifications.NoClassification.name(),
                                        NameTypes.FirstNameType.name(),
                                        null,
                                        null,
                                        system,
                                        identityToken)
                                .chain(ip -> farmIp.addOrUpdateInvolvedPartyNameType(session, DefaultClassifications.NoClassification.name(),
                                        NameTypes.SurnameType.name(),
                                        farmName,
                                        farmName,
                                        system,
                                        identityToken))
                                .chain(ip -> farmIp.addOrUpdateInvolvedPartyNameType(session, DefaultClassifications.NoClassification.name(),
                                        NameTypes.PreferredNameType.name(),
                                        farmName,
                                        farmName,
                                        system,
                                        identityToken))
                                .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.ProjectorMessageDuration.name(),
                                        farm.getProjectorMessageDuration() == 0 ? "60" : "" + farm.getProjectorMessageDuration(),
                                        system,
                                        identityToken))
                                .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.DatabaseScriptNumber.name(),
                                        farm.getDatabaseScriptNumber() == 0 ? "41" : "" + farm.getDatabaseScriptNumber(),
                                        system,
                                        identityToken))
                                .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.ReportServerURL.name(),
                                        Strings.isNullOrEmpty(farm.getReportServerURL()) ? "ReportServer" : farm.getReportServerURL(),
                                        system,
                                        identityToken))
                                .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.PrinterName.name(),
                                        Strings.isNullOrEmpty(farm.getPrinterName()) ? "BarcodePrinter" : farm.getPrinterName(),
                                        system,
                                        identityToken))
                                .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.PrinterPPLB.name(),
                                        farm.isPrinterPPLB() ? "1" : "0",
                                        system,
                                        identityToken))
                                .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.FarmAutoOpen.name(),
                                        "" + farm.isAutoOpen(),
                                        system,
                                        identityToken))
                                .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.FarmSystem.name(),
                                        "" + farm.isSystem(),
                                        system,
                                        identityToken))
                                .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.FarmCompressed.name(),
                                        "" + farm.isCompressed(),
                                        system,
                                        identityToken))
                                .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.FarmCreatedOn.name(),
                                        farm.getCreatedOn().toString(),
                                        system,
                                        identityToken))
                                .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.FarmLastUpdated.name(),
                                        farm.getLastUpdated().toString(),
                                        system,
                                        identityToken))
                                .map(ip ->
                                {
                                    // Links the created party to the farm and adopts the party's
                                    // id as the farm id, then records that id through
                                    // setSystemFarmId. A later farm creation in the same process
                                    // therefore replaces that value.
                                    farm.setInvolvedParty(farmIp);
                                    farm.setId(farmIp.getId());
                                    setSystemFarmId(farmIp.getId());
                                    return farm;
                                }))
                .chain(updatedFarm ->
                {
                    // Creates the resource item that will hold the serialised farm state, passing
                    // the farm's current stateId and its name. The id that comes back replaces
                    // stateId on the farm.
                    IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);
                    log.info("[FarmCreate] Attempting ResourceItem.create for FarmState; farm='{}', farmId={}, stateId={}, system='{}', session={}, token={}",
                            updatedFarm.getName(), updatedFarm.getId(), updatedFarm.getStateId(), system != null ? system.getName() : "<null>", session.hashCode(), Arrays.toString(identityToken));
                    return resourceItemService.create(session,
                                    FarmClassifications.FarmState.name(),
                                    farm.getStateId(),
                                    farm.getName(),
                                    system,
                                    identityToken)
                            .invoke(resourceItem -> log.info("[FarmCreate] ✅ ResourceItem created for FarmState; farm='{}' -> resourceItemId={}", updatedFarm.getName(), resourceItem.getId()))
                            .invoke(resourceItem -> updatedFarm.setStateId(resourceItem.getId()))
                            .onFailure().invoke(err -> log.error("[FarmCreate] ❌ ResourceItem.create failed for FarmState; farm='{}', farmId={}, stateId={}, system='{}', session={}, token={}",
                                    updatedFarm.getName(), updatedFarm.getId(), updatedFarm.getStateId(), system != null ? system.getName() : "<null>", session.hashCode(), Arrays.toString(identityToken), err))
                            .chain(resourceItem ->
                                    updatedFarm.getInvolvedParty(session)
                                            .chain(ip ->
                                            {
                                                log.info("[FarmCreate] Adding classification '{}' to InvolvedParty={}, value=ResourceItemId={}, farm='{}'",
                                                        FarmClassifications.FarmState.name(), ip.getId(), resourceItem.getId(), updatedFarm.getName());
                                                // The resource item id is saved as the FarmState
                                                // classification, which is the value toFarm later
                                                // reads from column 7 of the pivot row to find the
                                                // state data.
                                                return ip.addOrUpdateClassification(session, FarmClassifications.FarmState.name(), resourceItem.getId().toString(), system, identityToken)
                                                        .invoke(v -> log.info("[FarmCreate] ✅ Classification '{}' updated on InvolvedParty={}, farm='{}'",
                                                                FarmClassifications.FarmState.name(), ip.getId(), updatedFarm.getName()))
                                                        .onFailure().invoke(err -> log.error("[FarmCreate] ❌ Failed updating classification '{}' on InvolvedParty={}, farm='{}'",
                                                                FarmClassifications.FarmState.name(), ip.getId(), updatedFarm.getName(), err));
                                            }))
                            .replaceWith(updatedFarm);
                })
                .chain(f -> updateCache(session, f.getId(), f, system, identityToken))
                .onItem().invoke(() -> FarmService.log.info("✅ Successfully created farm:  {}", farmName))
                .onFailure().invoke(err -> FarmService.log.error("❌ Failed to create farm:  {}", farmName, err));

    }

    /**
     * Returns every farm that has a Farm identification. It either serves the cache as it stands
     * or loads each farm through getFarm, one after another, using the GraderSystem system and
     * token of the application's enterprise.
     */
    @Override
    public Uni<List<Farm<?>>> getAllFarms(Mutiny.Session session)
    {
        FarmService.log.info("📋 Getting all farms using session:  {}", session.hashCode());

        return farmIdToNameMap(session)
                .chain(farmMap ->
                {
                    // A cache holding every stored farm is returned as it stands. Farms cached
                    // individually by getFarm or updateCache are not the full list.
                    if (farms.keySet().containsAll(farmMap.keySet()))
                    {
                        // Because the check only tests that the cache holds at least the stored
                        // ids, a farm that is still cached but no longer stored is also returned
                        // in this path.
                        FarmService.log.info("📋 Returning  {}", farms.size() + " farms from cache");
                        return Uni.createFrom().item(new ArrayList<>(farms.values()));
                    }
                    FarmService.log.info("📋 Loading  {}", farmMap.size() + " farms from database");

                    // The enterprise is found by BootConfigServer.applicationName. The
                    // GraderSystem system and its token are fetched once and reused for every farm
                    // that is loaded.
                    IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
                    return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                            .chain(enterprise ->
                                    IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                            .chain(system ->
                                                    IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                            .chain(token ->
                                                            {
                                                                // Building these Unis does no work yet; getFarm's
                                                                // lookups run only when the chain below subscribes
                                                                // to them. A cached farm, however, is read from the
                                                                // map at the moment getFarm is called.
                                                                List<Uni<Farm<?>>> farmUnis = new ArrayList<>();

                                                                for (Map.Entry<UUID, String> entry : farmMap.entrySet())
                                                                {
                                                                    farmUnis.add(getFarm(session, entry.getKey(), system, token));
                                                                }

                                                                // Seeds the chain with one mutable list that each
                                                                // step appends to and passes on. The result order
                                                                // follows the HashMap's iteration order, not the
                                                                // order of names or ids.
                                                                Uni<List<Farm<?>>> result = Uni.createFrom().item(new ArrayList<>());

                                                                // Chain all Unis together
                                                                for (Uni<Farm<?>> farmUni : farmUnis)
                                                                {
                                                                    // The Unis are lazy, so each getFarm runs only after
                                                                    // the previous one completes. This keeps one operation
                                                                    // at a time on the shared session, which a
                                                                    // Mutiny.Session requires.
                                                                    result = result.chain(loadedFarms -> farmUni.map(farm ->
                                                                    {
                                                                        // Each farm loaded by getFarm is also put in the
                                                                        // cache by toFarm, so once all loads succeed the
                                                                        // next call can be served from the cache.
                                                                        loadedFarms.add(farm);
                                                                        return loadedFarms;
                                                                    }));
                                                                }

                                                                return result;
                                                            })));
                })
                .onItem().invoke(loadedFarms -> FarmService.log.info("✅ Successfully loaded  {}", loadedFarms.size() + " farms"))
                .onFailure().invoke(err -> FarmService.log.error("❌ Failed to load farms", err));
    }

    /**
     * Returns the cached farm instance when it is present, so callers share and may mutate the
     * same object. Otherwise it loads the farm from its involved party through toFarm, which also
     * caches the result.
     */
    @Override
    public Uni<Farm<?>> getFarm(Mutiny.Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken)
    {
        log.trace("🔍 Getting farm with ID:  {}", farmId + " using session: " + session.hashCode());

        // This check must come before the cache lookup, because ConcurrentHashMap.get throws on a
        // null key. A null id yields a null item rather than a failure.
        if (farmId == null)
        {
            FarmService.log.error("❌ Cannot load farm: farm ID is null");
            return Uni.createFrom().nullItem();
        }

        Farm<?> cachedFarm = farms.get(farmId);
        if (cachedFarm != null)
        {
            FarmService.log.trace("🔧 🔍 Found farm in cache:  {}", cachedFarm.getName());
            return Uni.createFrom().item(cachedFarm);
        }

        IInvolvedPartyService<?> involvedPartyService = IGuiceContext.get(IInvolvedPartyService.class);
        // find is called with only the session and the id; the system and token are used only by
        // toFarm.
        return involvedPartyService.find(session, farmId)
                .chain(involvedParty ->
                {
                    // A missing involved party becomes a failed Uni with an IllegalStateException,
                    // unlike a null id, which yields a null item.
                    if (involvedParty == null)
                    {
                        FarmService.log.error("❌ Farm not found for ID:  {}", farmId);
                        return Uni.createFrom().failure(
                                new IllegalStateException("Cannot find farm with ID: " + farmId));
                    }
                    return toFarm(session, involvedParty, system, identityToken);
                })
                .onItem().invoke(farm -> FarmService.log.info("✅ Successfully loaded farm:  {}", farm.getName()))
                .onFailure().invoke(err -> FarmService.log.error("❌ Failed to load farm with ID:  {}", farmId, err));
    }

    /**
     * Maps every involved party that has a Farm identification to that identification's value,
     * which createFarm sets to the farm name.
     */
    @Override
    public Uni<Map<UUID, String>> farmIdToNameMap(Mutiny.Session session)
    {
        log.trace("🗺️ Creating farm ID to name map using session:  {}", session.hashCode());
        IInvolvedPartyService<?> involvedPartyService = IGuiceContext.get(IInvolvedPartyService.class);

        return involvedPartyService.findAllByIdentificationType(session,
                        GraderIdentificationTypes.Farm.name(),
                        null)
                .map(allFarms ->
                {
                    // A plain HashMap is enough here because it is built and returned within this
                    // single mapping step.
                    Map<UUID, String> farmMap = new HashMap<>();

                    for (IRelationshipValue<IInvolvedParty<?, ?>, IInvolvedPartyIdentificationType<?, ?>, ?> farmIdentification : allFarms)
                    {
                        IInvolvedParty<?, ?> farmIp = farmIdentification.getPrimary();
                        String farmName = farmIdentification.getValue();
                        // Identifications with a null value are skipped. If a party has several
                        // Farm identifications, the last one iterated wins for that id.
                        if (farmName != null)
                        {
                            farmMap.put(farmIp.getId(), farmName);
                        }
                    }
                    FarmService.log.trace("✅ Created farm ID to name map with  {}", farmMap.size() + " entries");
                    return farmMap;
                })
                .onFailure().invoke(err -> FarmService.log.error("❌ Failed to create farm ID to name map", err));
    }

    /**
     * Reads the PreferredNameType name, which createFarm sets to the farm name. The two true flags
     * are passed as they stand to findInvolvedPartyNameType.
     */
    @Override
    public Uni<String> getFarmName(Mutiny.Session session, IInvolvedParty<?, ?> farmInvolvedParty, ISystems<?, ?> system, UUID... identityToken)
    {
        FarmService.log.trace("🔍 🏷️ Getting farm name for involved party:  {}", farmInvolvedParty.getId() + " using session: " + session.hashCode());
        return farmInvolvedParty
                .findInvolvedPartyNameType(session, DefaultClassifications.NoClassification.name(),
                        NameTypes.PreferredNameType.name(),
                        null,
                        system,
                        true,
                        true,
                        identityToken)
                .map(nameType -> nameType.getValue());
    }

    @SuppressWarnings("unchecked")
    @Override
    public Uni<Farm<?>> toFarm(Mutiny.Session session, IInvolvedParty<?, ?> farmInvolvedParty, ISystems<?, ?> system, UUID... identityToken)
    {
        if (farmInvolvedParty == null)
        {
            FarmService.log.error("❌ Cannot convert null involved party to farm");
            return Uni.createFrom().failure(
                    new IllegalArgumentException("Cannot convert null involved party to farm"));
        }

        log.trace("🔍 🔄 Converting involved party to farm:  {}", farmInvolvedParty.getId() + " using session: " + session.hashCode());

        // The name has to be fetched first, because the Farm object that the later steps fill in
        // is created inside this callback.
        return getFarmName(session, farmInvolvedParty, system, identityToken)
                .chain(farmName ->
                {
                    Farm<?> farm = new Farm();
                    farm.setId(farmInvolvedParty.getId());
                    farm.setInvolvedParty(farmInvolvedParty);
                    farm.setName(farmName);

                    // The query builder comes from the party itself and is used only for the
                    // classification pivot that follows.
                    IInvolvedPartyQueryBuilder<?, ?> queryBuilder = farmInvolvedParty.builder(session);

                    // The code reads column n of the returned row as the nth classification name
                    // in this call, starting with ProjectorMessageDuration in column 1, so
                    // inserting or reordering a name shifts every index used below.
                    return queryBuilder.getClassificationsValuePivot(session,
                            FarmClassifications.ProjectorMessageDuration.name(),
                            farmInvolvedParty.getId().toString(),
                            system, identityToken,
                            FarmClassifications.DatabaseScriptNumber.name(),
                            FarmClassifications.ReportServerURL.name(),
                            FarmClassifications.PrinterName.name(),
                            FarmClassifications.PrinterPPLB.name(),
                            FarmClassifications.FarmAutoOpen.name(),
                            FarmClassifications.FarmState.name(),
                            FarmClassifications.FarmCreatedOn.name(),
                            FarmClassifications.FarmLastUpdated.name(),
                            FarmClassifications.FarmSystem.name(),
                            FarmClassifications.FarmCompressed.name())
                            .chain(cls ->
                            {
                                // An exception thrown inside a Mutiny chain callback becomes a
                                // failure of the returned Uni, so a farm with no classification
                                // row fails to load and is not cached.
                                if (cls.isEmpty())
                                {
                                    FarmService.log.warn("⚠️  No classifications found for farm:  {}", farm.getId());
                                    throw new IllegalStateException("No classifications found for farm: " + farm.getId());
                                }

                                // Only the first row is used; if the pivot returns more than one
                                // row, the rest are ignored.
                                Object[] row = cls.get(0);
                                try
                                {
                                    // A non-numeric value such as "abc" fails the whole load with
                                    // an IllegalStateException rather than falling back to the 60
                                    // used when a farm is created.
                                    farm.setProjectorMessageDuration(Integer.parseInt(row[1].toString()));
                                } catch (Exception e)
                                {
                                    FarmService.log.warn("⚠️  Invalid projector message duration", e);
                                    throw new IllegalStateException("Invalid projector message duration", e);
                                }
                                try
                                {
                                    farm.setDatabaseScriptNumber(Integer.parseInt(row[2].toString()));
                                } catch (Exception e)
                                {
                                    FarmService.log.warn("⚠️  Invalid database script number", e);
                                    throw new IllegalStateException("Invalid database script number", e);
                                }
                                // The report server URL and printer name are copied as strings
                                // with no default applied on read.
                                farm.setReportServerURL(row[3].toString());
                                farm.setPrinterName(row[4].toString());
                                // PrinterPPLB is written as "1" or "0", so only the exact string
                                // "1" reads back as true. A stored "true" would read as false.
                                farm.setPrinterPPLB("1".equals(row[5].toString()));
                                // Boolean.parseBoolean ignores case, so "TRUE" reads as true and
                                // any other text, including an empty string, reads as false.
                                farm.setAutoOpen(Boolean.parseBoolean(row[6].toString()));
                                // The stored FarmState value must be a valid UUID string; a
                                // malformed value throws and fails the load.
                                farm.setStateId(UUID.fromString(row[7].toString()));
                                // An empty date leaves createdOn null, since this Farm was created
                                // new above. A value that is present must be in
                                // LocalDateTime.toString form, which is how createFarm writes it.
                                if (!Strings.isNullOrEmpty(row[8].toString()))
                                {
                                    try
                                    {
                                        farm.setCreatedOn(LocalDateTime.parse(row[8].toString()));
                                    } catch (Exception e)
                                    {
                                        FarmService.log.warn("⚠️  Invalid created on date", e);
                                        throw new IllegalStateException("Invalid created on date", e);
                                    }
                                }
                                if (!Strings.isNullOrEmpty(row[9].toString()))
                                {
                                    try
                                    {
                                        farm.setLastUpdated(LocalDateTime.parse(row[9].toString()));
                                    } catch (Exception e)
                                    {
                                        FarmService.log.warn("⚠️  Invalid last updated date", e);
                                        throw new IllegalStateException("Invalid last updated date", e);
                                    }
                                }
                                // FarmSystem is read the same way as FarmAutoOpen, so any value
                                // other than "true" in any letter case gives false.
                                farm.setSystem(Boolean.parseBoolean(row[10].toString()));
                                //default to compressed farm data when no value is stored
                                if (!Strings.isNullOrEmpty((String) row[11]))
                                {
                                    farm.setCompressed(Boolean.parseBoolean(row[11].toString()));
                                } else
                                {
                                    // With no stored FarmCompressed value, the state bytes are
                                    // treated as gzip data in the step below.
                                    farm.setCompressed(true);
                                }
                                return Uni.createFrom().item(farm);
                            });
                })
                .chain(updatedFarm ->
                {
                    // This stage turns the stored state bytes into farm fields. A null stateId
                    // skips it and returns the farm with only its classification settings.
                    IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);
                    if (updatedFarm.getStateId() == null)
                    {
                        FarmService.log.warn("⚠️  Farm state ID is null for farm:  {}", updatedFarm.getId());
                        return Uni.createFrom().item(updatedFarm);
                    }
                    return resourceItemService.findByUUID(session, updatedFarm.getStateId())
                            .chain(resourceItem ->
                            {

                                // A FarmState id that has no resource item fails the load rather
                                // than returning a farm without its state.
                                if (resourceItem == null)
                                {
                                    FarmService.log.warn("⚠️  Farm state resource not found for ID:  {}", updatedFarm.getStateId());
                                    throw new IllegalStateException("Farm state resource not found for ID: " + updatedFarm.getStateId());
                                }
                                // getData returns the raw stored bytes. Whether they are gunzipped
                                // next depends on the FarmCompressed flag read above.
                                return resourceItem.getData(session).map(data ->
                                {
                                    try
                                    {
                                        byte[] processedData;
                                        //check if data is compressed
                                        if (updatedFarm.isCompressed())
                                        {
                                            // A gzip stream that cannot be read throws, and is
                                            // handled below as unreadable farm state.
                                            processedData = decompressData(data);
                                        } else
                                        {
                                            processedData = data;
                                        }

                                        // Both an empty resource and a gzip stream that decodes to
                                        // nothing end up here. The farm then keeps only the
                                        // classification values.
                                        if (processedData == null || processedData.length == 0)
                                        {
                                            //not yet saved
                                            return updatedFarm;
                                        }
                                        // readerForUpdating merges the JSON into the existing
                                        // farm, so any field present in the stored state
                                        // overwrites the value just read from the classifications,
                                        // and fields absent from the JSON keep those values.
                                        ObjectMapper om = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
                                        // With these two features turned off, a JSON null for a
                                        // primitive or creator property does not fail the read.
                                        om.readerForUpdating(updatedFarm)
                                                .without(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
                                                .without(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES)
                                                .readValue(processedData);
                                        //force load/link materials
                                        for (PackInstruction packInstruction : updatedFarm.getPackInstructions())
                                        {
                                            //a set of 3 materials
                                            Material<? extends Material<?>> material1 = updatedFarm.getMaterialByID(packInstruction.getPackingMaterialsMap().get(0).getMaterialId());
                                            // Each pack instruction is expected to hold packing
                                            // material entries at keys 0, 1 and 2. The Material
                                            // found for each entry's material id is attached to
                                            // that entry, so the entries point to the farm's own
                                            // material objects.
                                            Material<? extends Material<?>> material2 = updatedFarm.getMaterialByID(packInstruction.getPackingMaterialsMap().get(1).getMaterialId());
                                            Material<? extends Material<?>> material3 = updatedFarm.getMaterialByID(packInstruction.getPackingMaterialsMap().get(2).getMaterialId());
                                            packInstruction.getPackingMaterialsMap().get(0).setMaterial(material1);
                                            packInstruction.getPackingMaterialsMap().get(1).setMaterial(material2);
                                            packInstruction.getPackingMaterialsMap().get(2).setMaterial(material3);
                                        }
                                    } catch (Exception e)
                                    {
                                        // Any failure in decoding, parsing or linking reaches this
                                        // catch, including the UncheckedIOException that
                                        // decompressData throws.
                                        FarmService.log.fatal("⚠️  Error processing farm state data", e);
                                        // Save the raw data to a file for inspection on failure
                                        try
                                        {
                                            // The raw bytes, still compressed when the farm is
                                            // compressed, are written to the working directory.
                                            // The timestamp in the file name has its colons
                                            // replaced, so a time of 10:15:30 becomes 10-15-30.
                                            java.nio.file.Path out = java.nio.file.Path.of(
                                                    "farm-state-" + updatedFarm.getId() + "-" + java.time.LocalDateTime.now().toString().replace(":", "-") + ".json");
                                            java.nio.file.Files.write(out, data);
                                            FarmService.log.error("Saved raw farm state to file: {}", out.toAbsolutePath());
                                        } catch (Exception ex)
                                        {
                                            FarmService.log.error("Failed to save raw farm state to file", ex);
                                        }
                                        // When the management system property is missing or
                                        // exactly "false", the process exits with status 1. With
                                        // any other value, the farm is returned with whatever
                                        // fields were set before the failure.
                                        if ("false".equals(System.getProperty("management", "false")))
                                            System.exit(1);
                                    }
                                    return updatedFarm;
                                });
                            });
                })
                .chain(farm ->
                {
                    // Caching happens only after all earlier stages have succeeded or been
                    // skipped, and the farm is keyed by its party id.
                    farms.put(farm.getId(), farm);
                    FarmService.log.debug("🔍 ✅ Successfully converted involved party to farm:  {}", farm.getName());
                    return Uni.createFrom().item(farm);
                });
    }

    /* ---------------------------------------------------------------
       Update
    --------------------------------------------------------------- */
    @Override
    public Uni<Farm<?>> updateFarm(Mutiny.Session session, UUID farmId, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken)
    {
        FarmService.log.trace("🔄 Updating farm with ID:  {}", farmId + " using session: " + session.hashCode());

        // The involved party comes from the farm object, not from farmId; farmId is used only for
        // logging, for the cache call and for the published message.
        return farm.getInvolvedParty(session)
                .chain(farmIp ->
                {
                    if (farmIp == null)
                    {
                        FarmService.log.error("❌ Farm involved party is null for ID:  {}", farmId);
                        return Uni.createFrom().failure(
                                new IllegalStateException("Farm involved party is null for ID: " + farmId));
                    }

                    // The new timestamp is set before the classifications are written, so the
                    // stored FarmLastUpdated value and the state JSON written by updateCache
                    // match.
                    farm.setLastUpdated(LocalDateTime.now());
                    // Unlike createFarm, this applies no defaults, so a zero duration is stored as
                    // "0" and a null report URL or printer name is passed through unchanged.
                    return farmIp.addOrUpdateClassification(session, FarmClassifications.ProjectorMessageDuration.name(),
                                    "" + farm.getProjectorMessageDuration(),
                                    system,
                                    identityToken)
                            .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.DatabaseScriptNumber.name(),
                                    "" + farm.getDatabaseScriptNumber(),
                                    system,
                                    identityToken))
                            .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.ReportServerURL.name(),
                                    farm.getReportServerURL(),
                                    system,
                                    identityToken))
                            .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.PrinterName.name(),
                                    farm.getPrinterName(),
                                    system,
                                    identityToken))
                            .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.PrinterPPLB.name(),
                                    farm.isPrinterPPLB() ? "1" : "0",
                                    system,
                                    identityToken))
                            .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.FarmAutoOpen.name(),
                                    "" + farm.isAutoOpen(),
                                    system,
                                    identityToken))
                            .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.FarmSystem.name(),
                                    "" + farm.isSystem(),
                                    system,
                                    identityToken))
                            .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.FarmCompressed.name(),
                                    "" + farm.isCompressed(),
                                    system,
                                    identityToken))
                            .chain(ip -> farmIp.addOrUpdateClassification(session, FarmClassifications.FarmLastUpdated.name(),
                                    farm.getLastUpdated().toString(),
                                    system,
                                    identityToken))
                            .replaceWith(farm)
                            .chain(updatedFarm -> updateCache(session, farmId, updatedFarm, system, identityToken));
                })
                .onItem().invoke(() -> FarmService.log.info("✅ Successfully updated farm:  {}", farm.getName()))
                .onFailure().invoke(err -> FarmService.log.error("❌ Failed to update farm with ID:  {}", farmId, err));
    }

    /**
     * Only drops the in-memory entry; stored data is untouched. The next getFarm for this id
     * reloads it through toFarm.
     */
    @Override
    public Uni<Void> removeCache(Mutiny.Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken)
    {
        FarmService.log.warn("🗑️ Removing farm from cache:  {}", farmId);
        farms.remove(farmId);
        return Uni.createFrom().voidItem();
    }

    /**
     * Caches the farm and, when it has a state resource, writes its serialised bytes there and
     * then publishes a UWEServerMessage. The cache key is farm.getId(), while the message carries
     * the farmId argument.
     */
    @Override
    public Uni<Farm<?>> updateCache(Mutiny.Session session, UUID farmId, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken)
    {
        log.trace("🔄 Updating farm in cache:  {}", farmId + " using session: " + session.hashCode());
        farms.put(farm.getId(), farm);

        // A farm with no state resource is only cached; nothing is written and no event is
        // published.
        if (farm.getStateId() == null)
            return Uni.createFrom().item(farm);
        // The state is written with the same compression flag that toFarm reads from
        // FarmCompressed, so the flag stored on the party must match how these bytes were encoded.
        byte[] dataBytes = writeValueAsBytes(farm);
        if (farm.isCompressed())
        {
            log.info("🗜️ Compressing farm data...");
            try {
                // A compression error is thrown straight from this method as a RuntimeException,
                // before any Uni is returned, rather than as a failed Uni.
                dataBytes = compressData(dataBytes);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);
        // The message is published only after the data update succeeds; if the write fails, the
        // Uni fails and nothing is published.
        return resourceItemService.updateResourceData(session, dataBytes, farm.getStateId())
                .chain(v -> {
                    // Notify about the farm data update via the event bus
                    UWEServerMessage serverMessage = new UWEServerMessage();
                    // Along with the farm id, the message carries the current system packing shed
                    // and packing session ids from getSystemPackingShedId and
                    // getSystemPackingSessionId.
                    serverMessage.setFarmId(farmId);
                    serverMessage.setPackshedId(getSystemPackingShedId());
                    serverMessage.setPackingSessionId(getSystemPackingSessionId());
                    farmDataFetch.publish(serverMessage);
                    log.trace("🔍 📤 Published FarmUpdateEvent to event bus for farmId:  {}", farmId);
                    return Uni.createFrom().item(farm);
                });
    }

    /**
     * Inverse of compressData: an empty input stays empty, so toFarm treats it as state that has
     * not been saved yet.
     */
    private byte[] decompressData(byte[] compressedData)
    {
        // Empty or null input returns an empty array. An IOException is thrown on as an
        // UncheckedIOException, so corrupt stored data is never read as never saved.
        if (compressedData == null || compressedData.length == 0)
        {
            return new byte[0];
        }
        // GZIPInputStream reads the gzip header in its constructor, so bytes that are not gzip
        // data fail here with an IOException.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(compressedData);
             java.util.zip.GZIPInputStream gis = new java.util.zip.GZIPInputStream(bis))
        {
            // Reads the whole decompressed payload into memory in one call.
            return gis.readAllBytes();
        } catch (IOException e)
        {
            log.error("❌ Error decompressing data", e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Gzips the serialised farm state. An empty or null input returns zero bytes rather than a
     * gzip header with no content, which decompressData maps back to an empty array.
     */
    private byte[] compressData(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            return new byte[0];
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (GZIPOutputStream gzipStream = new GZIPOutputStream(baos)) {
            gzipStream.write(data);
            // finish writes the gzip trailer before the buffer is read. Without it, toByteArray
            // would run before try-with-resources closes the stream, and the result would be cut
            // short and fail to decompress.
            gzipStream.finish();
            return baos.toByteArray();
        }
    }

}
