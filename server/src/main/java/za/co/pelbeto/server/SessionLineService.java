/*
 * Records grader activity for packing sessions through the injected arrangement, event and
 * resource item services. Each call runs as one sequential Mutiny chain on the caller's Hibernate
 * Reactive session. A weighed measurement unit becomes an event with one classification per
 * reading, followed by a resource item holding the serialized unit. A session line becomes an
 * arrangement under the packing session's arrangement, with a name classification and three
 * resource items for scale, barcode and waste results. Updating a line rewrites its name and
 * optional status and overwrites the data of those same three items in place, so the update
 * expects the arrangement and items that creation makes.
 */
package za.co.pelbeto.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.IEventService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.classifications.DefaultClassifications;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import io.smallrye.mutiny.Uni;

import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.GraderArrangementTypes;
import za.co.pelbeto.server.dbfields.GraderEventTypes;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;
import za.co.pelbeto.server.services.ISessionLineService;

/**
 * One instance is shared by all callers. It keeps no per-call state, only the injected services,
 * and everything else arrives through the method parameters.
 */
@Singleton
@Log4j2
public class SessionLineService implements ISessionLineService<SessionLineService>, IUWESystem
{

    /**
     * Creates the result and measurement unit resource items, and overwrites their data when a
     * line is updated.
     */
    @Inject
    private IResourceItemService<?> resourceItemService;

    /**
     * Creates, finds and links line arrangements. Later steps use its lookup by id to get back to
     * an arrangement once the chain's value has become the SessionLine.
     */
    @Inject
    private IArrangementsService<?> arrangementsService;

    /**
     * Creates the UnitWeighed event that a measurement unit's readings are classified on.
     */
    @Inject
    private IEventService<?> eventService;


