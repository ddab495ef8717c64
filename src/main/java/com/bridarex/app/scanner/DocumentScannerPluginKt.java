/*
 * Declares one private integer constant, REQUEST_SCAN, and has no methods.
 */
package com.bridarex.app.scanner;

public final class DocumentScannerPluginKt {
    private static final int REQUEST_SCAN = 53445;
}
