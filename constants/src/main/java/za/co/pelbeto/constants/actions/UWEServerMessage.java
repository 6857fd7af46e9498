package za.co.pelbeto.constants.actions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Tells the listeners which farm, packing shed and packing session an event is about, with optional extra data.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UWEServerMessage {
	private UUID farmId;
	private UUID packshedId;
	private UUID packingSessionId;
	private Map<String, String> data = new HashMap<>();
}
