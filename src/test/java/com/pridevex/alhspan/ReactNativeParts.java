package com.pridevex.alhspan;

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
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.yoga.YogaConfigFactory;
import com.facebook.yoga.YogaNodeFactory;

import org.mockito.MockedStatic;
import org.robolectric.Robolectric;

/**
 * Plays React Native's native parts, which no JVM can load, for the example and the tests: Yoga,
 * the native maps behind Arguments.createMap(), and the JavaScript side that receives events.
 * Everything else is React Native's own code, joined the way an app joins it.
 */
final class ReactNativeParts implements AutoCloseable {
  // Open before ReactShadowNodeImpl is first loaded, since it builds its Yoga config statically.
  private final MockedStatic<YogaConfigFactory> yogaConfig = mockStatic(YogaConfigFactory.class, RETURNS_MOCKS);
  private final MockedStatic<YogaNodeFactory> yogaNode = mockStatic(YogaNodeFactory.class, RETURNS_MOCKS);
  private final MockedStatic<Arguments> arguments = mockStatic(Arguments.class);

  final RCTEventEmitter jsEmitter = mock(RCTEventEmitter.class);
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  final ReactApplicationContext appContext = new ReactApplicationContext(activity);
  final ThemedReactContext context;

  ReactNativeParts() {
    arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
    CatalystInstance catalyst = mock(CatalystInstance.class, RETURNS_MOCKS);
    doReturn(jsEmitter).when(catalyst).getJSModule(RCTEventEmitter.class);
    appContext.initializeWithInstance(catalyst);
    context = new ThemedReactContext(appContext, activity);
  }

  /** The view manager that the package registers under the given name, as React Native looks it up. */
  @SuppressWarnings("unchecked")
  <M extends ViewManager<?, ?>> M manager(String name) {
    for (ViewManager<?, ?> manager : new ALHSpanPackage().createViewManagers(appContext)) {
      if (manager.getName().equals(name)) return (M) manager;
    }
    throw new IllegalStateException("no view manager named " + name);
  }

  static ReactStylesDiffMap props(Object... keysAndValues) {
    return new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues));
  }

  /** Creates an ALHText view with the given tag and props, shows it in the Activity and lays it out. */
  ALHTextView view(int tag, Object... keysAndValues) {
    ALHTextViewManager manager = manager(ALHTextViewManager.REACT_CLASS);
    ALHTextView view = (ALHTextView) manager.createView(tag, context, null, null, null);
    manager.updateProperties(view, props(keysAndValues));
    activity.setContentView(view, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    shadowOf(Looper.getMainLooper()).idle(); // runs the posted rebuild of the text
    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    return view;
  }

  static Bitmap draw(View view) {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  /** Taps the middle of the text between start and end as a finger would. */
  static void tap(ALHTextView view, int start, int end) {
    Layout layout = view.getLayout();
    float x = (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(end - 1)) / 2;
    float y = view.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  @Override
  public void close() {
    arguments.close();
    yogaNode.close();
    yogaConfig.close();
  }
}
