/*
 * Renders the text in an Android TextView, applying line height, ink centering, colored runs and
 * pressable runs as spans. Setters that shape the spans store a field and call markDirty, which
 * posts one rebuildSpannable per batch of changes; size, color, alignment and typeface go straight
 * to the TextView. rebuildSpannable sets plain text or a SpannableStringBuilder, and when a
 * pressable range took effect it installs LinkMovementMethod so taps reach RangeClickableSpan,
 * which sends onSegmentPress to JavaScript. In debug mode onDraw adds guide lines for the first
 * line.
 */
package com.pridevex.alhspan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ALHTextView extends AppCompatTextView {
  /**
   * One instance serves every view and rebuild; it covers the whole text only when there is no
   * fixed line height and font padding is excluded.
   */
  private static final AdjustLineHeightSpan ALH = new AdjustLineHeightSpan();

  private String text = "";
  /**
   * "off" and "force" get their own handling; every other value, "auto" included, centers only
   * runs of descender characters.
   */
  private String inkCenterMode = "auto";
  private String descenders = "gjpqy";
  private boolean debug = false;

  /**
   * Kept apart from the TextView's own setting because rebuildSpannable reads it to choose the
   * plain-text path and the line-height span.
   */
  private boolean includeFontPaddingProp = false;

  private int textColor = Color.BLACK;

  private float fontSizePx = 0f;
  private int lineHeightPx = 0;
  private String fontFamily = null;
  private int fontWeight = 400;
  private String textAlign = "auto";
  /**
   * The size the TextView had in init, after theme and attributes; setFontSize restores it for
   * zero or negative input.
   */
  private float defaultTextSizePx = 0f;

  private boolean movementMethodEnabled = false;

  /**
   * Offsets are UTF-16 indexes with an exclusive end; a null color keeps the entry, but
   * rebuildSpannable paints nothing for it.
   */
  private static class ColorRange {
    int start, end;
    @Nullable Integer color; // AARRGGBB
  }

  private static class PressRange {
    int start, end;
    @Nullable String pressId;
  }

  private List<ColorRange> colorRanges = new ArrayList<>();
  private List<PressRange> pressRanges = new ArrayList<>();

  /**
   * Orders by start only; Collections.sort is stable, so ranges with equal starts keep their input
   * order.
   */
  private static final Comparator<ColorRange> COLOR_RANGE_START_ASC =
    new Comparator<ColorRange>() {
      @Override
      public int compare(ColorRange a, ColorRange b) {
        return Integer.compare(a.start, b.start);
      }
    };

  private static final Comparator<PressRange> PRESS_RANGE_START_ASC =
    new Comparator<PressRange>() {
      @Override
      public int compare(PressRange a, PressRange b) {
        return Integer.compare(a.start, b.start);
      }
    };

  public ALHTextView(Context context) {
    super(context);
    init();
  }

  public ALHTextView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ALHTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * Shared by all constructors: no font padding matches the shadow node's default, the default
   * size is read after the superclass applied theme and attributes, and the descender table exists
   * before any prop arrives.
   */
  private void init() {
    setIncludeFontPadding(false);
    setPadding(0, 0, 0, 0);
    setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    setTextColor(Color.BLACK);
    defaultTextSizePx = getTextSize();
    rebuildDescenderTableSafe();
  }

  public void setTextProp(String value) {
    if (value == null) value = "";
    if (!value.equals(this.text)) {
      this.text = value;
      markDirty();
    }
  }

  public void setInkCenterMode(String mode) {
    if (mode == null) mode = "auto";
    if (!mode.equals(this.inkCenterMode)) {
      this.inkCenterMode = mode;
      markDirty();
    }
  }

  public void setDescenderSet(String set) {
    if (set == null || set.isEmpty()) set = "gjpqy";
    if (!java.util.Objects.equals(set, this.descenders)) {
      this.descenders = set;
      rebuildDescenderTableSafe();
      markDirty();
    }
  }

  public void setDebug(boolean debug) {
    if (this.debug != debug) {
      this.debug = debug;
      invalidate();
    }
  }

  public void setIncludeFontPaddingProp(boolean include) {
    this.includeFontPaddingProp = include;
    // Applied to the TextView at once, and a rebuild is also scheduled because this flag picks the
    // path and the span in rebuildSpannable.
    setIncludeFontPadding(include);
    markDirty();
  }

  /**
   * Sets the base color without a rebuild; ForegroundColorSpan ranges still override it over their
   * characters. Null resets to black.
   */
  public void setColorNullable(@Nullable Integer color) {
    if (color == null) {
      textColor = Color.BLACK;
      setTextColor(Color.BLACK);
    } else {
      textColor = color.intValue();
      setTextColor(color.intValue());
    }
  }

  public void setFontSize(double spOrDip) {
    // Zero or negative restores the size captured in init; a positive value is scaled by density
    // only, as in the shadow node, so drawn and measured sizes agree. No rebuild is scheduled.
    if (spOrDip <= 0) {
      fontSizePx = 0f;
      setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSizePx);
      return;
    }
    fontSizePx = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      (float) spOrDip,
      getResources().getDisplayMetrics()
    );
    setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx);
  }

  public void setLineHeight(double dip) {
    float pxFloat = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      (float) dip,
      getResources().getDisplayMetrics()
    );
    // Same conversion and clamp as the shadow node: 20dp at density 2.625 is 53px, and any
    // negative input becomes 0, which drops the fixed line height.
    this.lineHeightPx = Math.max(0, Math.round(pxFloat));
    markDirty();
  }

  public void setFontFamily(String family) {
    this.fontFamily = family;
    applyTypeface();
    markDirty();
  }

  public void setFontWeight(String weight) {
    // Same parsing and 100 to 900 clamp as the shadow node, so both sides see one weight.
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
    applyTypeface();
    markDirty();
  }

  public void setTextAlignProp(String align) {
    if (align == null) align = "auto";
    textAlign = align;
    // Vertical centering is always kept; "right" maps to END and every other value to START, both
    // relative gravities that swap sides in right-to-left layouts.
    int gravity = Gravity.CENTER_VERTICAL;
    switch (align) {
      case "center":
        gravity |= Gravity.CENTER_HORIZONTAL;
        break;
      case "right":
        gravity |= Gravity.END;
        break;
      case "left":
        gravity |= Gravity.START;
        break;
      case "auto":
        gravity |= Gravity.START;
        break;
      default:
        gravity |= Gravity.START;
        break;
    }
    setGravity(gravity);
  }

  private void applyTypeface() {
    // Same family and bold rule as the shadow node's resolveTypeface, so drawing and measuring use
    // one typeface.
    int style = (fontWeight >= 700) ? Typeface.BOLD : Typeface.NORMAL;
    Typeface tf;
    if (fontFamily != null && !fontFamily.isEmpty()) {
      tf = Typeface.create(fontFamily, style);
    } else {
      tf = Typeface.defaultFromStyle(style);
    }
    setTypeface(tf);
  }

  private BitSet descenderTable = null;
  private boolean descenderTableReady = false;

  private void rebuildDescenderTableSafe() {
    try {
      // One bit for each UTF-16 char value, so a character outside the Basic Multilingual Plane is
      // stored as its two surrogate halves. On failure the table is cleared and marked not ready,
      // and lookups fall back to scanning the string.
      BitSet bits = new BitSet(0x10000);
      if (this.descenders != null) {
        for (int i = 0; i < descenders.length(); i++) {
          bits.set(descenders.charAt(i));
        }
      }
      descenderTable = bits;
      descenderTableReady = true;
    } catch (Throwable ignore) {
      descenderTable = null;
      descenderTableReady = false;
    }
  }

  private boolean isDescenderChar(char c) {
    if (descenderTableReady && descenderTable != null) {
      return descenderTable.get(c);
    }
    if (descenders == null) return false;
    for (int i = 0; i < descenders.length(); i++) {
      if (descenders.charAt(i) == c) return true;
    }
    return false;
  }

  public void setColorRangesProp(@Nullable ReadableArray arr) {
    // Null maps and entries missing start or end are dropped; a numeric color is read as an int, a
    // string goes through Color.parseColor, and a failed parse leaves the color null.
    List<ColorRange> list = new ArrayList<>(arr != null ? arr.size() : 0);
    if (arr != null) {
      for (int i = 0; i < arr.size(); i++) {
        ReadableMap m = arr.getMap(i);
        if (m == null) continue;
        if (!m.hasKey("start") || !m.hasKey("end")) continue;
        int s = m.getInt("start");
        int e = m.getInt("end");

        Integer colorVal = null;
        if (m.hasKey("color") && !m.isNull("color")) {
          try {
            if (m.getType("color") == ReadableType.Number) {
              colorVal = m.getInt("color");
            } else if (m.getType("color") == ReadableType.String) {
              colorVal = Color.parseColor(m.getString("color"));
            }
          } catch (Throwable ignore) {
            colorVal = null;
          }
        }

        ColorRange r = new ColorRange();
        r.start = s;
        r.end = e;
        r.color = colorVal;
        list.add(r);
      }
    }
    Collections.sort(list, COLOR_RANGE_START_ASC);
    this.colorRanges = list;
    markDirty();
  }

  public void setPressRangesProp(@Nullable ReadableArray arr) {
    List<PressRange> list = new ArrayList<>(arr != null ? arr.size() : 0);
    if (arr != null) {
      for (int i = 0; i < arr.size(); i++) {
        ReadableMap m = arr.getMap(i);
        if (m == null) continue;
        if (!m.hasKey("start") || !m.hasKey("end")) continue;
        int s = m.getInt("start");
        int e = m.getInt("end");
        String pid = null;
        if (m.hasKey("pressId") && !m.isNull("pressId")) {
          pid = m.getString("pressId");
        }
        PressRange r = new PressRange();
        r.start = s;
        r.end = e;
        r.pressId = pid;
        list.add(r);
      }
    }
    Collections.sort(list, PRESS_RANGE_START_ASC);

    // Walks in start order and drops any range starting before the last kept end: [0,5), [3,8),
    // [5,9) keep [0,5) and [5,9). A dropped range never moves prevEnd.
    List<PressRange> nonOverlap = new ArrayList<>(list.size());
    int prevEnd = -1;
    for (PressRange pr : list) {
      if (pr.start < prevEnd) continue; // skip overlap
      nonOverlap.add(pr);
      prevEnd = pr.end;
    }
    this.pressRanges = nonOverlap;

    markDirty();
  }

  private boolean isValidRange(int s, int e, int maxLen) {
    // Requires non-negative, non-empty and in-bounds offsets, so (2,2) and (3,1) are rejected and
    // (0, length) is accepted.
    return s >= 0 && e >= 0 && s < e && e <= maxLen;
  }

  private String safeSubstring(String src, int s, int e) {
    try {
      if (src == null) return "";
      // Returns empty for null text or a bad range, so the event always carries a string.
      if (!isValidRange(s, e, src.length())) return "";
      return src.substring(s, e);
    } catch (Throwable ignore) {
      return "";
    }
  }

  private void dispatchSegmentPress(@Nullable String pressId, int start, int end) {
    Context ctx = getContext();
    // Outside a React context there is nothing on the JavaScript side to receive it, so the press
    // is dropped.
    if (!(ctx instanceof ReactContext)) return;
    ReactContext rctx = (ReactContext) ctx;

    WritableMap map = Arguments.createMap();
    if (pressId != null) map.putString("pressId", pressId);
    else map.putNull("pressId");
    map.putInt("start", start);
    map.putInt("end", end);
    // The text is cut from the current text prop using the offsets stored when the span was built.
    map.putString("text", safeSubstring(this.text, start, end));

    rctx
      .getJSModule(RCTEventEmitter.class)
      .receiveEvent(getId(), "onSegmentPress", map);
  }

  /**
   * An inner class, so onClick can reach the owning view's dispatchSegmentPress; the offsets it
   * sends are those captured when the span was set.
   */
  private class RangeClickableSpan extends ClickableSpan {
    final int start;
    final int end;
    @Nullable final String pressId;

    RangeClickableSpan(int s, int e, @Nullable String id) {
      this.start = s;
      this.end = e;
      this.pressId = id;
    }

    @Override
    public void onClick(@NonNull View widget) {
      dispatchSegmentPress(pressId, start, end);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
      // Not calling super leaves out ClickableSpan's link color and underline, so pressable text
      // keeps its base or range color.
      ds.setUnderlineText(false);
    }
  }

  private final Runnable rebuildRunnable = new Runnable() {
    @Override
    public void run() {
      // Cleared before rebuilding so that any markDirty from this point on posts a fresh run
      // instead of being swallowed.
      pendingRebuild = false;
      rebuildSpannable();
    }
  };
  private boolean pendingRebuild = false;

  private void rebuildSpannable() {
    if (text == null) text = "";

    String modeToApply = inkCenterMode;
    if (modeToApply == null) modeToApply = "auto";

    boolean hasColors = colorRanges != null && !colorRanges.isEmpty();
    boolean hasPressProp = pressRanges != null && !pressRanges.isEmpty();

    // Plain-text path: only with mode off, no fixed line height, font padding included and no
    // color or press entries; a color entry with a null color still rules it out.
    if ("off".equals(modeToApply)
        && lineHeightPx <= 0
        && includeFontPaddingProp
        && !hasColors
        && !hasPressProp) {
      if (movementMethodEnabled) {
        setMovementMethod(null);
        movementMethodEnabled = false;
      }
      setText(text);
      return;
    }

    SpannableStringBuilder ssb = new SpannableStringBuilder(text);

    // A fixed line height wins over the shared span; with font padding included and no fixed
    // height, neither span is set.
    if (lineHeightPx > 0) {
      ssb.setSpan(new FixedLineHeightSpan(lineHeightPx), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else if (!includeFontPaddingProp) {
      ssb.setSpan(ALH, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // "force" centers the whole text at once; any other value reaching here scans for descender
    // runs.
    if (!"off".equals(modeToApply)) {
      if ("force".equals(modeToApply)) {
        ssb.setSpan(new InkCenterSpan(), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else {
        int runStart = 0;
        // Each maximal run of descender characters gets its own span; for example with the default
        // set, "jumpy" has spans over "j" and "py".
        while (runStart < text.length()) {
          int runEnd = runStart;
          while (runEnd < text.length() && isDescenderChar(text.charAt(runEnd))) runEnd++;
          if (runEnd > runStart) {
            ssb.setSpan(new InkCenterSpan(), runStart, runEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            runStart = runEnd;
          } else {
            // A non-descender just advances one char, so the scan stays linear in the text length.
            runStart++;
          }
        }
      }
    }

    if (colorRanges != null && !colorRanges.isEmpty()) {
      for (ColorRange cr : colorRanges) {
        if (cr == null || cr.color == null) continue;
        // Ranges outside the current text, such as ones left over after the text got shorter, are
        // skipped rather than clamped.
        if (!isValidRange(cr.start, cr.end, ssb.length())) continue;
        try {
          ssb.setSpan(new ForegroundColorSpan(cr.color.intValue()), cr.start, cr.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Throwable ignore) {}
      }
    }

    boolean needMovement = false;
    if (pressRanges != null && !pressRanges.isEmpty()) {
      for (PressRange pr : pressRanges) {
        if (pr == null) continue;
        if (!isValidRange(pr.start, pr.end, ssb.length())) continue;
        try {
          // Exceptions from setSpan are swallowed, and needMovement is set only after a span was
          // actually added.
          ssb.setSpan(new RangeClickableSpan(pr.start, pr.end, pr.pressId), pr.start, pr.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          needMovement = true;
        } catch (Throwable ignore) {}
      }
    }

    setText(ssb);

    // LinkMovementMethod turns taps into ClickableSpan.onClick, and the transparent highlight
    // hides the tint while pressing. Both are set once and undone when no range applies.
    if (needMovement) {
      if (!movementMethodEnabled) {
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(Color.TRANSPARENT);
        movementMethodEnabled = true;
      }
    } else {
      if (movementMethodEnabled) {
        setMovementMethod(null);
        movementMethodEnabled = false;
      }
    }
  }

  private Paint topPaint, basePaint, bottomPaint, centerPaint;

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (!debug) return;

    ensureDebugPaints();
    Layout lay = getLayout();
    if (lay == null || lay.getLineCount() <= 0) return;

    // Only the first line is marked, with its top, baseline, bottom and their midpoint; top 0 and
    // bottom 41 put the center at 20 by integer division.
    int top = lay.getLineTop(0);
    int base = lay.getLineBaseline(0);
    int bottom = lay.getLineBottom(0);
    int center = (top + bottom) / 2;

    int w = getWidth();
    canvas.drawLine(0, top, w, top, topPaint);
    canvas.drawLine(0, base, w, base, basePaint);
    canvas.drawLine(0, bottom, w, bottom, bottomPaint);
    canvas.drawLine(0, center, w, center, centerPaint);
  }

  private void ensureDebugPaints() {
    // The paints are created on the first debug draw and reused afterwards.
    if (topPaint != null && basePaint != null && bottomPaint != null && centerPaint != null) return;
    topPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    bottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    topPaint.setColor(0xFF22C55E);    // green
    basePaint.setColor(0xFFEF4444);   // red
    bottomPaint.setColor(0xFF3B82F6); // blue
    centerPaint.setColor(0xFF8E8E93); // gray
    topPaint.setStrokeWidth(1f);
    basePaint.setStrokeWidth(1f);
    bottomPaint.setStrokeWidth(1f);
    centerPaint.setStrokeWidth(1.5f);
  }

  private void markDirty() {
    // View.post runs the rebuild later on the UI thread, and the flag keeps repeated calls from
    // queuing more than one run.
    if (!pendingRebuild) {
      pendingRebuild = true;
      post(rebuildRunnable);
    }
  }
}
