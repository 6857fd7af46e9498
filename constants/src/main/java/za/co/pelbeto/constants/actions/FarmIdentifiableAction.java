package za.co.pelbeto.constants.actions;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An action on a farm, sent on the "FarmUpdate" address: the message that identifies the farm, the action, and named
 * text properties.
 *
 * @param <T> the type of the message
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class FarmIdentifiableAction<T> {
	private T message;
	private FarmAction farmAction;
	private Map<String, String> properties = new HashMap<>();

	public FarmIdentifiableAction(T message) {
		this.message = message;
	}

	public void addProperty(String key, String value) {
		properties.put(key, value);
	}
}
