package za.co.pelbeto.constants.actions;

/**
 * What a {@link FarmIdentifiableAction} does.
 */
public enum FarmAction {
	/** A packing session's metadata (property "packingSessionMetaData") is added to its packing shed */
	AddPackingSessionToPackingShedAction,
	/** The lines of a copied session are in place */
	SessionMetaDataDoneLines,
	/** The pack instruction groups of a copied session are in place */
	SessionMetaDataDoneGroups
}
