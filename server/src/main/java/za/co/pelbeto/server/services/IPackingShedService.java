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

/**
 * Sheds are addressed by UUID throughout this interface, and the varargs UUIDs may be empty.
 */
public interface IPackingShedService<J extends IPackingShedService<J>>
{

    Uni<PackingShed<?>> createPackshed(Mutiny.Session session, UUID farm, String fsdmCheckPackingShedUWE, PackingShed<?> shed, ISystems<?, ?> system, UUID... system_codes);

    /**
     * addScanner and removeScanner take identical arguments, and both hand back the shed in place
     * of a success flag.
     */
    Uni<PackingShed<?>> addScanner(Mutiny.Session session, UUID fsdmPackingShedId, String scannerName, PackingShed<?> shed, int i, ISystems<?, ?> system, UUID... system_codes);

    Uni<PackingShed<?>> removeScanner(Mutiny.Session session, UUID fsdmPackingShedId, String scannerName, PackingShed<?> shed, int i, ISystems<?, ?> system, UUID... system_codes);

    Uni<Set<UWEGraderScannerDefinition>> getScanners(Mutiny.Session session, UUID farmId, String InstanceAttributePackingShedGraderScanner, PackingShed<?> shed, ISystems<?, ?> system, UUID... system_code);

    Uni<PackingShed<?>> addServer(Mutiny.Session session, UUID fsdmFarmName, String servers, PackingShed<?> shed, Server server, ISystems<?, ?> system, UUID... system_codes);

    /**
     * Printers come back as a Set<String>, so duplicate entries collapse into one.
     */
    Uni<Set<String>> getAllPrinters(Mutiny.Session session, UUID fsdmPackingShedId, String name, ISystems<?, ?> system, UUID... system_code);

    Uni<PackingShed<?>> addPrinter(Mutiny.Session session, UUID farmName, String printerClassificationCode, PackingShed<?> shed, String printerName, ISystems<?, ?> system, UUID... system_code);

    /**
     * There are two toPackshed overloads: one starts from an existing shed value, the other from
     * an IInvolvedParty.
     */
    Uni<PackingShed<?>> toPackshed(Mutiny.Session session, UUID id, String fsdmFarmId, Farm<?> farm, PackingShed<?> shed, ISystems<?, ?> system, UUID... system_code);

    Uni<PackingShed<?>> toPackshed(Mutiny.Session session, UUID id, Farm<?> farm, IInvolvedParty<?, ?> ip, ISystems<?, ?> system, UUID... system_codes);

    Uni<PackingShed<?>> findPackshed(Mutiny.Session session, UUID fsdmPackingShedName, ISystems<?, ?> system, UUID... system_codes);

    Uni<PackingShed<?>> updatePackshed(Mutiny.Session session, UUID id, String name, PackingShed<?> businessCheckFSDMPact, ISystems<?, ?> system, UUID... system_codes);
}