    /**
     * Creates an event keyed by the unit's id and adds twelve classifications to it, one after
     * another. It then attaches the event to the unit and saves the serialized unit as a resource
     * item. Each step waits for the previous one, so the first failure skips everything after it
     * and fails the returned Uni. The station is only read for its number and is returned as the
     * same instance.
     */
    @Override
    public Uni<Station<?>> addMeasurementUnitToStation(Mutiny.Session session,
                                                       Farm<?> farm,
                                                       PackingSession<?> packingSession,
                                                       Station<?> station,
                                                       PackingMeasurementUnit measurementUnit,
                                                       ISystems<?, ?> system, UUID... identityToken)
    {
        // The session's hash code only shows in the log which reactive session the call ran on.
        log.trace("📋 Adding measurement unit event to station: {} with session: {}",
                station.getStationNumber(), session.hashCode());

        // Ensure the measurement unit has an ID
        if (measurementUnit.getId() == null)
        {
            // The generated id stays on the caller's object, so after the call the caller holds
            // the id that keys the event.
            measurementUnit.setId(UUID.randomUUID());
        }

        // Every value is turned into text by string concatenation, so a kgs of 12.5 is stored as
        // "12.5", a waste flag of false as "false", and a null object value as "null". A null
        // created date makes the formatter throw inside its lambda, which Mutiny turns into a
        // failure of the whole call before any later classification is written.
        return eventService
                .createEvent(session,
                        GraderEventTypes.UnitWeighed.toString(),
                        measurementUnit.getId(),
                        system,
                        identityToken)
                .chain(event -> event.addClassification(session,
                                PackingSessionClassifications.MeasurementUnitGeneratedByString.toString(),
                                "" + measurementUnit.getGeneratedByString(),
                                system, identityToken)
                        .chain(e -> event.addClassification(session,
                                PackingSessionClassifications.MeasurementUnit.toString(),
                                "",
                                system, identityToken))
                        .chain(e -> event.addClassification(session,
                                PackingSessionClassifications.MeasurementUnitCreatedDate.toString(),
                                "" + DateTimeFormatter.ISO_DATE_TIME.format(measurementUnit.getCreatedDate()),
                                system, identityToken))
                        .chain(e -> event.addClassification(session,
                                PackingSessionClassifications.MeasurementUnitIsBarcode.toString(),
                                "" + measurementUnit.isBarcode(),
                                system, identityToken))
                        .chain(e -> event.addClassification(session,
                                PackingSessionClassifications.MeasurementUnitIsWaste.toString(),
                                "" + measurementUnit.isWaste(),
                                system, identityToken))
                        .chain(e -> event.addClassification(session,
                                PackingSessionClassifications.MeasurementUnitSessionId.toString(),
                                "" + String.valueOf(packingSession.getId()),
                                system, identityToken))
                        .chain(e -> event.addClassification(session,
                                PackingSessionClassifications.MeasurementUnitStationId.toString(),
                                "" + measurementUnit.getStationNumber(),
                                system, identityToken))
                        .chain(e -> event.addClassification(session,
                                PackingSessionClassifications.MeasurementUnitPackInstructionId.toString(),
                                "" + measurementUnit.getPackInstructionFileNumber(),
                                system, identityToken))
                        .chain(e -> event.addClassification(session,
                                PackingSessionClassifications.MeasurementUnitKgs.toString(),
                                "" + measurementUnit.getKgs(),
                                system, identityToken))
                        .chain(e -> event.addClassification(session,
                                PackingSessionClassifications.MeasurementUnitRunningKgs.toString(),
                                "" + measurementUnit.getRunningKgs(),
                                system, identityToken))
                        .chain(e -> event.addClassification(session,
                                PackingSessionClassifications.MeasurementUnitCount.toString(),
                                "" + measurementUnit.getCount(),
                                system, identityToken))
                        .chain(e -> event.addClassification(session,
                                PackingSessionClassifications.MeasurementUnitRunningCount.toString(),
                                "" + measurementUnit.getRunningCount(),
                                system, identityToken))

                        .map(e -> {
                            // This runs only after all twelve classifications succeed and before
                            // the serialization below, so the unit is serialized with its event
                            // already set. The last classification result stays the chain's value,
                            // and the next step ignores it.
                            measurementUnit.setEvent(event);
                            return e;
                        })
                )
                .chain(ignored -> {
                    // The try covers only serialization and building the create call. A failure
                    // that the returned Uni emits later passes down the chain and never reaches
                    // this catch.
                    try
                    {
                        // The unit is written as text and encoded as UTF-8 bytes, which become the
                        // resource item's data.
                        byte[] data = writeValueAsString(measurementUnit)
                                .getBytes(StandardCharsets.UTF_8);

                        return resourceItemService.create(session,
                                PackingSessionClassifications.MeasurementUnit.toString(),
                                null,
                                PackingSessionClassifications.MeasurementUnit.toString(),
                                data,
                                system, identityToken);
                    }
                    catch (Exception e)
                    {
                        log.error("❌ Error serializing measurement unit event", e);
                        // Returning a failed Uni instead of throwing keeps the error in the
                        // reactive chain, so the failure logger below still runs.
                        return Uni.createFrom().failure(e);
                    }
                })
                .map(ri -> station)
         .onItem().invoke(updatedStation -> {
              // Success and failure are only logged here, and the item or error passes through
              // unchanged.
              log.trace("✅ Added measurement unit event to station: {}", station.getStationNumber());
         }).onFailure().invoke(error -> {
                  log.error("❌ Error adding measurement unit event to station: {}", station.getStationNumber(), error);
         }).map(result -> result);
    }

