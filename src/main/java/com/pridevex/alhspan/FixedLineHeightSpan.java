/*
 * Forces each line it covers to at least heightPx pixels by padding ascent and descent evenly, and
 * never makes a line shorter than the font's own height.
 */
package com.pridevex.alhspan;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public class FixedLineHeightSpan implements LineHeightSpan {
  private final int heightPx;

  public FixedLineHeightSpan(int heightPx) {
    // A zero or negative height becomes 1.
    this.heightPx = Math.max(1, heightPx);
  }

  @Override
  public void chooseHeight(
      CharSequence text,
      int start,
      int end,
      int spanstartv,
      int v,
      Paint.FontMetricsInt fm
  ) {
    if (fm == null) return;
    final int actual = fm.bottom - fm.top > 0 ? fm.bottom - fm.top : fm.descent - fm.ascent;
    final int target = Math.max(heightPx, actual);
    final int innerActual = fm.descent - fm.ascent > 0 ? fm.descent - fm.ascent : target;
    // For example, with heightPx 60, ascent -40, descent 10, top -45 and bottom 12, target is 60
    // and delta is 10, giving ascent -45 and descent 15.
    final int delta = Math.max(0, target - innerActual);
    final int half = delta / 2;
    fm.ascent -= half;
    fm.descent += (delta - half);
    fm.top = fm.ascent;
    fm.bottom = fm.descent;
  }
}
