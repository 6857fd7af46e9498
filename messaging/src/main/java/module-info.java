/**
 * Declares the messaging module, exporting only its grader messages package.
 */
module za.co.pelbeto.messaging {
	requires static lombok;

	exports za.co.pelbeto.messaging.client.graders;
}
