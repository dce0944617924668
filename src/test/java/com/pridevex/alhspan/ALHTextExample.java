package com.pridevex.alhspan;

import static com.pridevex.alhspan.ReactNativeParts.props;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the component as a React Native app would: the package registers "ALHText", its manager
 * creates the view and hands it props, a user taps each press range, and Yoga measures the shadow
 * node. Run with: mvn -B test -Dtest=ALHTextExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ALHTextExample {
  @Test
  public void run() throws Exception {
    try (ReactNativeParts rn = new ReactNativeParts()) {
      doAnswer(call -> {
        System.out.println("onSegmentPress to view " + call.getArgument(0) + ": " + call.getArgument(2));
        return null;
      }).when(rn.jsEmitter).receiveEvent(anyInt(), any(), any());

      Object[] props = {
          "text", "happy jumpy day",
          "fontSize", 24.0,
          "lineHeight", 40.0,
          "color", (double) Color.DKGRAY,
          "fontWeight", "bold",
          "inkCenterMode", "auto",
          "colorRanges", JavaOnlyArray.of(
              JavaOnlyMap.of("start", 0.0, "end", 2.0, "color", (double) 0xFFE11D48),
              JavaOnlyMap.of("start", 12.0, "end", 14.0, "color", "#2563eb")),
          "pressRanges", JavaOnlyArray.of(
              JavaOnlyMap.of("start", 0.0, "end", 5.0, "pressId", "happy"),
              JavaOnlyMap.of("start", 12.0, "end", 15.0, "pressId", "day")),
          "debug", true};
      ALHTextView view = rn.view(7, props);
      System.out.println("view size: " + view.getWidth() + " x " + view.getHeight() + " px");

      Bitmap bitmap = ReactNativeParts.draw(view);
      try (FileOutputStream out = new FileOutputStream("target/alhtext-example.png")) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("drawn to target/alhtext-example.png");

      ReactNativeParts.tap(view, 0, 5);
      ReactNativeParts.tap(view, 12, 15);

      ALHTextShadowNode node = (ALHTextShadowNode) rn.manager("ALHText").createShadowNodeInstance();
      node.setThemedContext(rn.context);
      node.updateProperties(props(props));
      long size = node.measure(null, Float.NaN, YogaMeasureMode.UNDEFINED, Float.NaN, YogaMeasureMode.UNDEFINED);
      System.out.println("shadow node measured: " + YogaMeasureOutput.getWidth(size)
          + " x " + YogaMeasureOutput.getHeight(size) + " px");
    }
  }
}
