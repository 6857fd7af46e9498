// Stand-in for ActivityMaster's IQueryBuilderSCD: the end date of a row that is still open.
package com.guicedee.activitymaster.fsdm.client.services.builders;

import java.time.LocalDateTime;

public interface IQueryBuilderSCD {
	/** The effective-to date of an open row. */
	LocalDateTime EndOfTime = LocalDateTime.of(2999, 12, 31, 23, 59, 59);
}
