/*
 * Robolectric swaps this class in for PdfDocument. The app calls startPage, draws, then
 * finishPage, once per page. A later writeTo turns the collected pages into one PDF in memory and
 * then writes it out. Object numbers are fixed by write order: 1 is the catalog, 2 the page tree,
 * 3 the shared font, and each page i takes three numbers starting at 4+3i (page, content, image).
 */
package com.bridarex.app.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native part of android.graphics.pdf.PdfDocument (Skia's PDF back end in
 * libandroid_runtime), which Robolectric's native graphics runtime lacks: there a new PdfDocument
 * is closed at once. Each page's canvas draws on a bitmap at twice the page's size in points and
 * keeps the text drawn on it; writeTo writes a PDF 1.4 file with each page's picture as a JPEG
 * image and that text in place as an invisible text layer (render mode 3), so what the app draws
 * keeps its picture and its text stays searchable, as on a device.
 */
@Implements(PdfDocument.class)
public class HostPdfDocument {
    /**
     * Bitmap pixels per PDF point. A 612x792-point page gets a 1224x1584 bitmap, and drawText
     * divides by it again to get back to points.
     */
    private static final float SCALE = 2f;
    /**
     * Pages in finishPage order. A page's position here fixes its object numbers in writeTo.
     */
    private final List<PageCanvas> finished = new ArrayList<>();

    /** Any handle but 0, which the document takes for closed. */
    @Implementation
    protected long nativeCreateDocument() {
        // A nonzero handle, so the document counts as open.
        return 1;
    }

    @Implementation
    protected void nativeClose(long document) {
        // After close, a writeTo would write a document with no pages.
        finished.clear();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap bitmap = Bitmap.createBitmap(Math.round(info.getPageWidth() * SCALE), Math.round(info.getPageHeight() * SCALE),
            Bitmap.Config.ARGB_8888);
        // Areas the app never draws on come out white in the JPEG.
        bitmap.eraseColor(Color.WHITE);
        try {
            // Page's constructor is not public. It is built by reflection around the PageCanvas,
            // so page.getCanvas() returns that canvas and finishPage can cast it back.
            Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            page.setAccessible(true);
            return page.newInstance(new PageCanvas(bitmap, info.getPageWidth(), info.getPageHeight()), info);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // The cast holds because startPage gave every Page a PageCanvas.
        finished.add((PageCanvas) page.getCanvas());
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // Everything is buffered so that pdf.size() is each object's byte offset from the start of
        // the file, which the xref table needs.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder kids = new StringBuilder();
        // Each page's Page object number. With two pages this gives "4 0 R 7 0 R ".
        for (int i = 0; i < finished.size(); i++) {
            kids.append(4 + 3 * i).append(" 0 R ");
        }
        // The order of these three calls must match the fixed references 1, 2 and 3 used in the
        // dictionaries.
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + finished.size() + " >>", null);
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>", null);
        for (int i = 0; i < finished.size(); i++) {
            PageCanvas page = finished.get(i);
            // Page object is first, its content stream first+1 and its image first+2, which is the
            // order of the three object calls below.
            int first = 4 + 3 * i;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            page.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            // The cm operator stretches the unit image to the page's width and height in points.
            // Text mode 3 draws the kept text invisibly on top.
            byte[] content = (String.format(Locale.ROOT, "q %d 0 0 %d 0 0 cm /Im0 Do Q\nBT 3 Tr\n", page.width, page.height)
                + page.text + "ET\n").getBytes(StandardCharsets.ISO_8859_1);
            object(pdf, offsets, String.format(Locale.ROOT, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] "
                + "/Resources << /Font << /F1 3 0 R >> /XObject << /Im0 %d 0 R >> >> /Contents %d 0 R >>",
                page.width, page.height, first + 2, first + 1), null);
            object(pdf, offsets, "<< /Length " + content.length + " >>", content);
            // Width and Height are the bitmap's pixels (twice the page), while cm maps the image
            // back onto page points.
            object(pdf, offsets, String.format(Locale.ROOT, "<< /Type /XObject /Subtype /Image /Width %d /Height %d "
                + "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length %d >>",
                page.bitmap.getWidth(), page.bitmap.getHeight(), jpeg.size()), jpeg.toByteArray());
        }
        // Byte offset of the xref table, written after startxref.
        int xref = pdf.size();
        // Entry 0 is the free-list head, so Size and the count are the number of objects plus one.
        StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Ten-digit offsets, as each xref entry must be exactly 20 bytes.
            tail.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        tail.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
            .append(xref).append("\n%%EOF\n");
        pdf.write(tail.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(pdf.toByteArray());
    }

    /**
     * An object's number is the count of offsets after adding its own, so the first call writes
     * object 1.
     */
    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream) throws IOException {
        offsets.add(pdf.size());
        pdf.write((offsets.size() + " 0 obj\n" + dictionary + "\n").getBytes(StandardCharsets.ISO_8859_1));
        if (stream != null) {
            pdf.write("stream\n".getBytes(StandardCharsets.ISO_8859_1));
            pdf.write(stream);
            pdf.write("\nendstream\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        pdf.write("endobj\n".getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A page's canvas: draws on the page's bitmap and keeps each text run as PDF text operators. */
    private static final class PageCanvas extends Canvas {
        final Bitmap bitmap;
        final int width;
        final int height;
        final StringBuilder text = new StringBuilder();

        PageCanvas(Bitmap bitmap, int width, int height) {
            super(bitmap);
            this.bitmap = bitmap;
            this.width = width;
            this.height = height;
            // The app draws in points, while the bitmap holds twice as many pixels.
            scale(SCALE, SCALE);
        }

        @Override
        public void drawText(String line, float x, float y, Paint paint) {
            super.drawText(line, x, y, paint);
            // Maps through the whole current matrix, SCALE and any app transform, into bitmap
            // pixels. With no app transform, (72,100) on a 792-point page becomes (144,200),
            // written as Tm 72.00 692.00, because PDF's y axis points up.
            float[] at = {x, y};
            getMatrix().mapPoints(at);
            StringBuilder escaped = new StringBuilder();
            for (char c : line.toCharArray()) {
                // Parentheses and backslashes would end or break a PDF string literal.
                if (c == '(' || c == ')' || c == '\\') {
                    escaped.append('\\');
                }
                // Characters outside 32–255 cannot be written as ISO-8859-1 content, so they
                // become '?'.
                escaped.append(c < 32 || c > 255 ? '?' : c);
            }
            // The font size is the paint's text size, not scaled by the matrix.
            text.append(String.format(Locale.ROOT, "/F1 %.2f Tf 1 0 0 1 %.2f %.2f Tm (%s) Tj\n",
                paint.getTextSize(), at[0] / SCALE, height - at[1] / SCALE, escaped));
        }
    }
}
