package com.pridevex.alhspan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntPredicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ALHTextViewTest {
  private ReactNativeParts rn;

  @Before
  public void setUp() {
    rn = new ReactNativeParts();
  }

  @After
  public void tearDown() {
    rn.close();
  }

  @Test
  public void propsReachTheViewAndItDrawsText() {
    ALHTextView view = rn.view(1, "text", "Hello", "color", (double) Color.BLUE, "fontSize", 20.0,
        "fontFamily", "serif", "fontWeight", "700", "textAlign", "center", "includeFontPadding", true);
    assertEquals("Hello", view.getText().toString());
    assertEquals(Color.BLUE, view.getCurrentTextColor());
    float density = view.getResources().getDisplayMetrics().density;
    assertEquals(20 * density, view.getTextSize(), 0.01f);
    assertEquals(Typeface.create("serif", Typeface.BOLD), view.getTypeface());
    assertEquals(Gravity.CENTER, view.getGravity() & Gravity.CENTER);
    assertTrue(view.getIncludeFontPadding());
    assertTrue(count(ReactNativeParts.draw(view), pixel -> Color.blue(pixel) > 200 && Color.red(pixel) < 100) > 0);
  }

  @Test
  public void lineHeightFixesTheLineElseFontPaddingIsFolded() {
    ALHTextView tall = rn.view(1, "text", "Hy", "lineHeight", 60.0);
    Spanned text = (Spanned) tall.getText();
    FixedLineHeightSpan[] fixed = text.getSpans(0, 2, FixedLineHeightSpan.class);
    assertEquals(1, fixed.length);
    assertEquals(2, text.getSpanEnd(fixed[0]) - text.getSpanStart(fixed[0]));
    Layout layout = tall.getLayout();
    float density = tall.getResources().getDisplayMetrics().density;
    assertEquals(Math.round(60 * density), layout.getLineBottom(0) - layout.getLineTop(0));

    Spanned folded = (Spanned) rn.view(2, "text", "Hy").getText();
    assertEquals(1, folded.getSpans(0, 2, AdjustLineHeightSpan.class).length);
    assertEquals(0, folded.getSpans(0, 2, FixedLineHeightSpan.class).length);

    CharSequence plain = rn.view(3, "text", "Hy", "inkCenterMode", "off", "includeFontPadding", true).getText();
    assertFalse(plain instanceof Spanned);
  }

  @Test
  public void inkCentringWrapsDescenderRunsOrTheWholeText() {
    assertEquals(Arrays.asList("j", "py"), inkRuns(rn.view(1, "text", "jumpy")));
    assertEquals(Arrays.asList("ju", "y"), inkRuns(rn.view(2, "text", "jumpy", "descenderSet", "juy")));
    assertEquals(Arrays.asList("jumpy"), inkRuns(rn.view(3, "text", "jumpy", "inkCenterMode", "force")));
    assertEquals(Arrays.asList(), inkRuns(rn.view(4, "text", "jumpy", "inkCenterMode", "off")));
  }

  @Test
  public void colourRangesColourOnlyValidRanges() {
    Spanned text = (Spanned) rn.view(1, "text", "hello world", "colorRanges", JavaOnlyArray.of(
        JavaOnlyMap.of("start", 0.0, "end", 5.0, "color", (double) Color.RED),
        JavaOnlyMap.of("start", 6.0, "end", 11.0, "color", "#00ff00"),
        JavaOnlyMap.of("start", 8.0, "end", 12.0, "color", (double) Color.RED),
        JavaOnlyMap.of("start", 3.0, "end", 3.0, "color", (double) Color.RED),
        JavaOnlyMap.of("start", 0.0, "end", 2.0, "color", "not a colour"))).getText();
    Set<String> spans = new TreeSet<>();
    for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
      spans.add(text.getSpanStart(span) + "-" + text.getSpanEnd(span) + " " + Integer.toHexString(span.getForegroundColor()));
    }
    assertEquals(new TreeSet<>(Arrays.asList("0-5 ffff0000", "6-11 ff00ff00")), spans);
  }

  @Test
  public void tappingAPressRangeSendsOnSegmentPressAndOverlapsKeepTheEarliest() {
    ALHTextView view = rn.view(5, "text", "happy jumpy day", "pressRanges", JavaOnlyArray.of(
        JavaOnlyMap.of("start", 3.0, "end", 8.0, "pressId", "b"),
        JavaOnlyMap.of("start", 0.0, "end", 5.0, "pressId", "a"),
        JavaOnlyMap.of("start", 5.0, "end", 9.0, "pressId", "c")));
    Spanned text = (Spanned) view.getText();
    Set<String> kept = new TreeSet<>();
    for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
      kept.add(text.getSpanStart(span) + "-" + text.getSpanEnd(span));
    }
    assertEquals(new TreeSet<>(Arrays.asList("0-5", "5-9")), kept);

    ReactNativeParts.tap(view, 5, 9);
    ArgumentCaptor<WritableMap> event = ArgumentCaptor.forClass(WritableMap.class);
    verify(rn.jsEmitter).receiveEvent(eq(5), eq("onSegmentPress"), event.capture());
    assertEquals(JavaOnlyMap.of("pressId", "c", "start", 5.0, "end", 9.0, "text", " jum"), event.getValue());
  }

  @Test
  public void debugDrawsGuideLines() {
    IntPredicate guideColour =
        pixel -> Math.max(Color.red(pixel), Color.green(pixel)) - Color.blue(pixel) > 60
            || Color.blue(pixel) - Color.red(pixel) > 60;
    Bitmap plain = ReactNativeParts.draw(rn.view(1, "text", "Hy", "lineHeight", 40.0));
    Bitmap guided = ReactNativeParts.draw(rn.view(2, "text", "Hy", "lineHeight", 40.0, "debug", true));
    assertEquals(0, count(plain, guideColour));
    assertTrue(count(guided, guideColour) > guided.getWidth());
  }

  private static List<String> inkRuns(ALHTextView view) {
    Spanned text = (Spanned) view.getText();
    InkCenterSpan[] spans = text.getSpans(0, text.length(), InkCenterSpan.class);
    Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
    String[] runs = new String[spans.length];
    for (int i = 0; i < spans.length; i++) {
      runs[i] = text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString();
    }
    return Arrays.asList(runs);
  }

  private static int count(Bitmap bitmap, IntPredicate test) {
    int n = 0;
    for (int y = 0; y < bitmap.getHeight(); y++) {
      for (int x = 0; x < bitmap.getWidth(); x++) {
        if (test.test(bitmap.getPixel(x, y))) n++;
      }
    }
    return n;
  }
}
