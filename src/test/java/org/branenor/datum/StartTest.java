package org.branenor.datum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher starts MainActivity; its bridge comes up with both plugins and the page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void launcherStartsTheBridgeWithBothPluginsAndThePage() throws Exception {
    WebLayer app = new WebLayer();
    assertTrue(app.activity instanceof MainActivity);
    assertNotNull(app.bridge.getPlugin("CompassSensor"));
    assertNotNull(app.bridge.getPlugin("DocumentPicker"));

    String url = shadowOf(app.webView).getLastLoadedUrl();
    assertEquals("https://localhost", url);
    // The page the web view asks for is served by the bridge from assets/public/.
    WebResourceResponse page = app.bridge.getLocalServer().shouldInterceptRequest(get(url + "/"));
    String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(html, html.contains("<title>Datum</title>"));
  }

  private static WebResourceRequest get(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
