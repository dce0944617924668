/*
 * Measures one line of text for Yoga, so layout reserves the size the native text view draws. Each
 * prop setter stores a pixel size, a line height, a family, a clamped weight or the padding flag,
 * then calls markUpdated so Yoga measures again. measure loads size and typeface into a static
 * TextPaint and takes the width of the whole string. The height comes from the fixed line height
 * when positive, otherwise from font metrics, with the font padding spread when it is excluded.
 */
package com.pridevex.alhspan;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.Nullable;

import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNode;

public class ALHTextShadowNode extends LayoutShadowNode implements YogaMeasureFunction {

  // Reusable TextPaint for measurement; avoid GC
  private static final TextPaint sTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  private String text = "";
  private String fontFamily = null;           // system default if null
  private int fontWeight = 400;               // 100~900; >=700 => bold
  private boolean includeFontPadding = false; // match Native view default

  private float fontSizePx = -1f;             // -1 => use Text default size
  private int lineHeightPx = 0;               // 0 => fallback to metrics

  private static final float DEFAULT_TEXT_SIZE_SP = 14f;

  public ALHTextShadowNode() {
    // Register measure function
    setMeasureFunction(this);
  }

  // -------- Internals --------

  private float resolveFontSizePx() {
    // The fallback is 14sp using the window metrics, or the themed context's metrics when the
    // holder has none; at density 2 with font scale 1 that is 28px.
    if (fontSizePx > 0f) return fontSizePx;
    // Fall back to 14sp
    DisplayMetrics dm = DisplayMetricsHolder.getWindowDisplayMetrics();
    if (dm == null) {
      dm = getThemedContext().getResources().getDisplayMetrics();
    }
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP, dm);
  }

  private Typeface resolveTypeface() {
    // Only two styles are produced, so weight 600 draws normal and 700 to 900 draw bold.
    int style = (fontWeight >= 700) ? Typeface.BOLD : Typeface.NORMAL;
    if (fontFamily != null && !fontFamily.isEmpty()) {
      return Typeface.create(fontFamily, style);
    }
    return Typeface.defaultFromStyle(style);
  }

  // -------- Yoga measure --------

  @Override
  public long measure(YogaNode node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode) {
    // Prepare paint
    sTextPaint.setTextSize(resolveFontSizePx());
    sTextPaint.setTypeface(resolveTypeface());

    // One-line width of the whole string: Yoga's width and widthMode are not read, so the result
    // never wraps; ceil keeps a 120.3px run from being cut to 120.
    int measuredWidth = (int) Math.ceil(sTextPaint.measureText(text));

    // Height
    int measuredHeight;
    if (lineHeightPx > 0) {
      measuredHeight = lineHeightPx;
    } else {
      Paint.FontMetricsInt fm = sTextPaint.getFontMetricsInt();
      int top = fm.top;
      int ascent = fm.ascent;
      int descent = fm.descent;
      int bottom = fm.bottom;

      if (!includeFontPadding) {
        // Spread the font padding evenly above and below
        int topPad = Math.abs(top - ascent);
        int bottomPad = Math.abs(bottom - descent);
        int total = topPad + bottomPad;
        if (total > 0) {
          int half = total / 2;
          ascent -= half;
          descent += (total - half);
          top = ascent;
          bottom = descent;
        }
      }
      measuredHeight = bottom - top;
    }

    // Packs both integers into the single long that Yoga reads back.
    return YogaMeasureOutput.make(measuredWidth, measuredHeight);
  }

  // -------- RN props (dynamic, affect measure only) --------

  // Text
  @ReactProp(name = "text")
  public void setText(@Nullable String text) {
    // Null becomes empty, which measures to width 0 but still gets one line's height.
    this.text = text != null ? text : "";
    markUpdated(); // triggers measure
  }

  // fontSize (number, dp)
  @ReactProp(name = "fontSize")
  public void setFontSize(double fontSize) {
    // Convert dp/dip to px using current display metrics
    DisplayMetrics dm = DisplayMetricsHolder.getWindowDisplayMetrics();
    if (dm == null) dm = getThemedContext().getResources().getDisplayMetrics();
    // Zero or negative restores the -1 sentinel; a positive value is scaled by density only, not
    // by font scale, unlike the 14sp fallback.
    if (fontSize <= 0) {
      this.fontSizePx = -1f; // fall back to default
    } else {
      this.fontSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) fontSize, dm);
    }
    markUpdated();
  }

  // lineHeight (number, dp). <=0 => fallback to metrics height
  @ReactProp(name = "lineHeight")
  public void setLineHeight(double lineHeight) {
    DisplayMetrics dm = DisplayMetricsHolder.getWindowDisplayMetrics();
    if (dm == null) dm = getThemedContext().getResources().getDisplayMetrics();
    // Example: 20dp at density 2.625 is 52.5px, rounded to 53; negative input clamps to 0, which
    // sends measure back to font metrics.
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) lineHeight, dm);
    this.lineHeightPx = Math.max(0, Math.round(px));
    markUpdated();
  }

  // fontFamily (string or null)
  @ReactProp(name = "fontFamily")
  public void setFontFamily(@Nullable String family) {
    this.fontFamily = family;
    markUpdated();
  }

  // fontWeight ("100".."900" | "normal" | "bold")
  @ReactProp(name = "fontWeight")
  public void setFontWeight(@Nullable String weight) {
    // Null, "normal" and unparseable strings give 400, "bold" gives 700 and digits are parsed; the
    // result is then clamped, so "950" becomes 900 and "50" becomes 100.
    int w = 400;
    if (weight != null) {
      if ("bold".equalsIgnoreCase(weight)) w = 700;
      else if ("normal".equalsIgnoreCase(weight)) w = 400;
      else {
        try { w = Integer.parseInt(weight); } catch (Throwable ignore) {}
      }
    }
    if (w < 100) w = 100;
    if (w > 900) w = 900;
    this.fontWeight = w;
    markUpdated();
  }

  // includeFontPadding (boolean) - must match native view default
  @ReactProp(name = "includeFontPadding", defaultBoolean = false)
  public void setIncludeFontPadding(boolean include) {
    // When false, measure spreads the top and bottom font padding instead of keeping the raw
    // metric extents.
    this.includeFontPadding = include;
    markUpdated();
  }
}
