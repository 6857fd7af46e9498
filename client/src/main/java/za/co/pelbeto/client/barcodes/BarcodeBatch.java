package za.co.pelbeto.client.barcodes;

/**
 * A batch of barcodes printed together. Only named as a type by the barcode service; no state is used yet.
 */
public class BarcodeBatch
{
}
