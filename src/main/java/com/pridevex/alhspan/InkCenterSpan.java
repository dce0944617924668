package com.pridevex.alhspan;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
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
    // outside the line; ink taller than the box keeps its top at the ascent.
    int minShift = lm.ascent - b.top;
    int maxShift = lm.descent - b.bottom;
    if (shift > maxShift) shift = maxShift;
    if (shift < minShift) shift = minShift;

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

    // The paint handed to a replacement span has no character styles, so each piece of the spanned
    // text is drawn in the colour of the last ForegroundColorSpan over it.
    Spanned spanned = (Spanned) text;
    int baseColor = paint.getColor();
    for (int i = start, next; i < end; i = next) {
      next = spanned.nextSpanTransition(i, end, ForegroundColorSpan.class);
      ForegroundColorSpan[] colors = spanned.getSpans(i, next, ForegroundColorSpan.class);
      paint.setColor(colors.length > 0 ? colors[colors.length - 1].getForegroundColor() : baseColor);
      canvas.drawText(text, i, next, x + paint.measureText(text, start, i), y + dy, paint);
    }
    paint.setColor(baseColor);
  }
}
