package za.co.pelbeto.constants.enumerations;

/**
 * The life cycle of a packing session. Stored by name, so toString is not overridden.
 */
public enum PackingSessionStatus {
	PackingSessionPlanned,
	PackingSessionStarted,
	PackingSessionFinalized
}
