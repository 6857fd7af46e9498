/*
 * Answers a serial-port question and keeps a server's grader list in step with stored data.
 * getTypeForComPort finds a serial port resource item by its port number and turns that item's
 * device type classification into a ComPortType. addGrader links a grader's resource item as a
 * child of the server connection's resource item, and only after that records the grader on the
 * Server object. updateCache emits the server unchanged.
 */
package za.co.pelbeto.server;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.cerialmaster.services.enumerations.CerialMasterClassifications;
import com.guicedee.activitymaster.cerialmaster.services.enumerations.CerialResourceItemTypes;
import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.cerial.enumerations.ComPortType;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.server.dbfields.GraderClassifications;
import za.co.pelbeto.server.services.IServerService;

/**
 * Default implementation of IServerService.
 * <p>
 * This service manages Server domain objects by mapping them to FSDM resource items
 * and their classifications.
 * </p>
 * <p>
 * Key features:
 * <ul>
 *   <li>Looks up the device type of a serial com port by its number</li>
 *   <li>Adds grader resource items as children of the server's resource item</li>
 *   <li>Keeps the graders cached on the Server object</li>
 * </ul>
 * </p>
 */
@Singleton
@Log4j2
public class ServerService implements IServerService<ServerService>
{
    @Inject
    private Vertx vertx;

    public ServerService()
    {
        // Default Constructor
    }

    /**
     * This resource item service is used by both lookup methods, to find items by classification
     * and by UUID.
     */
    @Inject
    private IResourceItemService<?> resourceItemService;


    /**
     * Emits null when no port has the given number, or when its device type is null or empty. The
     * number is matched as text, so port 3 is looked up with the value "3". A stored type that is
     * not the name of a ComPortType constant makes valueOf throw IllegalArgumentException inside
     * map, which fails the Uni.
     */
    @Override
    public Uni<ComPortType> getTypeForComPort(Mutiny.Session session, Farm farm, int comPortNumber, ISystems<?, ?> systems, UUID... identity) {
        log.debug("\ud83d\udccb Getting type for com port: {} with session: {}", comPortNumber, session.hashCode());
        return resourceItemService.findByClassification(session, CerialResourceItemTypes.SerialConnectionPort.toString(), CerialMasterClassifications.ComPortNumber.toString(), "" + comPortNumber, systems, identity)
                .chain(byClassification -> {
                    if(byClassification == null)
                    {
                        log.warn("\u26a0\ufe0f No com port found with number: {}", comPortNumber);
                        return Uni.createFrom().nullItem();
                    }
                    else
                    {
                        return byClassification
                                .findClassification(session, CerialMasterClassifications.ComPortDeviceType, systems, identity)
                                .map(IRelationshipValue::getValue)
                                .map(value -> {
                                    if (Strings.isNullOrEmpty(value)) {
                                        log.warn("\u26a0\ufe0f Empty device type for com port: {}", comPortNumber);
                                        return null;
                                    }
                                    return ComPortType.valueOf(value);
                                });
                    }
                })
                .onItem().invoke(type ->
                {
                    // The null outcomes above also reach this step, so the success line is logged
                    // only when a type was found.
                    if(type != null) {
                        log.info("\u2705 Found type: {} for com port: {}", type, comPortNumber);
                    }
                }
                )
                .onFailure().invoke(error ->
                        log.error("\u274c Error getting type for com port: {}", comPortNumber, error));
    }

    /**
     * Links the grader under the server connection's resource item, with the grader number as the
     * relationship value. When the connection has no id, the server is emitted as it is: no link
     * is made and the grader is not added to the server's cache.
     */
    @Override
    public Uni<Server> addGrader(Mutiny.Session session, String farmName, Farm farm, String packshedName, PackingShed packingShed, Integer serverNumber, Server server, Grader grader, ISystems<?, ?> systems, UUID... identity)
    {
        log.debug("\ud83d\udccb Adding grader: {} to server: {} with session: {}", grader.getGraderNumber(), serverNumber, session.hashCode());

        // Get the grader resource item from DB
        return resourceItemService.findByUUID(session, grader.getId())
                .chain(graderResource -> {

                    // Get the server resource item from DB
                    if (server.getConnection().getId() == null) {
                        log.warn("\u26a0\ufe0f Server connection ID is null for server: {}", serverNumber);
                        return Uni.createFrom().item(server);
                    }

                    // Add grader as child of server
                    return server.getConnection().getResourceItem(session)
                            .chain(serverResource -> {
                                // The in-memory server changes only inside map, after addChild
                                // succeeds, so a failed link leaves the cache as it was.
                                return serverResource.addChild(session, graderResource, GraderClassifications.Grader.toString(), ""+grader.getGraderNumber(), systems, identity)
                                        .map(ignored -> {
                                            // Update cache after successful database operation
                                            server.addGrader(grader, packingShed);
                                            // The emitted server is the same object that was
                                            // passed in, now holding the grader.
                                            return server;
                                        });
                            });

                })
                .onItem().invoke(updatedServer ->
                        log.info("\u2705 Added grader: {} to server: {}", grader.getGraderNumber(), serverNumber))
                .onFailure().invoke(error ->
                        log.error("\u274c Error adding grader: {} to server: {}", grader.getGraderNumber(), serverNumber, error));
    }

    /**
     * Does no database work: the given server is emitted as it is and trace-logged.
     */
    @Override
    public Uni<Server> updateCache(Mutiny.Session session, String farmName, Farm farm, String packshedName, PackingShed packingShed, Integer serverNumber, Server server, ISystems<?, ?> systems, UUID... identity)
    {
        log.trace("\ud83d\udccb Updating cache for server: {} with session: {}", serverNumber, session.hashCode());

        return Uni.createFrom().item(server)
                .onItem().invoke(updatedServer ->
                        log.trace("\u2705 Updated cache for server: {}", serverNumber))
                .onFailure().invoke(error ->
                        log.error("\u274c Error updating cache for server: {}", serverNumber, error));
    }

}
