package za.co.pelbeto.web.dto.session;

/**
 * The set-up steps a packing session has completed. It has no properties yet; the default ObjectMapper writes it as an
 * empty object, as it allows empty beans.
 */
public class PackingSessionCompletedStepsDTO {
}
