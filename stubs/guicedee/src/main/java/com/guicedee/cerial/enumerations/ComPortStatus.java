// Stand-in for GuicedEE cerial's ComPortStatus: the state of a serial port.
package com.guicedee.cerial.enumerations;

public enum ComPortStatus {
	Offline
}