    /**
     * Builds the line arrangement, links it as a child of the session's arrangement, adds its name
     * classification, and then stores scale, barcode and waste results as three resource items. Each
     * step runs in sequence on the same session.
     */
    @Override
    public Uni<SessionLine> createSessionLine(Mutiny.Session session,
                                              String farmName,
                                              Farm<?> farm,
                                              String packshedName,
                                              PackingShed<?> packingShed,
                                              String lineName,
                                              PackingSession<?> packingSession,
                                              SessionLine line,
                                              ISystems<?, ?> system, UUID... identityToken)
    {
        // The session hash code here also only correlates log lines with a session.
        log.debug("📋 Creating session line: {} for farm: {}, packshed: {}, session: {}",
                lineName, farmName, packshedName, session.hashCode());

        // The line's own id is the arrangement key; a line without one gets a random id first. The
        // later resource item steps look the arrangement up again by sessionLine.getId().
        if (line.getId() == null)
        {
            line.setId(UUID.randomUUID());
        }
        // The arrangement must exist before anything refers to it. It is keyed by the line's id
        // and carries no classification value.
        return arrangementsService
                .create(session,
                        GraderArrangementTypes.PackingSessionLine.toString(),
                        line.getId(),
                        DefaultClassifications.NoClassification.classificationValue(),
                        lineName,
                        system, identityToken)
                .chain(lineArrangement -> arrangementsService.find(session, packingSession.getId())
                        .chain(sessionArrangement -> sessionArrangement.addChild(session, lineArrangement,
                        PackingSessionClassifications.PackingSessionLineClassifications.toString(),
                        lineName,
                        system, identityToken)).onItemOrFailure().transform((item, throwable) -> {
                    // This transform ignores both the addChild result and any failure from the
                    // session lookup or the linking. The chain therefore always goes on with the
                    // new line arrangement, and only the later steps can fail the call from here
                    // on.
                    return lineArrangement;
                }))
                .chain(lineArrangement -> lineArrangement.addOrReuseClassification(session,
                                PackingSessionClassifications.PackingSessionLineName.toString(),
                                lineName,
                                system, identityToken)
                        .map(la -> line)
                )
                .chain(sessionLine -> {
                    // The step creates a resource item with its own random UUID and the line id as
                    // text. It then finds the line arrangement again by that id, because the
                    // chain's value is now the SessionLine, and attaches the item under the scale
                    // classification. For a line with id L, the three result items get three
                    // different fresh ids, and each carries L as text.
                    byte[] data = writeValueAsBytes(sessionLine.getScaleResults());

                    return resourceItemService
                            .create(session,
                                    PackingSessionClassifications.PackingSessionLineScaleResults.toString(),
                                    java.util.UUID.randomUUID(),
                                    sessionLine.getId().toString(),
                                    data,
                                    system, identityToken)
                            .chain(newResourceItem -> arrangementsService.find(session, sessionLine.getId())
                                    .chain(arr -> arr.addOrUpdateResourceItem(session, PackingSessionClassifications.PackingSessionLineScaleResults.toString(),
                                            newResourceItem,
                                            lineName,
                                            lineName,
                                            system, identityToken))
                                    .map(ignored -> sessionLine));
                })
                .chain(sessionLine -> {
                    // This follows the scale step's pattern with the barcode results. It only runs
                    // if the scale item was created and attached.
                    byte[] data = writeValueAsBytes(sessionLine.getBarcodeResults());

                    return resourceItemService
                            .create(session,
                                    PackingSessionClassifications.PackingSessionLineBarcodeResults.toString(),
                                    java.util.UUID.randomUUID(),
                                    sessionLine.getId().toString(),
                                    data,
                                    system, identityToken)
                            .chain(newResourceItem -> arrangementsService.find(session, sessionLine.getId())
                                    .chain(arr -> arr.addOrUpdateResourceItem(session, PackingSessionClassifications.PackingSessionLineBarcodeResults.toString(),
                                            newResourceItem,
                                            lineName,
                                            lineName,
                                            system, identityToken))
                                    .map(ignored -> sessionLine));
                })
                .chain(sessionLine -> {
                    // This is the last step and follows the same pattern with the waste results.
                    // Its SessionLine, the same object passed in as line, is the method's result.
                    byte[] data = writeValueAsBytes(sessionLine.getWasteResults());

                    return resourceItemService
                            .create(session,
                                    PackingSessionClassifications.PackingSessionLineWasteResults.toString(),
                                    java.util.UUID.randomUUID(),
                                    sessionLine.getId().toString(),
                                    data,
                                    system, identityToken)
                            .chain(newResourceItem -> arrangementsService.find(session, sessionLine.getId())
                                    .chain(arr -> arr.addOrUpdateResourceItem(session, PackingSessionClassifications.PackingSessionLineWasteResults.toString(),
                                            newResourceItem,
                                            lineName,
                                            lineName,
                                            system, identityToken))
                                    .map(ignored -> sessionLine));
                });
    }

