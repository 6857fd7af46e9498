// Stand-in for GuicedEE's CallScopeProperties: the property map of the current call.
package com.guicedee.client;

import com.guicedee.guicedservlets.servlets.services.scopes.CallScope;
import lombok.Getter;

import java.util.HashMap;
import java.util.Map;

@CallScope
@Getter
public class CallScopeProperties {
	private final Map<String, Object> properties = new HashMap<>();
}
