/*
 * Hands React Native this library's native parts: no native modules, and one view manager, a new
 * ALHTextViewManager each time the list is requested.
 */
package com.pridevex.alhspan;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ALHSpanPackage implements ReactPackage {
  @NonNull
  @Override
  public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
    // An empty list, so nothing beyond the view is exposed to JavaScript.
    return new ArrayList<>();
  }

  @NonNull
  @Override
  public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
    List<ViewManager> views = new ArrayList<>();
    views.add(new ALHTextViewManager());
    return views;
  }
}
