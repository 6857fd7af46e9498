package za.co.pelbeto.config;

import java.io.UncheckedIOException;
import java.time.Year;
import java.util.UUID;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

/**
 * What every UWE service shares: the farm, packing shed and packing session the system runs on,
 * JSON writing with the default object mapper, the season, and the stations' running figures.
 */
public interface IUWESystem {

	default UUID getSystemFarmId() {
		return UWESystemState.systemFarmId;
	}

	default void setSystemFarmId(UUID systemFarmId) {
		UWESystemState.systemFarmId = systemFarmId;
	}

	default UUID getSystemPackingShedId() {
		return UWESystemState.systemPackingShedId;
	}

	default void setSystemPackingShedId(UUID systemPackingShedId) {
		UWESystemState.systemPackingShedId = systemPackingShedId;
	}

	default UUID getSystemPackingSessionId() {
		return UWESystemState.systemPackingSessionId;
	}

	default void setSystemPackingSessionId(UUID systemPackingSessionId) {
		UWESystemState.systemPackingSessionId = systemPackingSessionId;
	}

	/**
	 * Writes the value as JSON with the default object mapper; a failure is thrown unchecked.
	 */
	default byte[] writeValueAsBytes(Object value) {
		try {
			return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).writeValueAsBytes(value);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes the value as a JSON string with the default object mapper; a failure is thrown unchecked.
	 */
	default String writeValueAsString(Object value) {
		try {
			return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The packing season that sessions are recorded under: the current year.
	 */
	default String getCurrentSeason() {
		return Year.now().toString();
	}

	default void resetStationRunningCounts() {
		UWESystemState.stationRunningCounts.clear();
	}

	default void resetStationRunningTotals() {
		UWESystemState.stationRunningTotals.clear();
	}

	default void resetStationRunningLockouts() {
		UWESystemState.stationRunningLockouts.clear();
	}
}
