// Stand-in for ActivityMaster's IInvolvedPartyQueryBuilder.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IClassificationsValuePivot;

public interface IInvolvedPartyQueryBuilder<J extends IInvolvedPartyQueryBuilder<J, E>, E extends IInvolvedParty<E, J>> extends IClassificationsValuePivot {
}
