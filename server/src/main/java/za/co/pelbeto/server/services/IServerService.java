/*
 * Declares a lookup of the ComPortType for a numbered com port on a farm, plus adding a Grader to
 * a Server and updating that server's cache entry. Each call takes the caller's Mutiny.Session and
 * an ISystems with optional UUID identity tokens, and answers with a Mutiny Uni.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.cerial.enumerations.ComPortType;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packshed.PackingShed;

public interface IServerService<J extends IServerService<J>>
{
    Uni<ComPortType> getTypeForComPort(Mutiny.Session session, Farm farm, int comPortNumber, ISystems<?, ?> system, UUID... identityToken);

    /**
     * The server number is a boxed Integer, so unlike a primitive int it can arrive as null.
     */
    Uni<Server> addGrader(Mutiny.Session session, String farmName, Farm farm, String packshedName, PackingShed packingShed, Integer serverNumber, Server server, Grader grader, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Takes the same farm, packshed and boxed server number arguments as addGrader, but no Grader.
     */
    Uni<Server> updateCache(Mutiny.Session session, String farmName, Farm farm, String packshedName, PackingShed packingShed, Integer serverNumber, Server server, ISystems<?, ?> system, UUID... identityToken);
}
