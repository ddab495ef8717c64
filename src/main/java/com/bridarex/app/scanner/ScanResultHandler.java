package com.bridarex.app.scanner;

import app.intentresult.b_2;

// Forwards the scan activity result and scan failures to the plugin.
public final class ScanResultHandler implements i6.e_2, b_2 {
    public final DocumentScannerPlugin plugin;

    public ScanResultHandler(DocumentScannerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void c(Object result) {
        // Any success value that is not a d.a_2 throws ClassCastException here instead of reaching
        // the plugin.
        DocumentScannerPlugin.handleScanResult(plugin, (d.a_2) result);
    }

    @Override
    public void q(Exception result) {
        // Failures pass straight through, so the plugin must handle any Exception subtype.
        DocumentScannerPlugin.handleScanFailure(plugin, result);
    }
}
