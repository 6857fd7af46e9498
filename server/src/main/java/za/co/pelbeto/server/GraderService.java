/*
 * Persists packing-line graders as resource items with one classification per field, reads them
 * back through a single classification pivot query, and records material and pack-instruction
 * checksums as product and rule relationships to the grader's resource item. createGrader and
 * updateGrader write fields one at a time in a fixed sequential chain. Both toGrader overloads are
 * the shared read path used by getAllGraders and findGrader. toGrader rebuilds a Grader from the
 * pivot row, then loads its checksum links and copies the pack-instruction checksums into the
 * farm's in-memory pack instructions. Every database step runs in sequence on the caller's Mutiny
 * session, and each method locates the grader's resource item by the id that createGrader assigns.
 */
package za.co.pelbeto.server;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItemQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny.Session;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.GraderStatus;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.GraderClassifications;
import za.co.pelbeto.server.dbfields.GraderMasterResourceItemTypes;
import za.co.pelbeto.server.services.IGraderService;

/**
 * Guice builds one shared instance. The class keeps no per-call state of its own: all grader data
 * lives in the resource items, and all call context is passed in as parameters.
 */
@Singleton
@Log4j2
public class GraderService implements IGraderService<GraderService> , IUWESystem
{
    @Inject
    private Vertx vertx;

    /**
     * Creates grader resource items and finds them by UUID or by classification value. Every
     * create, update, lookup and checksum method starts here.
     */
    @Inject
    private IResourceItemService<?> resourceItemService;
    /**
     * Reads the product-to-grader links that hold material checksums.
     */
    @Inject
    private IProductService<?> productService;
    /**
     * Reads the rule-to-grader links that hold pack instruction and pack group checksums, and
     * finds a pack instruction's rules by id.
     */
    @Inject
    private IRulesService<?> rulesService;

    @Override
    public Uni<Set<Grader>> getAllGraders(Session session,
                                         Farm farm,
                                         Server server, 
                                         ISystems<?,?> system, 
                                         UUID... identityToken)
    {
        // farm.getName() is evaluated before any lookup, so farm must be non-null even when the
        // server has no graders. The session hash is only a log marker.
        log.debug("📋 Getting all graders for farm: {} with session: {}", farm.getName(), session.hashCode());
        
        // Graders hang under the server connection's resource item. The first step loads that
        // parent, and the second lists its children classified as Grader.
        return server.getConnection().getResourceItem(session)
                .chain(serverResource -> {
                    // Find all grader resource items
                    String graderClassification = GraderClassifications.Grader.toString();

                    // Each child comes back as a relationship value. Its secondary side is the
                    // grader resource item that the loop below converts.
                    return serverResource.findChildren(session, graderClassification, null, system, identityToken);
                })
                .chain(currentGraders -> {
                    // Convert resource items to grader objects
                    Set<Grader> graders = new LinkedHashSet<>();
                    // The seed Uni already holds the result set, and each loop pass appends one
                    // more chain step. Conversions therefore run strictly one after another on the
                    // shared session, never in parallel. Example: children A, B and C give seed →
                    // toGrader(A) → toGrader(B) → toGrader(C), then the count log.
                    Uni<Set<Grader>> chainedResult = Uni.createFrom().item(graders);
                    
                    for (IRelationshipValue<? extends IResourceItem<?,? extends IResourceItemQueryBuilder<?,?>>, ? extends IResourceItem<?,? extends IResourceItemQueryBuilder<?,?>>, ?> currentGrader : currentGraders) {
                        // Read into a per-iteration local so that each deferred lambda converts
                        // its own child rather than whatever the loop variable holds when the
                        // chain finally runs.
                        IResourceItem<?,?> graderResource = currentGrader.getSecondary();
                        chainedResult = chainedResult.chain(ignored -> {
                            return toGrader(session,farm,server, graderResource, system,identityToken)
                                    .onItem().invoke(resultGrader -> {
                                        // toGrader yields null when the pivot returns no row or a
                                        // field fails to parse. Such graders are left out of the
                                        // set rather than added as null.
                                        if (resultGrader != null) {
                                            graders.add(resultGrader);
                                        }
                                    })
                                    .onFailure().recoverWithItem(() -> {
                                        // The recovery turns one grader's failure into a null item
                                        // so that the rest of the list still loads. The map that
                                        // follows returns the shared set whether the item was a
                                        // grader or null.
                                        log.warn("⚠️ Invalid grader: {}", currentGrader.getValue());
                                        return null;
                                    })
                                    .map(ignoredResult -> graders);
                        });
                    }
                    // The emitted set is the same LinkedHashSet filled in conversion order. With
                    // no children, the loop adds nothing and the seed's empty set is returned.
                    return chainedResult
                            .onItem().invoke(result -> log.info("✅ Retrieved {} graders for farm: {}", result.size(), farm.getName()));
                })
                .onFailure().invoke(failure -> log.error("❌ Error retrieving graders for farm: {}", farm.getName(), failure));
    }

