package za.co.pelbeto.client.packshed;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;

/**
 * A packing shed of a farm with its servers, scanners and printers; part of the farm JSON.
 */
@Getter
@Setter
public class PackingShed<J extends PackingShed<J>>
{
	private UUID id;
	private String name;
	private String displayName;
	private LocalDateTime createdOn;
	private LocalDateTime lastUpdatedOn;
	/**
	 * Whether this is the farm's system packing shed.
	 */
	private boolean system;
	private double maxPackKG;
	private double maxWasteKG;
	private double calibrationGram;
	private String calibrationGramString;
	private double wasteWarningDefault;
	private double wasteSevereDefault;
	private double packingWarningDefault;
	private double packingSevereDefault;
	private boolean bonusPerPackInstructionDefault;
	private List<Server> servers = new ArrayList<>();
	private Set<UWEGraderScannerDefinition> scanners = new LinkedHashSet<>();
	private Set<String> printers = new LinkedHashSet<>();
	@JsonIgnore
	@Getter(AccessLevel.NONE)
	private IInvolvedParty<?, ?> db;

	/**
	 * The shed's involved party: the cached one, or loaded by id.
	 */
	public Uni<IInvolvedParty<?, ?>> getDb(Mutiny.Session session)
	{
		if (db != null || id == null)
		{
			return Uni.createFrom().item(db);
		}
		IInvolvedPartyService<?> involvedPartyService = IGuiceContext.get(IInvolvedPartyService.class);
		return involvedPartyService.find(session, id)
		                           .invoke(party -> db = party);
	}

	/**
	 * Takes the scanner on the port off the shed.
	 */
	public boolean removeScanner(Mutiny.Session session, int port, IEnterprise<?, ?> enterprise)
	{
		return scanners.removeIf(scanner -> scanner.getComPort() != null && scanner.getComPort() == port);
	}

	/**
	 * The server with the number, null when none.
	 */
	public Server getServer(Integer serverNumber)
	{
		for (Server server : servers)
		{
			if (Objects.equals(server.getServerNumber(), serverNumber))
			{
				return server;
			}
		}
		return null;
	}

	/**
	 * Adds the server, replacing one with the same number, on the COM port when one is given.
	 */
	public void addServer(Server server, Integer comPort)
	{
		if (comPort != null && server.getConnection() != null)
		{
			server.getConnection().setComPort(comPort);
		}
		servers.removeIf(s -> s != server && Objects.equals(s.getServerNumber(), server.getServerNumber()));
		if (!servers.contains(server))
		{
			servers.add(server);
		}
	}

	public void addPrinter(String printerName)
	{
		printers.add(printerName);
	}

	/**
	 * The grader with the number on any of the shed's servers, null when none.
	 */
	public Grader getGrader(Integer graderNumber)
	{
		for (Server server : servers)
		{
			for (Grader grader : server.getGraders())
			{
				if (Objects.equals(grader.getGraderNumber(), graderNumber))
				{
					return grader;
				}
			}
		}
		return null;
	}
}
