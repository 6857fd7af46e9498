package za.co.pelbeto.config;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide state behind {@link IUWESystem}: every service that implements it sees the same values.
 */
final class UWESystemState {
	static volatile UUID systemFarmId;
	static volatile UUID systemPackingShedId;
	static volatile UUID systemPackingSessionId;

	/** Running unit counts per station number */
	static final Map<Integer, Integer> stationRunningCounts = new ConcurrentHashMap<>();
	/** Running kilograms per station number */
	static final Map<Integer, Double> stationRunningTotals = new ConcurrentHashMap<>();
	/** Running lockouts per station number */
	static final Map<Integer, Integer> stationRunningLockouts = new ConcurrentHashMap<>();

	private UWESystemState() {
	}
}
