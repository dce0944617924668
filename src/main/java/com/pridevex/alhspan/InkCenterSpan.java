package com.pridevex.alhspan;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.ReplacementSpan;

// Shifts the glyphs vertically so their ink bounds are centered on the line
public class InkCenterSpan extends ReplacementSpan {
  /**
   * This is written by getSize and read by draw, so it assumes getSize runs first for the same
   * span and range.
   */
  private Float cachedShift = null;

  @Override
  public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
    Rect b = new Rect();
    String t = text.subSequence(start, end).toString();
    paint.getTextBounds(t, 0, t.length(), b);

    Paint.FontMetricsInt lm = new Paint.FontMetricsInt();
    if (fm != null) {
      lm.ascent = fm.ascent;
      lm.descent = fm.descent;
      lm.top = fm.top;
      lm.bottom = fm.bottom;
    } else {
      paint.getFontMetricsInt(lm);
    }

    int lineCenter = (lm.ascent + lm.descent) / 2;
    int inkCenter = (b.top + b.bottom) / 2;
    float shift = lineCenter - inkCenter;

    // The shift is clamped so the ink stays within the ascent/descent box and is never pushed
    // outside the line.
    int minShift = lm.ascent - b.top;
    int maxShift = lm.descent - b.bottom;
    if (shift < minShift) shift = minShift;
    if (shift > maxShift) shift = maxShift;

    // Shifts under 0.75px are dropped so text whose ink is already almost centered is not nudged
    // by rounding noise.
    if (Math.abs(shift) < 0.75f) shift = 0f;

    cachedShift = shift;

    return (int) Math.ceil(paint.measureText(t));
  }

  @Override
  public void draw(
      Canvas canvas,
      CharSequence text,
      int start,
      int end,
      float x,
      int top,
      int y,
      int bottom,
      Paint paint
  ) {
    // If draw runs before any measure, there is no cached value and the text is drawn unshifted.
    float dy = (cachedShift != null) ? cachedShift : 0f;

    canvas.drawText(text, start, end, x, y + dy, paint);
  }
}
