/**
 * Exports both DTO packages and opens them to Jackson databind, which builds and fills these beans
 * reflectively.
 */
module za.co.pelbeto.web.dto {
	requires static lombok;
	requires transitive com.fasterxml.jackson.annotation;

	exports za.co.pelbeto.web.dto;
	exports za.co.pelbeto.web.dto.session;

	opens za.co.pelbeto.web.dto to com.fasterxml.jackson.databind;
	opens za.co.pelbeto.web.dto.session to com.fasterxml.jackson.databind;
}
