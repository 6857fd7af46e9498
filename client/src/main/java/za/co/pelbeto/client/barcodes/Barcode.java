package za.co.pelbeto.client.barcodes;

/**
 * A printed barcode. Only named as a type by the barcode service; no state is used yet.
 */
public class Barcode
{
}
