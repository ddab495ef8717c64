/*
 * Binds one image buffer and its size values to one of four plugin scoring functions, so that a
 * single index argument yields a score. The constructor fixes the variant and the image data. Each
 * invoke unboxes its argument as an Integer index, passes it with the stored plugin, pixels,
 * width, height and extent to the chosen static scorer, and returns the double boxed.
 */
package com.bridarex.app.scanner;

public final class ProjectionScorer implements f9.c_2 {
    // Selects which of the plugin's scoring functions is applied.
    public final int variant;
    public final DocumentScannerPlugin plugin;
    /**
     * Stored by reference, so later writes the caller makes to this array are seen by every later
     * invoke.
     */
    public final int[] pixels;
    public final int width;
    public final int height;
    public final int extent;

    public ProjectionScorer(DocumentScannerPlugin plugin, int[] pixels, int width, int height, int extent, int variant) {
        this.variant = variant;
        this.plugin = plugin;
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.extent = extent;
    }

    @Override
    public final Object invoke(Object arg) {
        int variant = this.variant;
        // A null argument throws NullPointerException on unboxing; a non-Integer argument throws
        // ClassCastException.
        int index = (Integer) arg;
        double score;
        switch (variant) {
            case 0:
                score = DocumentScannerPlugin.firstProjectionScore(plugin, pixels, width, height, extent, index);
                break;
            case 1:
                score = DocumentScannerPlugin.secondProjectionScore(plugin, pixels, width, height, extent, index);
                break;
            case 2:
                score = DocumentScannerPlugin.thirdProjectionScore(plugin, pixels, width, height, extent, index);
                break;
            // Any variant other than 0, 1 or 2 lands here, including negatives; for example,
            // variant 7 calls fallbackProjectionScore.
            default:
                score = DocumentScannerPlugin.fallbackProjectionScore(plugin, pixels, width, height, extent, index);
                break;
        }
        return score;
    }
}
