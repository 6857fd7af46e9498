package za.co.pelbeto.server.scoping.internal;

import com.guicedee.guicedservlets.servlets.services.scopes.CallScope;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Setter;

import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.messaging.client.graders.LogInOutGraderMessage;

/**
 * A call-scoped buffer of grader log in/out messages grouped by station number. The session must
 * be set before getStation is called.
 */
@CallScope
public class StationLIOs {
	
	
	/**
	 * This is a HashMap, so a null station number is a valid key and iteration order is
	 * unspecified.
	 */
	private final Map<Integer, List<LogInOutGraderMessage>> stationTimesheetActions = new HashMap<>();
	
	@Setter
	private PackingSession session;
	
	/**
	 * The first lookup stores an empty list, so merely reading a station adds it to the affected
	 * set.
	 */
	public List<LogInOutGraderMessage> getMessages(Integer stationNumber) {
		if (!stationTimesheetActions.containsKey(stationNumber))
			stationTimesheetActions.put(stationNumber, new ArrayList<>());
		return stationTimesheetActions.get(stationNumber);
	}
	
	public StationLIOs addMessage(Integer stationNumber, LogInOutGraderMessage message) {
		getMessages(stationNumber).add(message);
		return this;
	}
	
	/**
	 * Returns a copy of the keys, which includes stations that were only read and never given a
	 * message.
	 */
	public List<Integer> getAffectedStations() {
		return new ArrayList<>(stationTimesheetActions.keySet());
	}
	
	public Station getStation(Integer stationNumber) {
		return session.getStation(stationNumber);
	}
	
	//want to create a matching algorithm that tests one point in a time frame
	//using dates and truncating seconds
	public boolean isDateBetween(LocalDateTime fromDate, LocalDateTime toDate, LocalDateTime between) {
		//if the event happened before our from date
		if (between.truncatedTo(ChronoUnit.SECONDS).isBefore(fromDate.truncatedTo(ChronoUnit.SECONDS)))
			return false;//then the event happened before our time
		
		// Both ends are inclusive at whole-second precision, so 10:00:00.900 matches a fromDate of
		// 10:00:00.200. If fromDate is after toDate, only an instant equal to fromDate passes.
		if (between.truncatedTo(ChronoUnit.SECONDS)
		           .equals(fromDate.truncatedTo(ChronoUnit.SECONDS)))
			return true;//then we exact match
		
		//if the event happened after the to date
		if (between.truncatedTo(ChronoUnit.SECONDS)
		           .isAfter(toDate.truncatedTo(ChronoUnit.SECONDS)))
			return false;//then the event happened after our time
		
		if (between.truncatedTo(ChronoUnit.SECONDS)
		           .equals(toDate.truncatedTo(ChronoUnit.SECONDS)))
			return true;//then we exact match
		
		//but wait this isnt exact match at exact time and not after to...so between
		if (between.truncatedTo(ChronoUnit.SECONDS)
		           .isBefore(toDate.truncatedTo(ChronoUnit.SECONDS)))
			return true;
		
		//well it can pass this test...and the other so why not be redundant
		return between.truncatedTo(ChronoUnit.SECONDS)
		              .isAfter(fromDate.truncatedTo(ChronoUnit.SECONDS));
	}
	
}
