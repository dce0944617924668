/*
 * Lets ALHText views and shadow nodes be built, drawn, tapped and measured under Robolectric
 * without React Native's native libraries. Each instance opens static mocks of the Yoga factories
 * and of Arguments. It also wires a mocked catalyst instance so events the view sends reach a
 * recording emitter, and takes the view manager from the package. view() applies props and lays
 * the view out at its natural size, which draw() and tap() need, and measure() sizes a shadow node
 * from the same props. close() must run once per instance.
 */
package com.pridevex.alhspan;

import static com.facebook.react.bridge.JavaOnlyMap.of;
import static org.mockito.Answers.RETURNS_MOCKS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.yoga.YogaConfigFactory;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNodeFactory;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.invocation.Invocation;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Hosts ALHText as React Native would, playing its native parts, for run() and the tests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ALHTextExample {
  /**
   * Declared first so the mocks are live before the activity and contexts below are built. Every
   * static call on Arguments answers with a fresh JavaOnlyMap, so event maps are plain Java maps
   * that equals() compares by content.
   */
  private final MockedStatic<?>[] natives = {
      mockStatic(YogaConfigFactory.class, RETURNS_MOCKS), mockStatic(YogaNodeFactory.class, RETURNS_MOCKS),
      mockStatic(Arguments.class, call -> new JavaOnlyMap())};
  /**
   * Records every event the view sends to JS; tests verify against it and run() prints its calls.
   */
  final RCTEventEmitter jsEmitter = mock(RCTEventEmitter.class);
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  final ReactApplicationContext appContext = new ReactApplicationContext(activity);
  final ThemedReactContext context;
  final ALHTextViewManager manager;

  public ALHTextExample() {
    // RETURNS_MOCKS makes other calls on the catalyst instance return mocks rather than null; only
    // getJSModule for RCTEventEmitter is pinned to the recording emitter.
    CatalystInstance catalyst = mock(CatalystInstance.class, RETURNS_MOCKS);
    doReturn(jsEmitter).when(catalyst).getJSModule(RCTEventEmitter.class);
    appContext.initializeWithInstance(catalyst);
    context = new ThemedReactContext(appContext, activity);
    manager = (ALHTextViewManager) new ALHSpanPackage().createViewManagers(appContext).get(0);
  }

  @Test
  public void run() throws Exception {
    // Keys and values alternate as JavaOnlyMap.of expects; numbers are doubles, as JS numbers
    // arrive, so int colours are cast to double, and a colour may also be a string.
    Object[] props = {"text", "happy jumpy day", "fontSize", 24.0, "lineHeight", 40.0,
        "color", (double) Color.DKGRAY, "fontWeight", "bold", "debug", true,
        "colorRanges", JavaOnlyArray.of(of("start", 0.0, "end", 2.0, "color", (double) 0xFFE11D48),
            of("start", 12.0, "end", 14.0, "color", "#2563eb")),
        "pressRanges", JavaOnlyArray.of(of("start", 0.0, "end", 5.0, "pressId", "happy"),
            of("start", 12.0, "end", 15.0, "pressId", "day"))};
    ALHTextView view = view(7, props);
    System.out.println("view: " + view.getWidth() + " x " + view.getHeight() + " px");
    // The relative path resolves against the working directory, and the target folder must already
    // exist or the stream fails to open.
    try (FileOutputStream out = new FileOutputStream("target/alhtext-example.png")) {
      draw(view).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Taps the "happy" and "day" press ranges, so the emitter should record one event per tap.
    tap(view, 0, 5);
    tap(view, 12, 15);
    for (Invocation event : Mockito.mockingDetails(jsEmitter).getInvocations()) {
      System.out.println("event: " + Arrays.toString(event.getArguments()));
    }
    long size = measure(props);
    System.out.println("shadow node: " + YogaMeasureOutput.getWidth(size) + " x " + YogaMeasureOutput.getHeight(size) + " px");
    close();
  }

  ALHTextView view(int tag, Object... props) {
    // Initial props, state and responder handler are null; every prop comes from the update below.
    ALHTextView view = (ALHTextView) manager.createView(tag, context, null, null, null);
    manager.updateProperties(view, new ReactStylesDiffMap(of(props)));
    // Attaches the view to a window, then idles the main looper so work posted during the update
    // runs before measuring.
    activity.setContentView(view);
    shadowOf(Looper.getMainLooper()).idle();
    // MeasureSpec.UNSPECIFIED is 0, which as a whole spec means unspecified mode with size 0, so
    // the view takes its natural width and height.
    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    return view;
  }

  long measure(Object... props) {
    ALHTextShadowNode node = (ALHTextShadowNode) manager.createShadowNodeInstance();
    node.setThemedContext(context);
    node.updateProperties(new ReactStylesDiffMap(of(props)));
    // NaN sizes with UNDEFINED modes leave the text unbounded, like the unspecified measure in
    // view(); width and height come packed in one long.
    return node.measure(null, Float.NaN, YogaMeasureMode.UNDEFINED, Float.NaN, YogaMeasureMode.UNDEFINED);
  }

  static Bitmap draw(View view) {
    // createBitmap throws for a zero width or height, so the view must already be laid out with
    // content.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    // The new bitmap is transparent; a white fill gives text and guides a ground to be judged
    // against.
    bitmap.eraseColor(Color.WHITE);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  static void tap(ALHTextView view, int start, int end) {
    // getPrimaryHorizontal gives a character's leading edge, so x lies midway between the leading
    // edges of the first and last characters of the range. The y at half height assumes a single
    // line.
    float x = (view.getLayout().getPrimaryHorizontal(start) + view.getLayout().getPrimaryHorizontal(end - 1)) / 2;
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0));
    }
  }

  void close() {
    // Mockito keeps static mocks registered on the thread until closed, and mocking the same class
    // again there fails.
    for (MockedStatic<?> n : natives) n.close();
  }
}
