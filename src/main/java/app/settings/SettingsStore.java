/*
 * Reads and writes integer and float settings in a libGDX Preferences store named by the
 * constructor's id, and keeps each value in memory after its first access. Setters update the
 * cache and flush to storage at once.
 */
package app.settings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.util.HashMap;

public class SettingsStore {
    private Preferences prefs;
    private HashMap<String, Integer> intCache;
    private HashMap<String, Float> floatCache;

    public SettingsStore(String settingsId) {
        intCache = new HashMap<>();
        floatCache = new HashMap<>();

        prefs = Gdx.app.getPreferences(settingsId);
    }

    public float getCameraFov() {
        return getFloat("camera_fov", 67.0f);
    }

    /**
     * The first read caches the stored value or, when nothing is stored, the given default. Later
     * calls return that cached value even if they pass a different default.
     */
    public float getFloat(String key, float _default) {
        if(floatCache.containsKey(key)) {
            return floatCache.get(key);
        }
        else {
            float value = prefs.getFloat(key, _default);
            floatCache.put(key, value);
            return value;
        }
    }

    public int getInt(String key, int _default) {
        if(intCache.containsKey(key)) {
            return intCache.get(key);
        }
        else {
            int value = prefs.getInteger(key, _default);
            intCache.put(key, value);
            return value;
        }
    }

    public float getOnrideCameraFov() {
        return getFloat("onride_camera_fov", 67.0f);
    }

    public float getCameraLookahead() {
        return getFloat("camera_lookahead", 3.0f);
    }

    public float getCameraSmoothing() {
        return getFloat("camera_smoothing", 1.0f);
    }

    /**
     * Flushes on every call, so each set is written out straight away rather than batched.
     */
    public void setFloat(String key, Float value) {
        floatCache.put(key, value);
        prefs.putFloat(key, value);
        prefs.flush();
    }

    public void setInt(String key, Integer value) {
        intCache.put(key, value);
        prefs.putInteger(key, value);
        prefs.flush();
    }
}
