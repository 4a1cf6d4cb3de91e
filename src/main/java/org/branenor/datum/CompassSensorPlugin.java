package org.branenor.datum;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Derives a compass heading from Android's rotation-vector sensor and reports
 * it to the web layer through "headingUpdate" events.
 *
 * The raw heading is magnetic. The JS side supplies the current position via
 * updateLocation() so the magnetic-to-true correction is computed locally
 * from the built-in geomagnetic model.
 *
 * Smoothing uses an adaptive alpha: heavy smoothing for small deviations,
 * quick tracking once the deviation grows past a threshold.
 */
@CapacitorPlugin(name = "CompassSensor")
public class CompassSensorPlugin extends Plugin implements SensorEventListener {

  // Alpha for small deviations from the current heading.
  private static final double SMOOTHING_ALPHA_MIN = 0.20;
  // Alpha for large deviations (user turned hard).
  private static final double SMOOTHING_ALPHA_MAX = 0.65;
  // At or below NOISE_DEG the minimum alpha is used, at or above TURN_DEG the
  // maximum; in between the alpha is interpolated linearly.
  private static final double SMOOTHING_NOISE_DEG = 2.0;
  private static final double SMOOTHING_TURN_DEG = 25.0;

  private SensorManager sensorManager;
  private Sensor rotationVectorSensor;
  private boolean listening = false;

  /** Last-known GPS location for magnetic declination. */
  private Double lastLat = null;
  private Double lastLng = null;
  private Double lastAlt = null;
  /** Exponentially smoothed heading so jitter doesn't spin the needle. */
  private Double smoothedHeading = null;
  /** Last accuracy callback value (0=unreliable … 3=high). */
  private int lastAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

  /**
   * Any value outside 0 to 3 maps to "unreliable", as does the initial 0 before the first accuracy
   * callback.
   */
  private String accuracyLabel(int accuracy) {
    return switch (accuracy) {
      case SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "high";
      case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "medium";
      case SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "low";
      default -> "unreliable";
    };
  }

  /** Adaptive smoothing: returns the new smoothed heading given a raw sample. */
  private double smooth(double raw) {
    // The first sample after start, resume or stop passes through unsmoothed, so the needle does
    // not sweep from a stale heading.
    if (smoothedHeading == null) return raw;
    // Shortest signed turn in [-180, 180). Java's % keeps the sign of the dividend, hence the +360
    // and second %. Example: raw 2, smoothed 358 gives +4, not -356.
    double delta = ((raw - smoothedHeading + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    double absDelta = Math.abs(delta);
    double alpha;
    if (absDelta <= SMOOTHING_NOISE_DEG) {
      alpha = SMOOTHING_ALPHA_MIN;
    } else if (absDelta >= SMOOTHING_TURN_DEG) {
      alpha = SMOOTHING_ALPHA_MAX;
    } else {
      // Linear interpolation between MIN and MAX across the noise-to-turn range.
      double t = (absDelta - SMOOTHING_NOISE_DEG) / (SMOOTHING_TURN_DEG - SMOOTHING_NOISE_DEG);
      alpha = SMOOTHING_ALPHA_MIN + t * (SMOOTHING_ALPHA_MAX - SMOOTHING_ALPHA_MIN);
    }
    // Re-normalised across north. Example: smoothed 359.5, delta 4, alpha 0.2 gives 360.3,
    // reported as 0.3.
    return ((smoothedHeading + delta * alpha) % 360.0 + 360.0) % 360.0;
  }

  @Override
  protected void handleOnPause() {
    // listening stays true while paused, so handleOnResume knows to re-register.
    if (listening) {
      sensorManager.unregisterListener(this);
    }
  }

  @Override
  protected void handleOnResume() {
    if (listening && rotationVectorSensor != null) {
      // Dropped so the first sample after a pause is not blended with the heading from before it.
      smoothedHeading = null;
      sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
    }
  }

  @PluginMethod
  public void isAvailable(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("available", rotationVectorSensor != null);
    call.resolve(ret);
  }

  @Override
  public void load() {
    sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    lastAccuracy = accuracy;
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // Only rotation-vector samples carry the values decoded below.
    if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
      return;
    }

    // Convert the rotation vector to a rotation matrix, then to azimuth (radians).
    float[] rotationMatrix = new float[9];
    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
    float[] orientation = new float[3];
    SensorManager.getOrientation(rotationMatrix, orientation);

    // Azimuth in degrees, normalised to [0, 360).
    double rawMagneticHeading = (Math.toDegrees(orientation[0]) % 360.0 + 360.0) % 360.0;

    // Apply magnetic-to-true declination if we have a GPS fix.
    double trueHeading = rawMagneticHeading;
    if (lastLat != null && lastLng != null) {
      // Altitude falls back to 0 when unknown. GeomagneticField takes metres, and the declination
      // changes little with height.
      float alt = lastAlt != null ? lastAlt.floatValue() : 0f;
      GeomagneticField gmf = new GeomagneticField(
          lastLat.floatValue(),
          lastLng.floatValue(),
          alt,
          System.currentTimeMillis()
      );
      // GeomagneticField.getDeclination() returns East-positive declination
      // (e.g. +5 for 5 degrees East). True = magnetic + declination.
      double declination = gmf.getDeclination();
      // Example: magnetic 358 plus declination +5 is 363, reported as 3.
      trueHeading = ((rawMagneticHeading + declination) % 360.0 + 360.0) % 360.0;
    }

    // Adaptive smoothing: heavy on noise, light on real turns.
    smoothedHeading = smooth(trueHeading);

    JSObject ret = new JSObject();
    ret.put("heading", smoothedHeading);
    ret.put("accuracy", accuracyLabel(lastAccuracy));
    notifyListeners("headingUpdate", ret);
  }

  @PluginMethod
  public void start(PluginCall call) {
    // A second start while listening does not register twice. Without the sensor this still
    // resolves, so JS should check isAvailable first.
    if (rotationVectorSensor != null && !listening) {
      sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
      listening = true;
    }
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    if (listening) {
      sensorManager.unregisterListener(this);
      listening = false;
      smoothedHeading = null;
    }
    call.resolve();
  }

  /**
   * Supply the current GPS location so the plugin can compute magnetic
   * declination for true-north correction.
   */
  @PluginMethod
  public void updateLocation(PluginCall call) {
    // latitude and longitude stay null if absent, which leaves the true-north correction off until
    // both are supplied.
    lastLat = call.getDouble("latitude");
    lastLng = call.getDouble("longitude");
    lastAlt = call.getDouble("altitude", 0.0);
    call.resolve();
  }
}
