// Stand-in for CerialMaster's CerialResourceItemTypes: resource item types of serial connections.
package com.guicedee.activitymaster.cerialmaster.services.enumerations;

public enum CerialResourceItemTypes {
	SerialConnectionPort
}