    @Override
    public Uni<Grader> createGrader(Session session,
                                   String farmName,
                                   Farm farm,
                                   String packshedName,
                                   PackingShed packingShed,
                                   Server server,
                                   Integer graderNumber,
                                   Grader grader, 
                                   ISystems<?,?> system, 
                                   UUID... identityToken)
    {
        // Only the number and farm name are logged. farm, packingShed and server are not read by
        // this method.
        log.debug("📋 Creating grader: {} for farm: {} with session: {}", graderNumber, farmName, session.hashCode());

        // The graderNumber parameter overwrites the grader's own number before anything is stored.
        // The resource item value and the StationNumber classification then both carry it as text,
        // for example 4 becomes "4".
        grader.setGraderNumber(graderNumber);
        // Create a resource item for the grader
        return resourceItemService.create(session, GraderMasterResourceItemTypes.Grader.toString(), grader.getId(), grader.getGraderNumber()+"",system,identityToken)
                .chain(resourceItem -> {
                    // Each classification write waits for the previous one. A failure part-way
                    // stops the remaining writes, and the error is logged below, so the resource
                    // item can exist with only the classifications written before the failure.
                    log.debug("Created resource item for grader: {}", graderNumber);
                    
                    // Add the grader fields as classifications using addOrReuseClassification
                    return resourceItem.addOrReuseClassification(session, GraderClassifications.GraderStationNumber,grader.getGraderNumber()+"",system,identityToken)
                            .chain(() -> resourceItem.addOrReuseClassification(session,GraderClassifications.GraderStatus, grader.getStatus()+"",system,identityToken))
                            .chain(() -> {
                                // The four time fields are written only when set. A grader created
                                // without a cleared time gets no LastClearedTime classification,
                                // and toGrader accepts a null or empty cell for these four fields.
                                if(grader.getLastClearedTime()!=null)
                                {
                                    // ISO_DATE_TIME on a LocalDateTime produces date and time text
                                    // with no offset or zone, which is the shape
                                    // LocalDateTime.parse in toGrader reads back.
                                    return resourceItem.addOrReuseClassification(session, GraderClassifications.GraderLastClearedTime, grader.getLastClearedTime().format(DateTimeFormatter.ISO_DATE_TIME),system,identityToken);
                                }
                                // A void item lets the chain continue when the field is skipped.
                                return Uni.createFrom().voidItem();
                            })
                            .chain(() -> {
                                // Same optional write as above, for the last stats time.
                                if(grader.getLastStatsTime()!=null)
                                {
                                    return resourceItem.addOrReuseClassification(session, GraderClassifications.GraderLastStatsTime, grader.getLastStatsTime().format(DateTimeFormatter.ISO_DATE_TIME),system,identityToken);
                                }
                                return Uni.createFrom().voidItem();
                            })
                            .chain(() -> {
                                // Same optional write, for the last acknowledgement time.
                                if(grader.getLastAckTime()!=null)
                                {
                                    return resourceItem.addOrReuseClassification(session, GraderClassifications.GraderLastAckTime, grader.getLastAckTime().format(DateTimeFormatter.ISO_DATE_TIME),system,identityToken);
                                }
                                return Uni.createFrom().voidItem();
                            })
                            .chain(() -> {
                                // Same optional write, for the idle-since time. The non-time
                                // fields that follow are always written, with numbers turned into
                                // text by string concatenation.
                                if(grader.getIdleSinceTime()!=null)
                                {
                                    return resourceItem.addOrReuseClassification(session, GraderClassifications.GraderIdleSinceTime, grader.getIdleSinceTime().format(DateTimeFormatter.ISO_DATE_TIME),system,identityToken);
                                }
                                return Uni.createFrom().voidItem();
                            })
                            .chain(() -> resourceItem.addOrReuseClassification(session, GraderClassifications.GraderStandardWeight1, grader.getStandardWeight1()+"",system,identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session, GraderClassifications.GraderStandardWeight2, grader.getStandardWeight2()+"",system,identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session, GraderClassifications.GraderStandardWeight3, grader.getStandardWeight3()+"",system,identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session, GraderClassifications.GraderStandardWeight4, grader.getStandardWeight4()+"",system,identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session, GraderClassifications.GraderStandardWeight5, grader.getStandardWeight5()+"",system,identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session, GraderClassifications.GraderStandardWeight6, grader.getStandardWeight6()+"",system,identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session, GraderClassifications.GraderStandardWeight7, grader.getStandardWeight7()+"",system,identityToken))

                            .chain(() -> resourceItem.addOrReuseClassification(session, GraderClassifications.GraderFilter, grader.getFilter()+"",system,identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session, GraderClassifications.GraderStatsDisplay, grader.getStatsDisplayMode()+"",system,identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session, GraderClassifications.GraderStyleDisplay, grader.getStyle()+"",system,identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session, GraderClassifications.GraderWasteTare, grader.getWasteTare()+"",system,identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session, GraderClassifications.GraderSignalStrength, grader.getSignal()+"",system,identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session, GraderClassifications.GraderSerial, Strings.nullToEmpty(grader.getSerial())+"",system,identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session, GraderClassifications.GraderModule, Strings.nullToEmpty(grader.getModule())+"",system,identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session, GraderClassifications.GraderFirmware, Strings.nullToEmpty(grader.getFirmware())+"",system,identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session, GraderClassifications.GraderEnabled, grader.isEnabled()+"",system,identityToken))
                            .map(v -> {
                                // The grader takes the resource item's id. updateGrader, the
                                // checksum methods and the id-based toGrader all look the grader
                                // up by this id, so callers must keep the returned grader or its
                                // id.
                                grader.setId(resourceItem.getId());
                                // The caller's grader object is mutated and returned, not copied.
                                return grader;
                            });
                })
                .onItem().invoke(graderCreated -> log.info("✅ Created grader: {} for farm: {}", graderNumber, farmName))
                .onFailure().invoke(failure -> log.error("❌ Error creating grader: {} for farm: {}", graderNumber, farmName, failure));
    }

