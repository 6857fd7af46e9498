package za.co.pelbeto.client.barcodes;

/**
 * The print layout of a barcode label. Only named as a type by the barcode service; no state is used yet.
 */
public class BarcodeTemplate
{
}
