// Stand-in for ActivityMaster's IInvolvedPartyIdentificationType: an identification type of involved parties (e.g. Farm).
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party;

public interface IInvolvedPartyIdentificationType<J extends IInvolvedPartyIdentificationType<J, Q>, Q> {
}