    @Override
    public Uni<Grader> updateGrader(Session session,
                                   String farmName,
                                   Farm farm,
                                   String packshedName,
                                   PackingShed packingShed,
                                   Server server,
                                   Integer graderNumber,
                                   Grader grader, 
                                   ISystems<?,?> system, 
                                   UUID... identityToken)
    {
        // graderNumber only appears in the logs here. The stored station number comes from
        // grader.getGraderNumber().
        log.debug("📋 Updating grader: {} for farm: {} with session: {}", graderNumber, farmName, session.hashCode());

        // Find the resource item for the grader
        return resourceItemService.findByUUID(session, grader.getId())
                .chain(graderRI -> {
                    // The item is located by grader.getId(), so the grader must carry the id set
                    // by createGrader or toGrader. Unlike create, each call here replaces an
                    // existing classification value rather than reusing it.
                    return graderRI.addOrUpdateClassification(session, GraderClassifications.GraderStationNumber, null, grader.getGraderNumber() + "", system, identityToken)
                            .chain(() -> graderRI.addOrUpdateClassification(session, GraderClassifications.GraderStatus, null, grader.getStatus() + "", system, identityToken))
                            .chain(() -> {
                                // A null time skips the write. Any value stored earlier stays in
                                // place, so this method never clears a time field.
                                if (grader.getLastClearedTime() != null) {
                                    return graderRI.addOrUpdateClassification(session, GraderClassifications.GraderLastClearedTime, null, grader.getLastClearedTime().format(DateTimeFormatter.ISO_DATE_TIME), system, identityToken);
                                }
                                return Uni.createFrom().voidItem();
                            })
                            .chain(() -> {
                                if (grader.getLastStatsTime() != null) {
                                    return graderRI.addOrUpdateClassification(session, GraderClassifications.GraderLastStatsTime, null, grader.getLastStatsTime().format(DateTimeFormatter.ISO_DATE_TIME), system, identityToken);
                                }
                                return Uni.createFrom().voidItem();
                            })
                            .chain(() -> {
                                if (grader.getLastAckTime() != null) {
                                    return graderRI.addOrUpdateClassification(session, GraderClassifications.GraderLastAckTime, null, grader.getLastAckTime().format(DateTimeFormatter.ISO_DATE_TIME), system, identityToken);
                                }
                                return Uni.createFrom().voidItem();
                            })
                            .chain(() -> {
                                if (grader.getIdleSinceTime() != null) {
                                    return graderRI.addOrUpdateClassification(session, GraderClassifications.GraderIdleSinceTime, null, grader.getIdleSinceTime().format(DateTimeFormatter.ISO_DATE_TIME), system, identityToken);
                                }
                                return Uni.createFrom().voidItem();
                            })
                            .chain(() -> graderRI.addOrUpdateClassification(session, GraderClassifications.GraderStandardWeight1, null, grader.getStandardWeight1() + "", system, identityToken))
                            .chain(() -> graderRI.addOrUpdateClassification(session, GraderClassifications.GraderStandardWeight2, null, grader.getStandardWeight2() + "", system, identityToken))
                            .chain(() -> graderRI.addOrUpdateClassification(session, GraderClassifications.GraderStandardWeight3, null, grader.getStandardWeight3() + "", system, identityToken))
                            .chain(() -> graderRI.addOrUpdateClassification(session, GraderClassifications.GraderStandardWeight4, null, grader.getStandardWeight4() + "", system, identityToken))
                            .chain(() -> graderRI.addOrUpdateClassification(session, GraderClassifications.GraderStandardWeight5, null, grader.getStandardWeight5() + "", system, identityToken))
                            .chain(() -> graderRI.addOrUpdateClassification(session, GraderClassifications.GraderStandardWeight6, null, grader.getStandardWeight6() + "", system, identityToken))
                            .chain(() -> graderRI.addOrUpdateClassification(session, GraderClassifications.GraderStandardWeight7, null, grader.getStandardWeight7() + "", system, identityToken))

                            .chain(() -> graderRI.addOrUpdateClassification(session, GraderClassifications.GraderFilter, null, grader.getFilter() + "", system, identityToken))
                            .chain(() -> graderRI.addOrUpdateClassification(session, GraderClassifications.GraderStatsDisplay, null, grader.getStatsDisplayMode() + "", system, identityToken))
                            .chain(() -> graderRI.addOrUpdateClassification(session, GraderClassifications.GraderStyleDisplay, null, grader.getStyle() + "", system, identityToken))
                            .chain(() -> graderRI.addOrUpdateClassification(session, GraderClassifications.GraderWasteTare, null, grader.getWasteTare() + "", system, identityToken))
                            .chain(() -> graderRI.addOrUpdateClassification(session, GraderClassifications.GraderSignalStrength, null, grader.getSignal() + "", system, identityToken))
                            .chain(() -> graderRI.addOrUpdateClassification(session, GraderClassifications.GraderSerial, null, Strings.nullToEmpty(grader.getSerial()), system, identityToken))
                            .chain(() -> graderRI.addOrUpdateClassification(session, GraderClassifications.GraderModule, null, Strings.nullToEmpty(grader.getModule()), system, identityToken))
                            .chain(() -> graderRI.addOrUpdateClassification(session, GraderClassifications.GraderFirmware, null, Strings.nullToEmpty(grader.getFirmware()), system, identityToken))
                            .chain(() -> graderRI.addOrUpdateClassification(session, GraderClassifications.GraderEnabled, null, grader.isEnabled() + "", system, identityToken))
                            .chain(() -> updateCache(session,farmName, farm, packshedName, graderNumber, grader,system,identityToken))
                            .map(g -> {
                                // g is the grader that updateCache returns, which is the same
                                // grader passed in.
                                log.info("✅ Updated grader: {} for farm: {}", graderNumber, farmName);
                                return g;
                            });
                })
                .onFailure().invoke(failure -> log.error("❌ Error updating grader: {} for farm: {}", graderNumber, farmName, failure));
    }

