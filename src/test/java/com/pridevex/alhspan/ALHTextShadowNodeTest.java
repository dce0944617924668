package com.pridevex.alhspan;

import static com.pridevex.alhspan.ReactNativeParts.props;
import static org.junit.Assert.assertEquals;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;

import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ALHTextShadowNodeTest {
  private ReactNativeParts rn;
  private ALHTextViewManager manager;
  private float density;

  @Before
  public void setUp() {
    rn = new ReactNativeParts();
    manager = rn.manager("ALHText");
    density = rn.context.getResources().getDisplayMetrics().density;
  }

  @After
  public void tearDown() {
    rn.close();
  }

  @Test
  public void measureGivesTheTextWidthAndTheLineOrFontHeight() {
    ALHTextShadowNode node = node("text", "happy day", "fontSize", 20.0);
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(20 * density);
    Paint.FontMetricsInt fm = paint.getFontMetricsInt();
    assertEquals((float) Math.ceil(paint.measureText("happy day")), width(node), 0f);
    assertEquals(fm.bottom - fm.top, height(node), 0f);

    node.updateProperties(props("lineHeight", 30.0));
    assertEquals(Math.round(30 * density), height(node), 0f);
  }

  @Test
  public void fontWeightPicksBoldFromSevenHundredInViewAndNodeAlike() {
    String text = "Hello mmmmmmmmm wwwwww";
    float boldWidth = width(node("text", text, "fontWeight", "bold"));
    String[][] cases = {{"bold", "true"}, {"700", "true"}, {"600", "false"}, {"heavy", "false"}};
    for (String[] c : cases) {
      boolean bold = Boolean.parseBoolean(c[1]);
      ALHTextView view = rn.view(1, "text", text, "fontWeight", c[0]);
      assertEquals(c[0], bold, view.getTypeface().isBold());
      assertEquals(c[0], bold, width(node("text", text, "fontWeight", c[0])) == boldWidth);
    }
  }

  @Test
  public void nonPositiveFontSizeFallsBackToTheDefaultSize() {
    ALHTextView view = rn.view(1, "text", "Hello");
    float defaultSize = view.getTextSize();
    manager.updateProperties(view, props("fontSize", 30.0));
    manager.updateProperties(view, props("fontSize", 0.0));
    assertEquals(defaultSize, view.getTextSize(), 0f);

    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
        rn.context.getResources().getDisplayMetrics()));
    assertEquals((float) Math.ceil(paint.measureText("Hello")),
        width(node("text", "Hello", "fontSize", -3.0)), 0f);
  }

  private ALHTextShadowNode node(Object... props) {
    ALHTextShadowNode node = (ALHTextShadowNode) manager.createShadowNodeInstance();
    node.setThemedContext(rn.context);
    node.updateProperties(props(props));
    return node;
  }

  private static long measure(ALHTextShadowNode node) {
    return node.measure(null, Float.NaN, YogaMeasureMode.UNDEFINED, Float.NaN, YogaMeasureMode.UNDEFINED);
  }

  private static float width(ALHTextShadowNode node) {
    return YogaMeasureOutput.getWidth(measure(node));
  }

  private static float height(ALHTextShadowNode node) {
    return YogaMeasureOutput.getHeight(measure(node));
  }
}
