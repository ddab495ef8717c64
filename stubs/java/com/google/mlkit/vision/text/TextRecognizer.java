// Stand-in for TextRecognizer of com.google.mlkit:text-recognition (ML Kit's on-device text
// recognition, native code that runs only on a device). It hands the image on to Debian's tesseract
// (package tesseract-ocr, run as a process with TSV output on a PNG written from the bitmap) and
// builds the Text from what Tesseract read: its blocks, lines with word-box unions as bounding
// boxes, mean word confidence (0..1), and an angle fitted through the word boxes' centres.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer implements Closeable {
  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "tesseract-text-recognizer");
    thread.setDaemon(true);
    return thread;
  });

  private final TextRecognizerOptions options;
  private volatile boolean closed;

  TextRecognizer(TextRecognizerOptions options) {
    this.options = options;
  }

  public Task<Text> process(InputImage image) {
    if (closed) {
      return Tasks.forException(new IllegalStateException("TextRecognizer is closed"));
    }
    return Tasks.call(EXECUTOR, () -> recognize(image));
  }

  @Override
  public void close() {
    closed = true;
  }

  private Text recognize(InputImage image) throws IOException, InterruptedException {
    Bitmap source = image.getBitmapInternal();
    Bitmap upright = source;
    if (image.getRotationDegrees() != 0) {
      Matrix matrix = new Matrix();
      matrix.postRotate(image.getRotationDegrees());
      upright = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
    Bitmap opaque = upright;
    if (upright.hasAlpha()) {
      // Transparent pixels are read as white paper, as they show on screen.
      opaque = Bitmap.createBitmap(upright.getWidth(), upright.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(opaque);
      canvas.drawColor(Color.WHITE);
      canvas.drawBitmap(upright, 0f, 0f, null);
    }
    File png = File.createTempFile("mlkit-text-", ".png");
    File errors = File.createTempFile("mlkit-text-", ".err");
    try {
      try (FileOutputStream out = new FileOutputStream(png)) {
        if (!opaque.compress(Bitmap.CompressFormat.PNG, 100, out)) {
          throw new IOException("PNG encoding of the input image failed");
        }
      }
      Process process = new ProcessBuilder(
              "tesseract", png.getPath(), "stdout", "-l", options.getTesseractLanguages(), "tsv")
          .redirectError(errors)
          .start();
      process.getOutputStream().close();
      String tsv;
      try (InputStream in = process.getInputStream()) {
        tsv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      int exitCode = process.waitFor();
      if (exitCode != 0) {
        throw new IOException("tesseract exited with " + exitCode + ": "
            + new String(Files.readAllBytes(errors.toPath()), StandardCharsets.UTF_8).trim());
      }
      return parseTsv(tsv);
    } finally {
      png.delete();
      errors.delete();
      if (opaque != upright) opaque.recycle();
      if (upright != source) upright.recycle();
    }
  }

  /** Reads Tesseract's TSV: level 2 rows are blocks, level 4 lines, level 5 words. */
  static Text parseTsv(String tsv) {
    Map<String, Map<String, List<String[]>>> blocks = new LinkedHashMap<>();
    String[] rows = tsv.split("\r?\n");
    for (int i = 1; i < rows.length; i++) {
      String[] fields = rows[i].split("\t", 12);
      if (fields.length < 12 || !"5".equals(fields[0]) || fields[11].trim().isEmpty()) {
        continue;
      }
      String blockKey = fields[1] + "/" + fields[2];
      String lineKey = fields[3] + "/" + fields[4];
      blocks.computeIfAbsent(blockKey, key -> new LinkedHashMap<>())
          .computeIfAbsent(lineKey, key -> new ArrayList<>())
          .add(fields);
    }
    List<Text.TextBlock> textBlocks = new ArrayList<>();
    StringBuilder fullText = new StringBuilder();
    for (Map<String, List<String[]>> blockLines : blocks.values()) {
      List<Text.Line> lines = new ArrayList<>();
      for (List<String[]> words : blockLines.values()) {
        Text.Line line = line(words);
        lines.add(line);
        if (fullText.length() > 0) fullText.append('\n');
        fullText.append(line.getText());
      }
      textBlocks.add(new Text.TextBlock(lines));
    }
    return new Text(fullText.toString(), textBlocks);
  }

  private static Text.Line line(List<String[]> words) {
    StringBuilder text = new StringBuilder();
    Rect box = null;
    double confidenceSum = 0;
    int confidenceCount = 0;
    double[] centreX = new double[words.size()];
    double[] centreY = new double[words.size()];
    for (int i = 0; i < words.size(); i++) {
      String[] word = words.get(i);
      int left = Integer.parseInt(word[6]);
      int top = Integer.parseInt(word[7]);
      int width = Integer.parseInt(word[8]);
      int height = Integer.parseInt(word[9]);
      Rect wordBox = new Rect(left, top, left + width, top + height);
      if (box == null) {
        box = new Rect(wordBox);
      } else {
        box.union(wordBox);
      }
      centreX[i] = left + width / 2.0;
      centreY[i] = top + height / 2.0;
      float confidence = Float.parseFloat(word[10]);
      if (confidence >= 0) {
        confidenceSum += confidence;
        confidenceCount++;
      }
      if (text.length() > 0) text.append(' ');
      text.append(word[11].trim());
    }
    float confidence = confidenceCount == 0
        ? 0f
        : (float) Math.min(1.0, confidenceSum / confidenceCount / 100.0);
    return new Text.Line(text.toString(), box, angleDegrees(centreX, centreY), confidence);
  }

  /** Least-squares slope through the word centres, in degrees; 0 for a single word. */
  private static float angleDegrees(double[] x, double[] y) {
    int n = x.length;
    if (n < 2) return 0f;
    double meanX = 0;
    double meanY = 0;
    for (int i = 0; i < n; i++) {
      meanX += x[i] / n;
      meanY += y[i] / n;
    }
    double covariance = 0;
    double varianceX = 0;
    for (int i = 0; i < n; i++) {
      covariance += (x[i] - meanX) * (y[i] - meanY);
      varianceX += (x[i] - meanX) * (x[i] - meanX);
    }
    if (varianceX == 0) return 0f;
    return (float) Math.toDegrees(Math.atan(covariance / varianceX));
  }
}
