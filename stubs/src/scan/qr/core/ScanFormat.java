package scan.qr.core;

/** Stand-in for the QR scanner library's barcode format list (ZXing style); only the format the app asks for. */
public enum ScanFormat {
    QR_CODE
}
