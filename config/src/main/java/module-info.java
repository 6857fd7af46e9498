/**
 * Declares the config module; Lombok is read only at compile time.
 */
module za.co.pelbeto.config {
	requires com.guicedee.client;
	requires static lombok;

	exports za.co.pelbeto.config;
}