    @Override
    public Uni<Grader> findGrader(Session session,
                                 String farmName,
                                 Farm farm,
                                 String packshedName,
                                 PackingShed packingShed,
                                 Server server,
                                 Integer graderNumber, 
                                 ISystems<?,?> system, 
                                 UUID... identityToken)
    {
        // farm, packingShed and server reach only toGrader or the logs. The lookup itself is by
        // resource item type, classification and number.
        log.debug("📋 Finding grader: {} for farm: {} with session: {}", graderNumber, farmName, session.hashCode());
        // The number is turned into text the same way createGrader stored it, so 7 is matched
        // against the stored value "7".
        return resourceItemService.findByClassification(session,
                GraderMasterResourceItemTypes.Grader.toString(),
                    GraderClassifications.GraderStationNumber.toString(),
                    graderNumber + "",system,identityToken
            )
            .chain(byClassification -> {
                // No match gives a null item, not a failure, so callers must check the result for
                // null.
                if(byClassification == null) {
                    log.warn("⚠️ No grader found with number: {} for farm: {}", graderNumber, farmName);
                    return Uni.createFrom().nullItem();
                }
                // Conversion reuses the shared path, so a row that fails to parse also comes back
                // as null.
                return toGrader(session, farm, server, byClassification, system, identityToken);
            })
            .onItem().invoke(grader -> {
                // A null result already logged its own warning, so only real hits are reported as
                // found.
                if (grader != null) {
                    log.info("✅ Found grader: {} for farm: {}", graderNumber, farmName);
                }
            })
            .onFailure().invoke(failure -> log.error("❌ Error finding grader: {} for farm: {}", graderNumber, farmName, failure));
    }

    @Override
    public Uni<Grader> toGrader(Session session, String farmName, Farm farm, String packshedName, PackingShed packingShed, Server server, Integer stationNumber, Grader graderWithRI, ISystems<?,?> system, UUID... identityToken)
    {
        // farmName, packshedName, packingShed and stationNumber are only logged. graderWithRI must
        // carry a resource item id, because the grader's current stored state is reloaded from the
        // database rather than taken from this object.
        log.debug("📋 Converting to grader: {} for farm: {} with session: {}", stationNumber, farmName, session.hashCode());

        // Find the resource item for the grader by UUID
        return resourceItemService.findByUUID(session, graderWithRI.getId())
                .chain(resourceItem -> toGrader(session, farm, server, resourceItem, system, identityToken));
    }

