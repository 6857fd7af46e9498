// Stand-in for CerialMaster's CerialMasterClassifications: classifications of serial connections.
package com.guicedee.activitymaster.cerialmaster.services.enumerations;

public enum CerialMasterClassifications {
	/** The COM port number. */
	ComPortNumber,
	/** The name of a ComPortType constant. */
	ComPortDeviceType
}
