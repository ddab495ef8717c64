// Stand-in for Text of com.google.mlkit:text-recognition (ML Kit's on-device text recognition, runs
// only on a device): what the recognizer stand-in read, as blocks of lines with boxes.
package com.google.mlkit.vision.text;

import android.graphics.Rect;
import androidx.annotation.Nullable;
import java.util.List;

public class Text {
  private final String text;
  private final List<TextBlock> textBlocks;

  Text(String text, List<TextBlock> textBlocks) {
    this.text = text;
    this.textBlocks = textBlocks;
  }

  /** All lines, one per row, block after block. */
  public String getText() {
    return text;
  }

  public List<TextBlock> getTextBlocks() {
    return textBlocks;
  }

  public static class TextBlock {
    private final List<Line> lines;

    TextBlock(List<Line> lines) {
      this.lines = lines;
    }

    public List<Line> getLines() {
      return lines;
    }
  }

  public static class Line {
    private final String text;
    @Nullable private final Rect boundingBox;
    private final float angle;
    private final float confidence;

    Line(String text, @Nullable Rect boundingBox, float angle, float confidence) {
      this.text = text;
      this.boundingBox = boundingBox;
      this.angle = angle;
      this.confidence = confidence;
    }

    public String getText() {
      return text;
    }

    @Nullable
    public Rect getBoundingBox() {
      return boundingBox;
    }

    /** Degrees, clockwise positive in image coordinates (y down). */
    public float getAngle() {
      return angle;
    }

    /** 0..1 */
    public float getConfidence() {
      return confidence;
    }
  }
}
