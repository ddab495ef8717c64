package com.bridarex.standin;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the platform's PDF renderer (android.graphics.pdf.PdfRenderer), whose native PDF
 * library runs only on a device: a Robolectric shadow that reads the document with Debian's
 * poppler-utils (`pdfinfo` for the pages and their sizes in points); PopplerPdfPage renders a page
 * with `pdftoppm`. Only the members the app calls.
 */
@Implements(PdfRenderer.class)
public class PopplerPdfRenderer {
    private static final Pattern PAGE_SIZE = Pattern.compile("Page\\s+\\d+ size:\\s+([0-9.]+) x ([0-9.]+) pts");

    @RealObject private PdfRenderer realRenderer;
    File file;
    private final List<int[]> pageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        file = File.createTempFile("pdf-renderer", ".pdf");
        file.deleteOnExit();
        // Reads through the descriptor without closing it: the caller owns it.
        Files.write(file.toPath(), new FileInputStream(input.getFileDescriptor()).readAllBytes());
        String info = run("pdfinfo", "-f", "1", "-l", "100000", file.getPath());
        Matcher matcher = PAGE_SIZE.matcher(info == null ? "" : info);
        while (matcher.find()) {
            pageSizes.add(new int[] {(int) Double.parseDouble(matcher.group(1)), (int) Double.parseDouble(matcher.group(2))});
        }
        if (pageSizes.isEmpty()) {
            throw new IOException("file not in PDF format or corrupted");
        }
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= pageSizes.size()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
            ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    int[] pageSize(int index) {
        return pageSizes.get(index);
    }

    @Implementation
    protected void close() {
        file.delete();
    }

    @Implementation
    protected void finalize() {}

    /** Runs a poppler tool; its standard output, or null when it fails. */
    static String run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0 ? out : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
