// Stand-in for ActivityMaster's QueryBuilderSCD: date conversion of the warehouse's query builders.
package com.guicedee.activitymaster.fsdm.db.abstraction.builders;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;

public final class QueryBuilderSCD {
	private QueryBuilderSCD() {
	}

	/** That instant in this machine's time zone, or null for null. */
	public static LocalDateTime convertToLocalDateTime(OffsetDateTime dateTime) {
		return dateTime == null ? null : dateTime.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
	}
}
