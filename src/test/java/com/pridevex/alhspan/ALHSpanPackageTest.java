package com.pridevex.alhspan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.uimanager.ViewManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ALHSpanPackageTest {
  @Test
  public void registersOneTextComponentAndNoModules() {
    try (ReactNativeParts rn = new ReactNativeParts()) {
      ALHSpanPackage pkg = new ALHSpanPackage();
      assertTrue(pkg.createNativeModules(rn.appContext).isEmpty());
      List<ViewManager> managers = pkg.createViewManagers(rn.appContext);
      assertEquals(1, managers.size());
      ViewManager manager = managers.get(0);
      assertEquals("ALHText", manager.getName());
      assertEquals(ALHTextShadowNode.class, manager.getShadowNodeClass());
      Map<String, Object> events = manager.getExportedCustomDirectEventTypeConstants();
      assertEquals("onSegmentPress", ((Map<?, ?>) events.get("onSegmentPress")).get("registrationName"));
    }
  }
}
