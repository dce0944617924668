/*
 * Checks ALHText end to end through ALHTextExample: its registration, how props become the view's
 * text, typeface and spans, the onSegmentPress event from a tap, and that the shadow node measures
 * the view's size. Further tests drive FixedLineHeightSpan, AdjustLineHeightSpan and InkCenterSpan
 * directly with hand-set font metrics. Spans are read back as "start-end" strings. Drawing is
 * judged by pixels, either colours far from grey or ink rows counted from the baseline.
 */
package com.pridevex.alhspan;

import static com.facebook.react.bridge.JavaOnlyMap.of;
import static com.facebook.yoga.YogaMeasureOutput.getHeight;
import static com.facebook.yoga.YogaMeasureOutput.getWidth;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.view.Gravity;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.uimanager.ReactStylesDiffMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// robolectric.properties sets xhdpi: 2px a dp
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ALHTextTest {
  /**
   * JUnit makes a new instance per test, so each test gets its own host, static mocks and emitter;
   * tearDown closes them so the next test can mock the same classes again.
   */
  private final ALHTextExample rn = new ALHTextExample();

  @After
  public void tearDown() {
    rn.close();
  }

  @Test
  public void registersTheComponent() {
    ALHSpanPackage pkg = new ALHSpanPackage();
    // Expected and actual values sit in two lists so one failure shows every mismatch; the package
    // has no native modules and one view manager.
    assertEquals(asList(0, 1, "ALHText", ALHTextShadowNode.class, of("registrationName", "onSegmentPress").toHashMap()),
        asList(pkg.createNativeModules(rn.appContext).size(), pkg.createViewManagers(rn.appContext).size(), rn.manager.getName(),
            rn.manager.getShadowNodeClass(), rn.manager.getExportedCustomDirectEventTypeConstants().get("onSegmentPress")));
  }

  @Test
  public void propsReachTheViewAndItDraws() {
    ALHTextView view = rn.view(1, "text", "Hi", "color", (double) Color.BLUE, "fontSize", 20.0, "fontFamily", "serif",
        "fontWeight", "700", "textAlign", "center", "includeFontPadding", true);
    // fontSize 20 becomes 40px, weight "700" gives the bold serif face, and gravity is masked to
    // its centre bits; coloured is true because the text is blue.
    assertEquals(asList("Hi", Color.BLUE, 40f, Typeface.create("serif", Typeface.BOLD), Gravity.CENTER, true, true),
        asList(view.getText().toString(), view.getCurrentTextColor(), view.getTextSize(), view.getTypeface(),
            view.getGravity() & Gravity.CENTER, view.getIncludeFontPadding(), coloured(view)));
  }

  @Test
  public void lineHeightFixesTheLineElseFontPaddingIsFolded() {
    ALHTextView view = rn.view(1, "text", "Hy", "lineHeight", 60.0);
    // lineHeight 60 becomes a fixed span over all of "Hy" and a 120px layout.
    assertEquals(asList("0-2", 120), asList(spans(view, FixedLineHeightSpan.class).get(0), view.getLayout().getHeight()));
    // Without lineHeight the padding-folding span covers the text instead.
    assertEquals(asList("0-2"), spans(rn.view(2, "text", "Hy"), AdjustLineHeightSpan.class));
    // With ink centring off and font padding kept, no span is added, so the text stays plain.
    assertFalse(rn.view(3, "text", "Hy", "inkCenterMode", "off", "includeFontPadding", true).getText() instanceof Spanned);
  }

  @Test
  public void inkCentringWrapsDescenderRuns() {
    // By default j and the run p-y are wrapped but u and m are not; adjacent wrapped characters
    // share one span.
    assertEquals(asList("0-1", "3-5"), spans(rn.view(1, "text", "jumpy"), InkCenterSpan.class));
    assertEquals(asList("0-2", "4-5"), spans(rn.view(2, "text", "jumpy", "descenderSet", "juy"), InkCenterSpan.class));
    // force wraps the whole text in one span, off wraps none.
    assertEquals(asList("0-5"), spans(rn.view(3, "text", "jumpy", "inkCenterMode", "force"), InkCenterSpan.class));
    assertEquals(asList(), spans(rn.view(4, "text", "jumpy", "inkCenterMode", "off"), InkCenterSpan.class));
  }

  @Test
  public void colourRangesSkipInvalidOnes() {
    ALHTextView view = rn.view(1, "text", "hello world", "colorRanges", JavaOnlyArray.of(
        of("start", 0.0, "end", 5.0, "color", (double) Color.RED), of("start", 6.0, "end", 11.0, "color", "#00ff00"),
        of("start", 8.0, "end", 12.0, "color", 1.0), of("start", 3.0, "end", 3.0, "color", 1.0),
        of("start", 0.0, "end", 2.0, "color", "no colour")));
    // Red as a number and green as a "#rrggbb" string are kept. 8-12 ends past the 11 characters,
    // 3-3 is empty and "no colour" does not parse, so those three are dropped.
    assertEquals(asList("0-5 ffff0000", "6-11 ff00ff00"), spans(view, ForegroundColorSpan.class));
    // Ink-centred characters draw through InkCenterSpan, which must keep their colour
    assertTrue(coloured(rn.view(2, "text", "jumpy", "inkCenterMode", "force",
        "colorRanges", JavaOnlyArray.of(of("start", 0.0, "end", 2.0, "color", (double) Color.RED)))));
  }

  @Test
  public void pressSendsOnSegmentPressAndOverlapsKeepTheEarliest() {
    ALHTextView view = rn.view(5, "text", "happy jumpy day", "pressRanges", JavaOnlyArray.of(
        of("start", 3.0, "end", 8.0), of("start", 0.0, "end", 5.0), of("start", 5.0, "end", 9.0, "pressId", "c")));
    // 3-8 is listed first yet dropped, since it overlaps 0-5, which starts earlier; 5-9 only meets
    // 0-5 at index 5, so both stay.
    assertEquals(asList("0-5", "5-9"), spans(view, ClickableSpan.class));
    ALHTextExample.tap(view, 5, 9);
    // The event carries view tag 5, the range as doubles and its text: indices 5 to 8 of "happy
    // jumpy day" are " jum".
    Mockito.verify(rn.jsEmitter).receiveEvent(5, "onSegmentPress", of("pressId", "c", "start", 5.0, "end", 9.0, "text", " jum"));
  }

  @Test
  public void debugDrawsGuideLines() {
    // Black text on white stays grey, so only the debug guides make the drawing coloured.
    assertEquals(asList(false, true), asList(coloured(rn.view(1, "text", "Hy")), coloured(rn.view(2, "text", "Hy", "debug", true))));
  }

  @Test
  public void measureGivesTheViewsWidthAndLineOrFontHeight() {
    // One case sizes the line by the font, the other by lineHeight; in both the shadow node's
    // size, cut to int, must equal the laid-out view's.
    for (Object[] props : new Object[][] {{"text", "Hello", "fontSize", 20.0}, {"text", "Hello", "lineHeight", 30.0}}) {
      ALHTextView view = rn.view(1, props);
      long size = rn.measure(props);
      assertEquals(asList(view.getWidth(), view.getHeight()), asList((int) getWidth(size), (int) getHeight(size)));
    }
  }

  @Test
  public void lineHeightSpansGrowShortLinesAndFoldPadding() {
    // Ascent -20 to descent 5 is 25px, 30px with padding, both under 31, so the line grows to 31,
    // from -23 to 8, with top and bottom set equal to ascent and descent.
    assertEquals(asList(-23, -23, 8, 8), chosen(new FixedLineHeightSpan(31), -24, -20, 5, 6));
    // A line already 40px tall with its padding stays 40px
    assertEquals(asList(-27, -27, 13, 13), chosen(new FixedLineHeightSpan(31), -30, -20, 5, 10));
    // The padded height, 10 - (-30) = 40, is kept, and the padding is folded into ascent -29 and
    // descent 11, still 40 apart.
    assertEquals(asList(-29, -29, 11, 11), chosen(new AdjustLineHeightSpan(), -30, -25, 7, 10));
  }

  @Test
  public void inkCenterSpanCentresInkInItsBoxAndKeepsTallInksTopInIt() {
    // A box from -100 to 60 has its middle at -20; the ink's middle must lie within 1px of it.
    List<Integer> centred = inkRows(-100, 60);
    assertEquals(-20, (centred.get(0) + centred.get(1)) / 2.0, 1);
    // The ink of a 100px "y" is taller than a 40px box, so its top row must sit at the box top,
    // -30.
    assertEquals(-30, inkRows(-30, 10).get(0), 1);
  }

  @Test
  public void fontWeightPicksTheSameStyleInViewAndShadowNode() {
    // Of the numeric weights tried, 700 and 950 are bold and 50 and 600 are not, and "heavy" is
    // not bold; matching widths show the shadow node measured with the view's style.
    Object[][] weights = {{"bold", true}, {"normal", false}, {"600", false}, {"700", true}, {"heavy", false},
        {"50", false}, {"950", true}};
    for (Object[] weight : weights) {
      Object[] props = {"text", "Hello world, bold", "fontSize", 40.0, "fontWeight", weight[0]};
      ALHTextView view = rn.view(1, props);
      assertEquals((String) weight[0], asList(weight[1], view.getWidth()),
          asList(view.getTypeface().isBold(), (int) getWidth(rn.measure(props))));
    }
  }

  @Test
  public void nonPositiveFontSizeAndEmptyDescenderSetFallBack() {
    ALHTextView view = rn.view(1, "text", "jumpy", "fontSize", 30.0, "descenderSet", "");
    // The update carries only fontSize, so the other props stay; 0 must leave the view at a fresh
    // ALHTextView's default size.
    rn.manager.updateProperties(view, new ReactStylesDiffMap(of("fontSize", 0.0)));
    // A fontSize of -3 measures like 14, and the empty descender set gives the default spans of
    // "jumpy".
    assertEquals(asList(new ALHTextView(rn.context).getTextSize(), rn.measure("fontSize", 14.0), asList("0-1", "3-5")),
        asList(view.getTextSize(), rn.measure("fontSize", -3.0), spans(view, InkCenterSpan.class)));
  }

  /**
   * Sets the four metrics by hand, lets the span adjust them in place over all of "Hy" with zero
   * start and line height arguments, and returns them as top, ascent, descent, bottom.
   */
  private static List<Integer> chosen(LineHeightSpan span, int top, int ascent, int descent, int bottom) {
    Paint.FontMetricsInt fm = new Paint.FontMetricsInt();
    fm.top = top;
    fm.ascent = ascent;
    fm.descent = descent;
    fm.bottom = bottom;
    span.chooseHeight("Hy", 0, 2, 0, 0, fm);
    return asList(fm.top, fm.ascent, fm.descent, fm.bottom);
  }

  // Top and bottom of the ink of a 100px "y" drawn by InkCenterSpan on a box, from its baseline
  private static List<Integer> inkRows(int ascent, int descent) {
    Paint paint = new Paint();
    paint.setTextSize(100);
    Paint.FontMetricsInt box = new Paint.FontMetricsInt();
    box.ascent = ascent;
    box.descent = descent;
    InkCenterSpan span = new InkCenterSpan();
    SpannableString y = new SpannableString("y");
    y.setSpan(span, 0, 1, 0);
    // getSize runs before draw, as during text layout, and gets the box as its font metrics.
    span.getSize(paint, y, 0, 1, box);
    Bitmap b = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888);
    // The baseline is row 150 of 300, so a row maps to a baseline offset from -150 to 149.
    span.draw(new Canvas(b), y, 0, 1, 0, 0, 150, 300, paint);
    List<Integer> rows = new ArrayList<>();
    // Scans row by row over a transparent bitmap, so alpha over half marks ink; the first ink row
    // and one past the last are returned.
    for (int i = 0; i < 100 * 300; i++) {
      if (Color.alpha(b.getPixel(i % 100, i / 100)) > 127) rows.add(i / 100 - 150);
    }
    return asList(rows.get(0), rows.get(rows.size() - 1) + 1);
  }

  private static List<String> spans(ALHTextView view, Class<?> type) {
    Spanned text = (Spanned) view.getText();
    List<String> found = new ArrayList<>();
    // A ForegroundColorSpan also shows its ARGB colour in hex, such as "0-5 ffff0000" for opaque
    // red.
    for (Object span : text.getSpans(0, text.length(), type)) {
      found.add(text.getSpanStart(span) + "-" + text.getSpanEnd(span) + (span instanceof ForegroundColorSpan
          ? " " + Integer.toHexString(((ForegroundColorSpan) span).getForegroundColor()) : ""));
    }
    return found;
  }

  // Draws pixels far from grey: a text colour or a guide, not black text
  private static boolean coloured(ALHTextView view) {
    Bitmap b = ALHTextExample.draw(view);
    for (int i = 0; i < b.getWidth() * b.getHeight(); i++) {
      int p = b.getPixel(i % b.getWidth(), i / b.getWidth());
      // Grey pixels, anti-aliased black text on white included, have equal channels and score 0;
      // pure blue (0,0,255) scores 510.
      if (Math.abs(Color.red(p) - Color.blue(p)) + Math.abs(Color.green(p) - Color.blue(p)) > 60) return true;
    }
    return false;
  }
}
