/*
 * Registers the React Native view "ALHText", whose instances are ALHTextView objects, and forwards
 * each JavaScript prop to a matching setter on that view. Layout is measured by a custom
 * ALHTextShadowNode instead of the default shadow node. The manager also exports one direct event,
 * onSegmentPress, that JavaScript can subscribe to.
 */
package com.pridevex.alhspan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class ALHTextViewManager extends SimpleViewManager<ALHTextView> {
  public static final String REACT_CLASS = "ALHText";

  @NonNull
  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @NonNull
  @Override
  protected ALHTextView createViewInstance(@NonNull ThemedReactContext reactContext) {
    // Display metrics are filled in from the application context before the view is constructed;
    // the call does nothing if they are already set.
    DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(reactContext.getApplicationContext());
    return new ALHTextView(reactContext);
  }

  @Override
  public Class<LayoutShadowNode> getShadowNodeClass() {
    // The double cast through a raw Class is needed because Class<ALHTextShadowNode> is not
    // assignable to Class<LayoutShadowNode>; it must name the same class that
    // createShadowNodeInstance builds.
    return (Class<LayoutShadowNode>) (Class) ALHTextShadowNode.class;
  }

  @Override
  public LayoutShadowNode createShadowNodeInstance() {
    return new ALHTextShadowNode();
  }

  @ReactProp(name = "text")
  public void setText(ALHTextView view, String text) {
    view.setTextProp(text);
  }

  @ReactProp(name = "inkCenterMode")
  public void setInkCenterMode(ALHTextView view, String mode) {
    view.setInkCenterMode(mode);
  }

  @ReactProp(name = "descenderSet")
  public void setDescenderSet(ALHTextView view, String set) {
    view.setDescenderSet(set);
  }

  /**
   * With defaultBoolean false, removing the prop in JavaScript calls this setter with false.
   */
  @ReactProp(name = "debug", defaultBoolean = false)
  public void setDebug(ALHTextView view, boolean debug) {
    view.setDebug(debug);
  }

  @ReactProp(name = "includeFontPadding", defaultBoolean = false)
  public void setIncludeFontPadding(ALHTextView view, boolean includePadding) {
    view.setIncludeFontPaddingProp(includePadding);
  }

  /**
   * customType Color converts the JavaScript colour to an int, and an unset or removed colour
   * arrives as null.
   */
  @ReactProp(name = "color", customType = "Color")
  public void setColor(ALHTextView view, @Nullable Integer color) {
    view.setColorNullable(color);
  }

  /**
   * This prop has no explicit default, so a removed value arrives as 0.0 and the view receives
   * zero.
   */
  @ReactProp(name = "fontSize")
  public void setFontSize(ALHTextView view, double fontSize) {
    view.setFontSize(fontSize);
  }

  @ReactProp(name = "lineHeight")
  public void setLineHeight(ALHTextView view, double lineHeight) {
    view.setLineHeight(lineHeight);
  }

  @ReactProp(name = "fontFamily")
  public void setFontFamily(ALHTextView view, String fontFamily) {
    view.setFontFamily(fontFamily);
  }

  @ReactProp(name = "fontWeight")
  public void setFontWeight(ALHTextView view, String fontWeight) {
    view.setFontWeight(fontWeight);
  }

  @ReactProp(name = "textAlign")
  public void setTextAlign(ALHTextView view, String textAlign) {
    view.setTextAlignProp(textAlign);
  }

  @ReactProp(name = "colorRanges")
  public void setColorRanges(ALHTextView view, @Nullable ReadableArray colorRanges) {
    view.setColorRangesProp(colorRanges);
  }

  @ReactProp(name = "pressRanges")
  public void setPressRanges(ALHTextView view, @Nullable ReadableArray pressRanges) {
    view.setPressRangesProp(pressRanges);
  }

  @Nullable
  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // The registrationName is the JavaScript prop that receives events dispatched under the name
    // onSegmentPress.
    return MapBuilder.<String, Object>of(
        "onSegmentPress",
        MapBuilder.of("registrationName", "onSegmentPress")
    );
  }
}
