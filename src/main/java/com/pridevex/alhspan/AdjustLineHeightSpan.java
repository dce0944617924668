package com.pridevex.alhspan;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public class AdjustLineHeightSpan implements LineHeightSpan {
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

    // Fold the font's extra top/bottom padding into ascent and descent
    int topDelta = Math.abs(fm.top - fm.ascent);
    int bottomDelta = Math.abs(fm.bottom - fm.descent);
    int totalDelta = topDelta + bottomDelta;
    // If both deltas are 0 the metrics are only clamped. For top -30, ascent -25, descent 7,
    // bottom 10, the total is 8, so ascent becomes -29 and descent 11.
    if (totalDelta > 0) {
      // Distribute the spacing evenly to the top and bottom
      int topSpacing = totalDelta / 2;

      fm.ascent -= topSpacing;
      fm.descent += (totalDelta - topSpacing);
      fm.top = fm.ascent;
      fm.bottom = fm.descent;
    } else {
      fm.top = fm.ascent;
      fm.bottom = fm.descent;
    }
  }
}
