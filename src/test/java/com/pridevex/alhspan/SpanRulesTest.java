package com.pridevex.alhspan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpanRulesTest {
  @Test
  public void fixedLineHeightGrowsEvenlyButNeverShrinks() {
    Paint.FontMetricsInt fm = metrics(-20, -20, 5, 5);
    new FixedLineHeightSpan(31).chooseHeight("Hy", 0, 2, 0, 0, fm);
    assertEquals("-23 -23 8 8", text(fm));

    for (int height : new int[] {10, -10}) {
      Paint.FontMetricsInt same = metrics(-20, -20, 5, 5);
      new FixedLineHeightSpan(height).chooseHeight("Hy", 0, 2, 0, 0, same);
      assertEquals("-20 -20 5 5", text(same));
    }
  }

  @Test
  public void adjustLineHeightFoldsFontPaddingIntoTheLine() {
    Paint.FontMetricsInt fm = metrics(-30, -25, 7, 10);
    new AdjustLineHeightSpan().chooseHeight("Hy", 0, 2, 0, 0, fm);
    assertEquals("-29 -29 11 11", text(fm));
  }

  @Test
  public void inkCenterShiftsInkToTheLineCentreWithinTheLineBox() {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(40);
    Rect ink = new Rect();
    paint.getTextBounds("y", 0, 1, ink);

    // Ink 20px below the line's centre moves up by 10px.
    assertEquals(-10, shift(paint, metrics(0, ink.top - 20, ink.bottom, 0)), 1f);
    // A line shorter than the ink keeps the ink's bottom on the descent.
    assertEquals(-4, shift(paint, metrics(0, ink.top + 4, ink.bottom - 4, 0)), 0f);
    // A shift of one or two pixels is kept; only sub-pixel noise is dropped.
    assertNotEquals(0, shift(paint, metrics(0, ink.top - 4, ink.bottom, 0)), 0f);
  }

  /** How far InkCenterSpan draws "y" below its baseline on a line with the given metrics. */
  private static float shift(Paint paint, Paint.FontMetricsInt fm) {
    InkCenterSpan span = new InkCenterSpan();
    span.getSize(paint, "y", 0, 1, fm);
    float[] drawnAt = new float[1];
    Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawText(CharSequence text, int start, int end, float x, float y, Paint p) {
        drawnAt[0] = y;
      }
    };
    span.draw(canvas, "y", 0, 1, 0, 0, 100, 200, paint);
    return drawnAt[0] - 100;
  }

  private static Paint.FontMetricsInt metrics(int top, int ascent, int descent, int bottom) {
    Paint.FontMetricsInt fm = new Paint.FontMetricsInt();
    fm.top = top;
    fm.ascent = ascent;
    fm.descent = descent;
    fm.bottom = bottom;
    return fm;
  }

  private static String text(Paint.FontMetricsInt fm) {
    return fm.top + " " + fm.ascent + " " + fm.descent + " " + fm.bottom;
  }
}
