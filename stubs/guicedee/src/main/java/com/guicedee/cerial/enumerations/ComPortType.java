// Stand-in for GuicedEE cerial's ComPortType: the kind of device on a serial port (stored by name).
package com.guicedee.cerial.enumerations;

public enum ComPortType {
	Server,
	Scanner,
	Printer
}
