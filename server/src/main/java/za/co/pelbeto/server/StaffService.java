/*
 * Builds the set of enabled packing staff from involved parties. getStaffEnabled first loads every
 * party that carries a StaffID identification. For each party in turn, it reads a pivot of two
 * classifications, StaffMemberEnabled and StaffMemberStartingStationNumber, and turns the enabled
 * ones into PackingStaff objects. The enum constants go through toString(), which
 * StaffClassifications-style enums here do not override, so the lookup keys are constant names
 * such as "StaffID" rather than their descriptions. All work runs on the caller's Mutiny.Session
 * and comes back as a lazy Uni that does nothing until it is subscribed.
 */
package za.co.pelbeto.server;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.server.dbfields.StaffClassifications;
import za.co.pelbeto.server.services.IStaffService;

/**
 * Staff members: involved parties identified by StaffID (the staff number) with the StaffClassifications. Only
 * getStaffEnabled is called in this module; the other members have no behaviour here.
 */
@Singleton
public class StaffService implements IStaffService<StaffService>
{
	/**
	 * Injected by Guice. The wildcard type accepts whichever involved-party service is bound.
	 * getStaffEnabled uses it to find the staff parties.
	 */
	@Inject
	private IInvolvedPartyService<?> involvedPartyService;

	/**
	 * Every staff member whose StaffMemberEnabled is "true", with the starting station (0 when unset).
	 */
	@Override
	public Uni<Set<PackingStaff>> getStaffEnabled(Mutiny.Session session)
	{
		// Finds the parties holding a StaffID identification; the staff number is later read from
		// party.getValue(). transformToUniAndConcatenate runs one pivot query at a time in list
		// order. As a result, the session never serves two queries at once, and the collected list
		// keeps the parties' order.
		return involvedPartyService.findAllByIdentificationType(session, StaffClassifications.StaffID.toString(), null)
		                           .chain(parties -> Multi.createFrom().iterable(parties)
		                                                  .onItem().transformToUniAndConcatenate(party -> party.getPrimary().builder(session)
		                                                          .getClassificationsValuePivot(session, StaffClassifications.StaffMemberEnabled.toString(),
		                                                                  party.getPrimary().getId().toString(), null, new UUID[0],
		                                                                  StaffClassifications.StaffMemberStartingStationNumber.toString())
		                                                          .map(rows -> {
			                                                          // Only the first pivot row is used: column 1 is read
			                                                          // as the enabled flag and column 2 as the starting
			                                                          // station. An empty rows list makes get(0) throw,
			                                                          // which fails the whole Uni and not just this party.
			                                                          Object[] row = rows.get(0);
			                                                          // Boolean.parseBoolean is true only for "true" in
			                                                          // any letter case. So "TRUE" enables a party, while
			                                                          // "yes", "1" or a missing value (String.valueOf
			                                                          // gives "null") all count as disabled.
			                                                          if (!Boolean.parseBoolean(String.valueOf(row[1])))
			                                                          {
				                                                          // A Uni that emits null passes no item into the
				                                                          // Multi. Disabled staff are therefore absent from
				                                                          // the collected list, not present as null entries.
				                                                          return null;
			                                                          }
			                                                          // A fresh PackingStaff is built for each enabled
			                                                          // party. The final LinkedHashSet keeps the list
			                                                          // order and drops any entries that PackingStaff's
			                                                          // equals treats as duplicates.
			                                                          PackingStaff staff = new PackingStaff();
			                                                          // A non-numeric staff number such as "A12" throws
			                                                          // NumberFormatException and fails the entire result.
			                                                          staff.setStaffId(Integer.parseInt(party.getValue()));
			                                                          String station = String.valueOf(row[2]);
			                                                          // An empty station value gives 0; "4" gives station
			                                                          // 4.
			                                                          staff.setStartingStationNumber(Strings.isNullOrEmpty(station) ? 0 : Integer.parseInt(station));
			                                                          return staff;
		                                                          }))
		                                                  .collect().asList())
		                           .map(LinkedHashSet::new);
	}

	@Override
	public Uni<Set<PackingStaff>> getStaffTagEnabled(Mutiny.Session session)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<PackingStaff> getStaff(Mutiny.Session session, Integer integer)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<PackingStaff> getStaffByHex(Mutiny.Session session, String hex)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<PackingStaff> getStaff(Mutiny.Session session, String fsdmPackingShedName)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<PackingStaff> getStaff(Mutiny.Session session, UUID id)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<Set<PackingStaff>> getAllStaff(Mutiny.Session session, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<PackingStaff> getNoStaffMember(Mutiny.Session session)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<PackingStaff> createStaffMember(Mutiny.Session session, String farmSystemName, Farm farm, String instanceAttributePackingShedStaffNumber, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String generateUsername(PackingStaff packingStaff)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<PackingStaff> updateStaffMember(Mutiny.Session session, String farmNameString, Farm farm, String s, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<PackingStaff> findStaffMember(Mutiny.Session session, String farmSystemName, Farm farm, String instanceAttributePackingShedStaffNumber, ISystems<?, ?> system, UUID... identityToken)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<Void> removeCache(Mutiny.Session session, Farm farm, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<PackingStaff> updateCache(Mutiny.Session session, String farmSystemName, Farm farm, String instanceAttributePackingShedStaffNumber, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<PackingStaff> updateCache(Mutiny.Session session, PackingStaff staff)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Uni<byte[]> exportStaff(Mutiny.Session session)
	{
		throw new UnsupportedOperationException();
	}
}