    @Override
    public Uni<Grader> toGrader(Session session, Farm farm, Server server, IResourceItem<?,?> graderRI, ISystems<?,?> system, UUID... identityToken)
    {
        // farm.getName() is dereferenced before the null check below, so farm must be non-null
        // even when graderRI is null.
        log.debug("📋 Converting resource item to grader for farm: {} with session: {}", farm.getName(), session.hashCode());
        
        // A null item gives a null grader rather than a failure, which is what findGrader and
        // getAllGraders expect.
        if(graderRI == null) {
            log.warn("⚠️ Cannot convert null resource item to grader");
            return Uni.createFrom().nullItem();
        }
        
        // Use getClassificationsValuePivot to get all grader classification values
        return graderRI.builder(session).getClassificationsValuePivot(session,
                GraderClassifications.GraderStationNumber.toString(),
                graderRI.getId().toString(),system,identityToken,
                GraderClassifications.GraderStatus.toString(),
                GraderClassifications.GraderLastClearedTime.toString(),
                GraderClassifications.GraderLastStatsTime.toString(),
                GraderClassifications.GraderLastAckTime.toString(),
                GraderClassifications.GraderIdleSinceTime.toString(),
                GraderClassifications.GraderStandardWeight1.toString(),
                GraderClassifications.GraderStandardWeight2.toString(),
                GraderClassifications.GraderStandardWeight3.toString(),
                GraderClassifications.GraderStandardWeight4.toString(),
                GraderClassifications.GraderStandardWeight5.toString(),
                GraderClassifications.GraderStandardWeight6.toString(),
                GraderClassifications.GraderStandardWeight7.toString(),
                GraderClassifications.GraderFilter.toString(),
                GraderClassifications.GraderStatsDisplay.toString(),
                GraderClassifications.GraderStyleDisplay.toString(),
                GraderClassifications.GraderWasteTare.toString(),
                GraderClassifications.GraderSignalStrength.toString(),
                GraderClassifications.GraderSerial.toString(),
                GraderClassifications.GraderModule.toString(),
                GraderClassifications.GraderFirmware.toString(),
                GraderClassifications.GraderEnabled.toString()
        )
        .map(values -> {
            // An empty result also gives null, and the chain below then returns null without
            // loading checksums.
            if(values.isEmpty()) {
                log.warn("⚠️ No classification values found for grader");
                return null;
            }
            // Create grader from first row of results
            Grader grader = new Grader();
            // Only the first row is read. Index 0 is not used, and indices 1 to 22 follow the
            // order of the 22 classification names passed above, StationNumber first, so
            // reordering those names means renumbering every index here.
            Object[] row = values.get(0);
            try {
                // A null cell throws here. Every exception in this block is caught below and turns
                // the whole grader into null.
                grader.setGraderNumber(Integer.parseInt(row[1].toString()));  // StationNumber
                grader.setStatus(GraderStatus.valueOf(row[2].toString()),true);       // Status
                // LocalDateTime.parse reads the text that ISO_DATE_TIME writes for a LocalDateTime
                // in create and update, because no offset or zone is appended. A time that was
                // never written (an empty cell) stays unset.
                if (row[3] != null && !Strings.isNullOrEmpty(row[3].toString()))
                    grader.setLastClearedTime(LocalDateTime.parse(row[3].toString()));  // LastClearedTime
                // Each optional time is read only when its cell holds text, matching createGrader,
                // which skips unset times.
                if (row[4] != null && !Strings.isNullOrEmpty(row[4].toString()))
                    grader.setLastStatsTime(LocalDateTime.parse(row[4].toString()));   // LastStatsTime
                if (row[5] != null && !Strings.isNullOrEmpty(row[5].toString()))
                    grader.setLastAckTime(LocalDateTime.parse(row[5].toString()));     // LastAckTime
                if (row[6] != null && !Strings.isNullOrEmpty(row[6].toString()))
                    grader.setIdleSinceTime(LocalDateTime.parse(row[6].toString()));   // IdleSinceTime
                // Double.parseDouble reads the text that concatenation wrote, for example "12.5"
                // gives 12.5. A null or non-numeric cell ends the conversion through the catch.
                grader.setStandardWeight1(Double.parseDouble(row[7].toString()));  // StandardWeight1
                grader.setStandardWeight2(Double.parseDouble(row[8].toString()));  // StandardWeight2
                grader.setStandardWeight3(Double.parseDouble(row[9].toString()));  // StandardWeight3
                grader.setStandardWeight4(Double.parseDouble(row[10].toString())); // StandardWeight4
                grader.setStandardWeight5(Double.parseDouble(row[11].toString())); // StandardWeight5
                grader.setStandardWeight6(Double.parseDouble(row[12].toString())); // StandardWeight6
                grader.setStandardWeight7(Double.parseDouble(row[13].toString())); // StandardWeight7
                // The integer fields were stored by concatenating an Integer, so "3" parses back
                // to 3. Text such as "null" throws a NumberFormatException and the grader becomes
                // null.
                grader.setFilter(Integer.parseInt(row[14].toString()));            // Filter
                grader.setStatsDisplayMode(Integer.parseInt(row[15].toString()));  // StatsDisplay
                grader.setStyle(Integer.parseInt(row[16].toString()));             // StyleDisplay
                grader.setWasteTare(Double.parseDouble(row[17].toString()));       // WasteTare
                grader.setSignal(Integer.parseInt(row[18].toString()));            // SignalStrength
                // Serial, module and firmware were stored through nullToEmpty, so a grader saved
                // with no serial reads back an empty string, not null.
                grader.setSerial(row[19].toString());                              // Serial
                grader.setModule(row[20].toString());                              // Module
                grader.setFirmware(row[21].toString());                            // Firmware
                // Boolean.parseBoolean never throws. Any text other than "true" in any letter case
                // reads as false.
                grader.setEnabled(Boolean.parseBoolean(row[22].toString()));       // Enabled
                // The id comes from the resource item itself, which keeps the grader addressable
                // by the id-based lookups.
                grader.setId(graderRI.getId());
                
                log.debug("Converted resource item to grader: {}", grader.getGraderNumber());
                
                // Return the grader object (not a Uni)
                return grader;
            } catch(Exception e) {
                // Parse failures are logged and reported as null rather than as a failed Uni, so
                // one bad row cannot fail a caller that loads many graders.
                log.error("❌ Error parsing grader data", e);
                return null;
            }
        })
                .chain(grader -> {
                    // Skips the checksum lookups for a grader that could not be built.
                    if(grader == null) {
                        return Uni.createFrom().nullItem();
                    }
                    
                    // Now load and set the material and pack instruction checksums
                    return getGraderMaterialChecksums(session, grader, system, identityToken)
                            .chain(materialChecksums -> {
                                // The pack-instruction lookup starts only after the material
                                // lookup completes, keeping one operation at a time on the
                                // session. Both lookups recover to empty maps, so neither can fail
                                // the conversion.
                                return getGraderPackInstructionChecksums(session, grader, system, identityToken)
                                        .map(packInstructionChecksums -> {
                                            // Keys are rule ids. Ids that the farm has no pack
                                            // instruction for are skipped.
                                            packInstructionChecksums.forEach((k,v) -> {
                                                PackInstruction pi = farm.getPackInstruction(k);
                                                if(pi != null) {
                                                    // Side effect on the caller's farm: each matching
                                                    // pack instruction records this grader's checksum
                                                    // under the grader number.
                                                    pi.addGraderChecksum(grader.getGraderNumber(), v);
                                                }
                                            });
                                            log.info("✅ Converted resource item to grader: {} with {} material checksums and {} pack instruction checksums", 
                                                    grader.getGraderNumber(), materialChecksums.size(), packInstructionChecksums.size());
                                            return grader;
                                        });
                            });
                })
                .onFailure().invoke(failure -> log.error("❌ Error converting resource item to grader", failure));
    }
    
