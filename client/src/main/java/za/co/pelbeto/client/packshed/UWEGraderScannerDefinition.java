package za.co.pelbeto.client.packshed;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A barcode scanner of a packing shed on a COM port; equal by port.
 */
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class UWEGraderScannerDefinition
{
	@EqualsAndHashCode.Include
	private Integer comPort;
	/**
	 * The port's status as text, e.g. "Offline".
	 */
	private String comPortStatus;
}
