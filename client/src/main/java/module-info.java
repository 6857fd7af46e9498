/**
 * The packhouse's domain: farms, packing sheds, graders, pack instructions, materials, sessions and staff.
 */
module za.co.pelbeto.client {
	requires transitive com.guicedee.activitymaster.fsdm.client;
	requires transitive com.guicedee.activitymaster.cerialmaster.client;
	requires transitive za.co.pelbeto.web.dto;
	requires transitive za.co.pelbeto.constants;
	requires static lombok;

	exports za.co.pelbeto.client;
	exports za.co.pelbeto.client.farms;
	exports za.co.pelbeto.client.packshed;
	exports za.co.pelbeto.client.graders;
	exports za.co.pelbeto.client.packinstruction;
	exports za.co.pelbeto.client.materials;
	exports za.co.pelbeto.client.session;
	exports za.co.pelbeto.client.session.totals;
	exports za.co.pelbeto.client.staff;
	exports za.co.pelbeto.client.barcodes;

	// The farm and session state, the measurement units and the timesheets are written and read with Jackson
	opens za.co.pelbeto.client to com.fasterxml.jackson.databind;
	opens za.co.pelbeto.client.farms to com.fasterxml.jackson.databind;
	opens za.co.pelbeto.client.packshed to com.fasterxml.jackson.databind;
	opens za.co.pelbeto.client.graders to com.fasterxml.jackson.databind;
	opens za.co.pelbeto.client.packinstruction to com.fasterxml.jackson.databind;
	opens za.co.pelbeto.client.materials to com.fasterxml.jackson.databind;
	opens za.co.pelbeto.client.session to com.fasterxml.jackson.databind, com.google.guice;
	opens za.co.pelbeto.client.session.totals to com.fasterxml.jackson.databind;
	opens za.co.pelbeto.client.staff to com.fasterxml.jackson.databind;
	opens za.co.pelbeto.client.barcodes to com.fasterxml.jackson.databind;
}