    /**
     * Gets material checksums for a grader
     *
     */
    public Uni<Map<UUID, Integer>> getGraderMaterialChecksums(Session session, 
                                                                   Grader grader, ISystems<?,?> system, UUID... identityToken)
    {
        // Lists the product-to-grader links classified as material checksums and maps each product
        // id to the link's numeric value.
        log.debug("📋 Getting material checksums for grader: {} with session: {}", grader.getGraderNumber(), session.hashCode());

        // The resource item is re-read by id, so the grader must already have the id that
        // createGrader or toGrader set. A failure anywhere is logged and replaced by an empty map.
        return resourceItemService.findByUUID(session,grader.getId())
                        .chain(graderRI -> {
                            // The product is the primary side of each link and the grader's
                            // resource item the secondary. addMaterialChecksum writes links in the
                            // same direction.
                            return productService.findProductByResourceItem(session,graderRI, GraderClassifications.GraderMaterialChecksum.toString(),null, system, identityToken)
                                    .map(productChecksums -> {
                                        Map<UUID, Integer> materialChecksums = new HashMap<>();
                                        for (IRelationshipValue<IProduct<?,?>, IResourceItem<?,?>, ?> productChecksum : productChecksums) {
                                            // A checksum written as "1234" by addMaterialChecksum
                                            // is read back here as 1234. If two links share a
                                            // product id, the later one in iteration order
                                            // overwrites the earlier.
                                            materialChecksums.put(productChecksum.getPrimary().getId(), productChecksum.getValueAsNumber());
                                        }
                                        log.debug("Retrieved {} material checksums for grader: {}", materialChecksums.size(), grader.getGraderNumber());
                                        return materialChecksums;
                                    });
                        })
                        .onFailure().invoke(failure -> log.error("❌ Error getting material checksums for grader: {}", grader.getGraderNumber(), failure))
                .onFailure().recoverWithItem(() -> new HashMap<>());
    }