    /**
     * Applies a new name and an optional status to an existing line, then overwrites the stored
     * scale, barcode and waste data. Unlike creation, a line with a null id is not given one here;
     * it is looked up as it is.
     */
    @Override
    public Uni<SessionLine> updateSessionLine(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
            PackingShed<?> packingShed, String lineName,
            PackingSession<?> packingSession, SessionLine line, ISystems<?, ?> system, UUID... identityToken)
    {
        log.debug("📋 Updating session line: {} for farm: {}, packshed: {}, session: {}",
                lineName, farmName, packshedName, session.hashCode());

        // The name is set on the caller's object before any database step, so it stays changed
        // even if a later step fails.
        line.setName(lineName);

        return arrangementsService
                .find(session, line.getId())
                .chain(lineArrangement ->
                        lineArrangement.addOrUpdateClassification(session,
                                PackingSessionClassifications.PackingSessionLineName.name(),
                                lineName,
                                system, identityToken)
                                .chain(la ->
                                {
                                    // A null status leaves any stored status classification
                                    // untouched and passes on the name update's result. A line
                                    // with a null status therefore only has its name written.
                                    if (line.getStatus() == null)
                                    {
                                        return Uni.createFrom().item(la);
                                    }
                                    return lineArrangement.addOrUpdateClassification(session,
                                            PackingSessionClassifications.PackingSessionLineStatus.name(),
                                            line.getStatus().toString(),
                                            system, identityToken);
                                })
                                .map(la -> line)
                )
                .chain(sessionLine ->
                {
                    // Only an exception thrown while serializing or building the chain lands in
                    // this catch. It is logged, and the step returns the line, so the scale data
                    // keeps its old stored value while the update carries on. Lookup or write
                    // failures come through the Uni instead and fail the whole update.
                    try
                    {
                        // The default ObjectMapper is fetched from the Guice context on each call,
                        // and its text output is encoded as UTF-8 bytes.
                        byte[] data = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                .writeValueAsString(sessionLine.getScaleResults())
                                .getBytes(StandardCharsets.UTF_8);

                        return arrangementsService.find(session, line.getId())
                                .chain(arr -> arr.findResourceItem(session,
                                        PackingSessionClassifications.PackingSessionLineScaleResults.name(), null, system,
                                        true, true, identityToken))
                                .chain(resourceItemRelationship ->
                                {
                                    // The relationship's secondary side is the stored result item.
                                    // Only its data is replaced, so the item keeps the id it was
                                    // given when the line was created.
                                    IResourceItem<?, ?> riScale = resourceItemRelationship.getSecondary();
                                    // replaceWith discards the update's own result so that the
                                    // next step receives the SessionLine again.
                                    return resourceItemService.updateResourceData(session, data, riScale.getId())
                                            .replaceWith(sessionLine);
                                });
                    }
                    catch (Exception e)
                    {
                        log.error("❌ Error serializing scale totals", e);
                        return Uni.createFrom().item(sessionLine);
                    }
                })
                .chain(sessionLine ->
                {
                    try
                    {
                        byte[] data = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                .writeValueAsString(sessionLine.getBarcodeResults())
                                .getBytes(StandardCharsets.UTF_8);
                        // Here sessionLine and line are the same object, so this lookup finds the
                        // same arrangement as the scale step does.
                        return arrangementsService.find(session, sessionLine.getId())
                                .chain(arr -> arr.findResourceItem(session,
                                        PackingSessionClassifications.PackingSessionLineBarcodeResults.name(), null, system,
                                        true, true, identityToken))
                                .chain(resourceItemRelationship ->
                                {
                                    IResourceItem<?, ?> riBarcode = resourceItemRelationship.getSecondary();
                                    // As with scale, the barcode item is overwritten by id, and
                                    // the result is swapped back to the line.
                                    return resourceItemService.updateResourceData(session, data, riBarcode.getId())
                                            .replaceWith(sessionLine);
                                });
                    }
                    catch (Exception e)
                    {
                        log.error("❌ Error serializing barcode totals", e);
                        // A barcode serialization error is logged and skipped in the same way, so
                        // that item keeps its previous data.
                        return Uni.createFrom().item(sessionLine);
                    }
                })
                .chain(sessionLine ->
                {
                    try
                    {
                        // The waste step runs last. Its SessionLine, the caller's own line object,
                        // becomes the method's result.
                        byte[] data = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                .writeValueAsString(sessionLine.getWasteResults())
                                .getBytes(StandardCharsets.UTF_8);

                        return arrangementsService.find(session, sessionLine.getId())
                                .chain(arr -> arr.findResourceItem(session,
                                        PackingSessionClassifications.PackingSessionLineWasteResults.name(), null, system,
                                        true, true, identityToken))
                                .chain(resourceItemRelationship ->
                                {
                                    IResourceItem<?, ?> riWaste = resourceItemRelationship.getSecondary();
                                    // This overwrites the waste item's data in place, with the
                                    // same id rules as the scale and barcode items.
                                    return resourceItemService.updateResourceData(session, data, riWaste.getId())
                                            .replaceWith(sessionLine);
                                })
                                .onFailure().invoke(error ->
                                {
                                    // As with scale and barcode, a failed lookup or write fails the
                                    // update; the error is logged and passed on.
                                    log.error("❌ Error updating waste results", error);
                                });
                    }
                    catch (Exception e)
                    {
                        // If the waste totals cannot be serialized, the update still succeeds
                        // after the name, status, scale and barcode writes, and the stored waste
                        // data stays as it was.
                        log.error("❌ Error serializing waste totals", e);
                        return Uni.createFrom().item(sessionLine);
                    }
                });
    }
}
