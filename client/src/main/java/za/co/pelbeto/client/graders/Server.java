package za.co.pelbeto.client.graders;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.packshed.PackingShed;

/**
 * A grader server of a packing shed: a COM-port connection with the graders that answer on it.
 */
@Getter
@Setter
public class Server
{
	private Integer serverNumber;
	private ComPortConnection connection = new ComPortConnection();
	private List<Grader> graders = new ArrayList<>();

	/**
	 * Puts the grader on this server, taking the same grader number off every server of the shed.
	 */
	public void addGrader(Grader grader, PackingShed<?> packingShed)
	{
		if (packingShed != null)
		{
			for (Server server : packingShed.getServers())
			{
				server.getGraders().removeIf(g -> Objects.equals(g.getGraderNumber(), grader.getGraderNumber()));
			}
		}
		graders.removeIf(g -> Objects.equals(g.getGraderNumber(), grader.getGraderNumber()));
		graders.add(grader);
	}
}
