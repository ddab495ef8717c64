/*
 * Implements f9.c_2 so that invoke casts its one argument to DocumentScannerPlugin.RecognizedLine
 * and returns DocumentScannerPlugin.extractLineText for it.
 */
package com.bridarex.app.scanner;

public final class LineTextExtractor implements f9.c_2 {
    @Override
    public final Object invoke(Object line) {
        // A non-null argument of any other type throws ClassCastException here, before extraction
        // runs.
        return DocumentScannerPlugin.extractLineText((DocumentScannerPlugin.RecognizedLine) line);
    }
}
