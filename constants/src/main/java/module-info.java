module za.co.pelbeto.constants {
	requires static lombok;

	exports za.co.pelbeto.constants;
	exports za.co.pelbeto.constants.actions;
	exports za.co.pelbeto.constants.enumerations;

	// The action payloads are written with Jackson
	opens za.co.pelbeto.constants.actions to com.fasterxml.jackson.databind;
}
