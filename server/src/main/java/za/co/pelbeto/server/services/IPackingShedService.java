/*
 * Declares the reactive operations on packing sheds within a farm: creating, finding, converting
 * and updating a shed, and attaching scanners, servers and printers to it. Most calls locate the
 * shed by the farm's UUID together with the shed name, often alongside the PackingShed object
 * itself. findPackshed needs only the shed's own UUID. Results come back as Mutiny Uni values from
 * the caller's Mutiny.Session, and every call also takes an ISystems with optional UUID identity
 * tokens.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.Set;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.packshed.UWEGraderScannerDefinition;

public interface IPackingShedService<J extends IPackingShedService<J>>
{

    Uni<PackingShed<?>> createPackshed(Mutiny.Session session, UUID farmId, String packshedName, PackingShed<?> shed, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Scanners are keyed by an int port. removeScanner takes the same farm id, shed name, shed and
     * port arguments as this call.
     */
    Uni<PackingShed<?>> addScanner(Mutiny.Session session, UUID farmId, String packshedName, PackingShed<?> shed, int port, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingShed<?>> removeScanner(Mutiny.Session session, UUID farmId, String packshedName, PackingShed<?> shed, int port, ISystems<?, ?> system, UUID... identityToken);

    Uni<Set<UWEGraderScannerDefinition>> getScanners(Mutiny.Session session, UUID farmId, String packshedName, PackingShed<?> shed, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingShed<?>> addServer(Mutiny.Session session, UUID farmId, String packshedName, PackingShed<?> shed, Server server, ISystems<?, ?> system, UUID... identityToken);

    /**
     * The printer names come back as a Set, so each name appears at most once. Unlike the other
     * shed calls, this one takes no PackingShed object.
     */
    Uni<Set<String>> getAllPrinters(Mutiny.Session session, UUID farmId, String packshedName, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingShed<?>> addPrinter(Mutiny.Session session, UUID farmId, String packshedName, PackingShed<?> shed, String printerName, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Converts from a shed name and a PackingShed. The overload below works from an IInvolvedParty
     * and takes no name.
     */
    Uni<PackingShed<?>> toPackshed(Mutiny.Session session, UUID farmId, String packshedName, Farm<?> farm, PackingShed<?> shed, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingShed<?>> toPackshed(Mutiny.Session session, UUID farmId, Farm<?> farm, IInvolvedParty<?, ?> packshedIp, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingShed<?>> findPackshed(Mutiny.Session session, UUID packingShedId, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingShed<?>> updatePackshed(Mutiny.Session session, UUID farmId, String packshedName, PackingShed<?> packingShed, ISystems<?, ?> system, UUID... identityToken);
}
