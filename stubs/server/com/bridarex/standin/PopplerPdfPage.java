/*
 * Answers a PDF page's index and size from the shadowed renderer, and renders the page with
 * pdftoppm into the clip rectangle.
 */
package com.bridarex.standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for a page of the platform's PDF renderer (see PopplerPdfRenderer): its size in points,
 * and render, which has Debian's `pdftoppm` draw the page at the bitmap's size and copies it in.
 */
@Implements(PdfRenderer.Page.class)
public class PopplerPdfPage {
    private PopplerPdfRenderer document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.document = Shadow.extract(renderer);
        this.index = index;
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return document.pageSize(index)[0];
    }

    @Implementation
    protected int getHeight() {
        return document.pageSize(index)[1];
    }

    /** The page fills the clip (or the whole bitmap), as on a device with no transform (the app's case). */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
        // The platform applies a given matrix, but here any non-null transform throws, and
        // renderMode is never checked.
        if (transform != null) {
            throw new UnsupportedOperationException("the stand-in renders without a transform only");
        }
        Rect target = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
        File out = File.createTempFile("pdf-page", "");
        String page = String.valueOf(index + 1);
        String done = PopplerPdfRenderer.run("pdftoppm", "-f", page, "-l", page, "-scale-to-x", String.valueOf(target.width()),
            "-scale-to-y", String.valueOf(target.height()), "-png", "-singlefile", document.file.getPath(), out.getPath());
        File png = new File(out.getPath() + ".png");
        Bitmap rendered = done == null ? null : BitmapFactory.decodeFile(png.getPath());
        out.delete();
        png.delete();
        if (rendered == null || rendered.getWidth() != target.width() || rendered.getHeight() != target.height()) {
            throw new IllegalStateException("cannot render page " + page);
        }
        int[] pixels = new int[target.width() * target.height()];
        rendered.getPixels(pixels, 0, target.width(), 0, 0, target.width(), target.height());
        destination.setPixels(pixels, 0, target.width(), target.left, target.top, target.width(), target.height());
        rendered.recycle();
    }

    @Implementation
    protected void close() {}

    @Implementation
    protected void finalize() {}
}
