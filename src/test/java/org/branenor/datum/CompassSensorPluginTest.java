package org.branenor.datum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** CompassSensor as the web layer calls it through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class CompassSensorPluginTest {

  private static final String PLUGIN = "CompassSensor";
  private static final double ALPHA_PER_DEGREE = (0.65 - 0.20) / (25 - 2);

  private final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
  private final ShadowSensorManager sensors =
      shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
  private WebLayer app;
  private String listener;

  /** Starts the app on a device with a rotation-vector sensor, listening for headings. */
  private void startListening() throws Exception {
    sensors.addSensor(rotation);
    app = new WebLayer();
    listener = app.post(PLUGIN, "addListener", "{\"eventName\":\"headingUpdate\"}");
    app.call(PLUGIN, "start", "{}");
  }

  /** Sends a sample of the device turned to {@code azimuth}; the event it gave, or null. */
  private JSONObject sample(Sensor sensor, double azimuth) throws Exception {
    double half = Math.toRadians(-azimuth) / 2;
    app.forget();
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensor)
        .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)})
        .setTimestamp(System.nanoTime())
        .build());
    app.settle();
    JSONObject answer = app.lastAnswer();
    if (answer == null) return null;
    assertEquals(listener, answer.getString("callbackId"));
    return answer.getJSONObject("data");
  }

  private double heading(double azimuth) throws Exception {
    return sample(rotation, azimuth).getDouble("heading");
  }

  private void accuracy(int accuracy) {
    for (SensorEventListener registered : sensors.getListeners()) {
      registered.onAccuracyChanged(rotation, accuracy);
    }
  }

  private boolean available() throws Exception {
    return app.call(PLUGIN, "isAvailable", "{}").getJSONObject("data").getBoolean("available");
  }

  @Test
  public void isAvailableOnlyWithTheSensor() throws Exception {
    app = new WebLayer();
    assertFalse(available());
    sensors.addSensor(rotation);
    app = new WebLayer();
    assertTrue(available());
  }

  @Test
  public void startSendsSmoothedHeadingsWithAccuracy() throws Exception {
    startListening();
    app.call(PLUGIN, "start", "{}");
    assertEquals(1, sensors.getListeners().size());

    JSONObject first = sample(rotation, 30);
    assertEquals(30, first.getDouble("heading"), 1e-3);
    assertEquals("unreliable", first.getString("accuracy"));
    accuracy(3);
    JSONObject second = sample(rotation, 60);
    assertEquals(30 + 30 * 0.65, second.getDouble("heading"), 1e-3);
    assertEquals("high", second.getString("accuracy"));

    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    assertNull(sample(accelerometer, 90));
  }

  @Test
  public void updateLocationCorrectsToTrueNorthOnlyWithBothCoordinates() throws Exception {
    startListening();
    app.call(PLUGIN, "updateLocation", "{\"latitude\":64}");
    assertEquals(5, heading(5), 1e-3);

    app.call(PLUGIN, "stop", "{}");
    app.call(PLUGIN, "start", "{}");
    app.call(PLUGIN, "updateLocation", "{\"latitude\":64,\"longitude\":-22}");
    double declination =
        new GeomagneticField(64, -22, 0, System.currentTimeMillis()).getDeclination();
    assertTrue(declination < -5);
    assertEquals(5 + declination + 360, heading(5), 1e-3);
  }

  @Test
  public void stopEndsEventsAndSmoothing() throws Exception {
    startListening();
    heading(30);
    app.call(PLUGIN, "stop", "{}");
    assertNull(sample(rotation, 40));

    app.call(PLUGIN, "start", "{}");
    assertEquals(200, heading(200), 1e-3);
  }

  @Test
  public void pauseUnregistersAndResumeStartsUnsmoothed() throws Exception {
    startListening();
    heading(30);
    app.controller.pause();
    assertNull(sample(rotation, 90));
    app.controller.resume();
    assertEquals(90, heading(90), 1e-3);
  }

  @Test
  public void smoothingAlphaFollowsTheDeviation() throws Exception {
    startListening();
    assertEquals(100, heading(100), 1e-3);
    // At or below 2 degrees, alpha 0.20; at or above 25, 0.65; linear between.
    assertEquals(100.2, heading(101), 1e-3);
    assertEquals(132.7, heading(150.2), 1e-3);
    assertEquals(132.7 + 11.2 * (0.20 + 9.2 * ALPHA_PER_DEGREE), heading(143.9), 1e-3);

    // Across north the short way, and back into [0, 360).
    app.call(PLUGIN, "stop", "{}");
    app.call(PLUGIN, "start", "{}");
    assertEquals(358, heading(358), 1e-3);
    double across = 358 + 4 * (0.20 + 2 * ALPHA_PER_DEGREE);
    assertEquals(across, heading(2), 1e-3);
    double delta = 10 - (across - 360);
    assertEquals(across + delta * (0.20 + (delta - 2) * ALPHA_PER_DEGREE) - 360, heading(10), 1e-3);
  }

  @Test
  public void accuracyLabels() throws Exception {
    startListening();
    String[] labels = {"unreliable", "low", "medium", "high", "unreliable"};
    for (int accuracy = -1; accuracy <= 4; accuracy++) {
      accuracy(accuracy);
      assertEquals(labels[Math.max(accuracy, 0)], sample(rotation, 10).getString("accuracy"));
    }
  }
}
