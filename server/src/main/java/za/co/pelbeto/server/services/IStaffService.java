/*
 * Declares the reactive operations on packing staff: looking up one member by Integer, hex string,
 * another String or UUID; listing enabled, tag-enabled or all staff on a farm; creating, finding
 * and updating members; keeping their cache in step; and exporting staff as bytes. Every call
 * except generateUsername takes the caller's Mutiny.Session and returns a Mutiny Uni.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.Set;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.staff.PackingStaff;

public interface IStaffService<J extends IStaffService<J>>
{
    Uni<Set<PackingStaff>> getStaffEnabled(Mutiny.Session session);

    Uni<Set<PackingStaff>> getStaffTagEnabled(Mutiny.Session session);

    /**
     * getStaff is overloaded on Integer, String and UUID. A call with a bare null second argument
     * is therefore ambiguous and does not compile, so cast the null to choose an overload.
     */
    Uni<PackingStaff> getStaff(Mutiny.Session session, Integer integer);

    Uni<PackingStaff> getStaffByHex(Mutiny.Session session, String hex);

    Uni<PackingStaff> getStaff(Mutiny.Session session, String fsdmPackingShedName);

    Uni<PackingStaff> getStaff(Mutiny.Session session, UUID id);

    Uni<Set<PackingStaff>> getAllStaff(Mutiny.Session session, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingStaff> getNoStaffMember(Mutiny.Session session);

    Uni<PackingStaff> createStaffMember(Mutiny.Session session, String farmSystemName, Farm farm, String instanceAttributePackingShedStaffNumber, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken);

    /**
     * The only member that returns a plain value rather than a Uni, and it takes no
     * Mutiny.Session.
     */
    String generateUsername(PackingStaff packingStaff);

    Uni<PackingStaff> updateStaffMember(Mutiny.Session session, String farmNameString, Farm farm, String s, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingStaff> findStaffMember(Mutiny.Session session, String farmSystemName, Farm farm, String instanceAttributePackingShedStaffNumber, ISystems<?, ?> system, UUID... identityToken);

    Uni<Void> removeCache(Mutiny.Session session, Farm farm, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken);

    /**
     * The long overload identifies the member by farm and staff-number strings, while the short
     * one takes only the PackingStaff.
     */
    Uni<PackingStaff> updateCache(Mutiny.Session session, String farmSystemName, Farm farm, String instanceAttributePackingShedStaffNumber, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingStaff> updateCache(Mutiny.Session session, PackingStaff staff);

    Uni<byte[]> exportStaff(Mutiny.Session session);
}
