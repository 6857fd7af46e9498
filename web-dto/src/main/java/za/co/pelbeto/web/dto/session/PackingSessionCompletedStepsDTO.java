package za.co.pelbeto.web.dto.session;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The set-up steps a packing session has completed. It has no properties yet; the annotation lets Jackson write it as
 * an empty object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackingSessionCompletedStepsDTO {
}