    /**
     * Gets pack instruction checksums for a grader
     *
     */
    public Uni<Map<UUID, Integer>> getGraderPackInstructionChecksums(Session session,
                                                                          Grader grader, ISystems<?,?> system, UUID... identityToken)
    {
        // Same shape as the material lookup, but over rule links, so the keys are pack instruction
        // rule ids.
        log.debug("📋 Getting pack instruction checksums for grader: {} with session: {}", grader.getGraderNumber(), session.hashCode());

        // A missing id or a failed lookup ends in an empty map rather than an error. toGrader
        // relies on this.
        return resourceItemService.findByUUID(session,grader.getId())
                .chain(graderRI -> {
                    // addPackInstructionChecksum writes links under this classification, with the
                    // rule as primary.
                    return rulesService.findRulesByResourceItem(session,graderRI, GraderClassifications.GraderPackInstructionChecksum.toString(),null, system, identityToken)
                            .map(ruleChecksums -> {
                                Map<UUID, Integer> packInstructionChecksums = new HashMap<>();
                                for (IRelationshipValue<IRules<?,?>, IResourceItem<?,?>, ?> ruleChecksum : ruleChecksums) {
                                    // Keys are the ids that toGrader passes to
                                    // farm.getPackInstruction, so they must be the same ids the
                                    // farm uses for its pack instructions.
                                    packInstructionChecksums.put(ruleChecksum.getPrimary().getId(), ruleChecksum.getValueAsNumber());
                                }
                                log.debug("Retrieved {} pack instruction checksums for grader: {}", packInstructionChecksums.size(), grader.getGraderNumber());
                                return packInstructionChecksums;
                            });
                })
                .onFailure().invoke(failure -> log.error("❌ Error getting pack instruction checksums for grader: {}", grader.getGraderNumber(), failure))
                .onFailure().recoverWithItem(() -> new HashMap<>());
    }

    /**
     * Gets pack group instruction checksums for a grader
     *
     */
    public Uni<Map<UUID, Integer>> getGraderPackGroupInstructionChecksums(Session session,
                                                                           Grader grader, ISystems<?,?> system, UUID... identityToken)
    {
        // Reads rule links classified as pack group checksums, using the same recovery to an empty
        // map on failure.
        log.debug("📋 Getting pack group instruction checksums for grader: {} with session: {}", grader.getGraderNumber(), session.hashCode());

        return resourceItemService.findByUUID(session,grader.getId())
                .chain(graderRI -> {
                    // Only links stored under the pack group checksum classification are returned.
                    return rulesService.findRulesByResourceItem(session,graderRI, GraderClassifications.GraderPackGroupChecksum.toString(),null, system, identityToken)
                            .map(ruleChecksums -> {
                                Map<UUID, Integer> packGroupChecksums = new HashMap<>();
                                for (IRelationshipValue<IRules<?,?>, IResourceItem<?,?>, ?> ruleChecksum : ruleChecksums) {
                                    // A duplicate rule id keeps the value of the last link seen.
                                    packGroupChecksums.put(ruleChecksum.getPrimary().getId(), ruleChecksum.getValueAsNumber());
                                }
                                log.debug("Retrieved {} pack group instruction checksums for grader: {}", packGroupChecksums.size(), grader.getGraderNumber());
                                return packGroupChecksums;
                            });
                })
                .onFailure().invoke(failure -> log.error("❌ Error getting pack group instruction checksums for grader: {}", grader.getGraderNumber(), failure))
                .onFailure().recoverWithItem(() -> new HashMap<>());
    }

    @Override
    public Uni<Grader> addMaterialChecksum(Session session, Farm farm, Grader grader, Material material, Integer checksum, ISystems<?,?> system, UUID... identityToken)
    {
        // Persists the checksum as a product-to-grader link whose value is the checksum text. It
        // is then read back through getGraderMaterialChecksums.
        log.debug("📋 Adding material checksum for grader: {} with session: {}", grader.getGraderNumber(), session.hashCode());
        // The grader's item and the material's product are loaded in sequence. Unlike the read
        // methods, a failure here is not recovered and reaches the caller.
        return resourceItemService.findByUUID(session, grader.getId())
                .chain(resourceItem -> material.getDb(session)
                        .chain(product -> product.addOrUpdateResourceItem(session, GraderClassifications.GraderMaterialChecksum.toString(), resourceItem, null, checksum + "", system, identityToken)))
                .replaceWith(grader);
    }

