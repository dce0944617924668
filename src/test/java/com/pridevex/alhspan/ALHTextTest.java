package com.pridevex.alhspan;

import static com.facebook.react.bridge.JavaOnlyMap.of;
import static com.facebook.yoga.YogaMeasureOutput.getHeight;
import static com.facebook.yoga.YogaMeasureOutput.getWidth;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;

import com.facebook.react.bridge.JavaOnlyArray;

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
  private final ALHTextExample rn = new ALHTextExample();

  @After
  public void tearDown() {
    rn.close();
  }

  @Test
  public void registersTheComponent() {
    ALHSpanPackage pkg = new ALHSpanPackage();
    assertEquals(asList(0, 1, "ALHText", ALHTextShadowNode.class, of("registrationName", "onSegmentPress").toHashMap()),
        asList(pkg.createNativeModules(rn.appContext).size(), pkg.createViewManagers(rn.appContext).size(), rn.manager.getName(),
            rn.manager.getShadowNodeClass(), rn.manager.getExportedCustomDirectEventTypeConstants().get("onSegmentPress")));
  }

  @Test
  public void propsReachTheViewAndItDraws() {
    ALHTextView view = rn.view(1, "text", "Hi", "color", (double) Color.BLUE, "fontSize", 20.0, "fontFamily", "serif",
        "fontWeight", "700", "textAlign", "center", "includeFontPadding", true);
    assertEquals(asList("Hi", Color.BLUE, 40f, Typeface.create("serif", Typeface.BOLD), Gravity.CENTER, true, true),
        asList(view.getText().toString(), view.getCurrentTextColor(), view.getTextSize(), view.getTypeface(),
            view.getGravity() & Gravity.CENTER, view.getIncludeFontPadding(), coloured(view)));
  }

  @Test
  public void lineHeightFixesTheLineElseFontPaddingIsFolded() {
    ALHTextView view = rn.view(1, "text", "Hy", "lineHeight", 60.0);
    assertEquals(asList("0-2", 120), asList(spans(view, FixedLineHeightSpan.class).get(0), view.getLayout().getHeight()));
    assertEquals(asList("0-2"), spans(rn.view(2, "text", "Hy"), AdjustLineHeightSpan.class));
    assertFalse(rn.view(3, "text", "Hy", "inkCenterMode", "off", "includeFontPadding", true).getText() instanceof Spanned);
  }

  @Test
  public void inkCentringWrapsDescenderRuns() {
    assertEquals(asList("0-1", "3-5"), spans(rn.view(1, "text", "jumpy"), InkCenterSpan.class));
    assertEquals(asList("0-2", "4-5"), spans(rn.view(2, "text", "jumpy", "descenderSet", "juy"), InkCenterSpan.class));
    assertEquals(asList("0-5"), spans(rn.view(3, "text", "jumpy", "inkCenterMode", "force"), InkCenterSpan.class));
    assertEquals(asList(), spans(rn.view(4, "text", "jumpy", "inkCenterMode", "off"), InkCenterSpan.class));
  }

  @Test
  public void colourRangesSkipInvalidOnes() {
    ALHTextView view = rn.view(1, "text", "hello world", "colorRanges", JavaOnlyArray.of(
        of("start", 0.0, "end", 5.0, "color", (double) Color.RED), of("start", 6.0, "end", 11.0, "color", "#00ff00"),
        of("start", 8.0, "end", 12.0, "color", 1.0), of("start", 3.0, "end", 3.0, "color", 1.0),
        of("start", 0.0, "end", 2.0, "color", "no colour")));
    assertEquals(asList("0-5 ffff0000", "6-11 ff00ff00"), spans(view, ForegroundColorSpan.class));
  }

  @Test
  public void pressSendsOnSegmentPressAndOverlapsKeepTheEarliest() {
    ALHTextView view = rn.view(5, "text", "happy jumpy day", "pressRanges", JavaOnlyArray.of(
        of("start", 3.0, "end", 8.0), of("start", 0.0, "end", 5.0), of("start", 5.0, "end", 9.0, "pressId", "c")));
    assertEquals(asList("0-5", "5-9"), spans(view, ClickableSpan.class));
    ALHTextExample.tap(view, 5, 9);
    Mockito.verify(rn.jsEmitter).receiveEvent(5, "onSegmentPress", of("pressId", "c", "start", 5.0, "end", 9.0, "text", " jum"));
  }

  @Test
  public void debugDrawsGuideLines() {
    assertEquals(asList(false, true), asList(coloured(rn.view(1, "text", "Hy")), coloured(rn.view(2, "text", "Hy", "debug", true))));
  }

  @Test
  public void measureGivesTheViewsWidthAndLineOrFontHeight() {
    for (Object[] props : new Object[][] {{"text", "Hello", "fontSize", 20.0}, {"text", "Hello", "lineHeight", 30.0}}) {
      ALHTextView view = rn.view(1, props);
      long size = rn.measure(props);
      assertEquals(asList(view.getWidth(), view.getHeight()), asList((int) getWidth(size), (int) getHeight(size)));
    }
  }

  private static List<String> spans(ALHTextView view, Class<?> type) {
    Spanned text = (Spanned) view.getText();
    List<String> found = new ArrayList<>();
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
      if (Math.abs(Color.red(p) - Color.blue(p)) + Math.abs(Color.green(p) - Color.blue(p)) > 60) return true;
    }
    return false;
  }
}