    @Override
    public Uni<Grader> addPackGroupChecksum(Session session, Farm farm, Grader grader, PackInstructionGroup group, Integer checksum, ISystems<?,?> system, UUID... identityToken)
    {
        // farm and group are dereferenced directly, so both must be non-null. session, system and
        // identityToken are not used.
        log.debug("📋 Adding pack group checksum for grader: {} with session: {}", grader.getGraderNumber(), session.hashCode());
        PackingShed<?> ps = farm.getSystemPackingShed();
        ps.getGrader(grader.getGraderNumber());
        // The checksum is recorded only on the in-memory group, keyed by grader number. Nothing is
        // written to the database by this method.
        group.getGraderChecksums().put(grader.getGraderNumber(), checksum);

        // The grader is returned unchanged.
        return Uni.createFrom().item(grader);
    }

    @Override
    public Uni<Grader> addPackInstructionChecksum(Session session, Farm farm, Grader grader, PackInstruction packInstruction, Integer checksum, ISystems<?,?> system, UUID... identityToken)
    {
        // Writes a rule-to-grader link holding the checksum, then mirrors it into the in-memory
        // pack instruction and passes the grader through updateCache.
        log.debug("📋 Adding pack instruction checksum for grader: {} with session: {}", grader.getGraderNumber(), session.hashCode());
        // The supplier returns a Uni of the pack instruction's rules. The result is therefore a
        // Uni of a Uni, which flatMap below unwraps.
        return Uni.createFrom().item(() -> {
                    // When the pack instruction has no loaded rules but does have an id, its rules
                    // are looked up by that id instead.
                    if (packInstruction.getDb(session) == null && packInstruction.getId() != null) {
                        return rulesService.find(session, packInstruction.getId());
                    }

                    // getDb is called a second time here, so the value used is whatever it returns
                    // on this call.
                    return packInstruction.getDb(session);
                }).flatMap(piRulesUni -> {
                    // piRulesUni is the Uni of the pack instruction's rules; chain on it to keep the flow reactive
                    return resourceItemService.findByUUID(session, grader.getId())
                            .chain(resourceItem ->
                                    piRulesUni.chain(piRules ->
                                            piRules.addOrUpdateResourceItem(
                                                    session,
                                                    GraderClassifications.GraderPackInstructionChecksum.toString(),
                                                    resourceItem,
                                                    null,
                                                    checksum + "",
                                                    system,
                                                    identityToken
                                            )
                                                    .map(v -> {
                                                        // The in-memory checksum is recorded only after the
                                                        // link write succeeds. A failed write leaves the
                                                        // pack instruction unchanged.
                                                        packInstruction.addGraderChecksum(grader.getGraderNumber(), checksum);
                                                        // The packing shed is looked up only to pass its
                                                        // name on. When none is found, the name passed is
                                                        // null.
                                                        PackingShed<?> ps = farm.getPackingShed(getSystemPackingShedId());
                                                        // updateCache returns a Uni, so this map yields a
                                                        // Uni of a Uni, and the flatMap that follows unwraps
                                                        // it into the grader.
                                                        return updateCache(session, farm.getName(), farm, ps == null ? null : ps.getName(), grader.getGraderNumber(), grader, system, identityToken);
                                                    })
                                                    .flatMap(uni -> uni)
                                    )
                            );
                })
                .onFailure().invoke(failure -> log.error("❌ Error adding pack instruction checksum for grader: {}", grader.getGraderNumber(), failure));
    }

    @Override
    public Uni<Void> removeFromCache(Session session, String farmName, Farm farm, String packshedName, Integer stationNumber, ISystems<?,?> system, UUID... identityToken)
    {
        // The call is only logged, and completion is signalled with a void item.
        log.debug("📋 Removing grader: {} from cache for farm: {} with session: {}", stationNumber, farmName, session.hashCode());
        // No stored or in-memory grader data is changed by this method.
        return Uni.createFrom().voidItem();
    }

    @Override
    public Uni<Grader> updateCache(Session session, String farmName, Farm farm, String packshedName, Integer stationNumber, Grader grader, ISystems<?,?> system, UUID... identityToken)
    {
        // The call is only logged. updateGrader and addPackInstructionChecksum route their result
        // through this method.
        log.debug("📋 Updating cache for grader: {} for farm: {} with session: {}", stationNumber, farmName, session.hashCode());
        // The same grader instance is returned as given, so callers chaining on it get their own
        // object back.
        return Uni.createFrom().item(grader);
    }
}
