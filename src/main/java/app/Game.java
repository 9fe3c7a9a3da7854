package app;

import app.audio.SoundManager;
import app.camera.AnchorTracker;
import app.camera.AssetCache;
import app.camera.CameraController;
import app.camera.Renderer;
import app.iap.IapManager;
import app.input.Controls;
import app.settings.SettingsStore;
import app.ui.UiManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Matrix4;
import com.evtavio.coastertwo.GameController;

import game.common.core.layout.SafeInsets;
import game.common.core.platform.FilePicker;
import game.common.core.platform.SafeInsetsFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine facade every part of the program is handed. It builds and owns the engine parts,
 * keeps the frame clock, and runs the per-frame steps the launcher calls in order: beginFrame,
 * flush, updateCamera, finishFrame.
 */
public class Game {
    /**
     * Set to true by DesktopLauncher.createLauncher before the launcher, and so this facade, is
     * built.
     */
    public static boolean isDesktop;
    public static boolean controlsEnabled = true;

    /** Total seconds since the start. */
    public float time;
    /** Seconds since the previous frame, never zero. */
    public float deltaTime;
    /** The simulation clock: total scaled seconds, advanced by simDelta each frame. */
    public float frameDelta;
    /** The simulation step of this frame, deltaTime times timeScale. */
    public float simDelta;
    /**
     * Scales only simDelta and frameDelta. time and deltaTime stay in real seconds, so 0 stops the
     * simulation clock while time keeps running.
     */
    public float timeScale = 1;
    /** Frames finished so far; 0 throughout the first frame. */
    public int frameCount;

    private final IapManager store;
    private final SafeInsetsFactory platformHandler;
    private final AnchorTracker anchorTracker;
    private final FilePicker fileIo;
    private final AssetCache assets;
    private final Renderer renderer;
    private final CameraController cameraController;
    private final UiManager uiManager;
    private final SoundManager audio;
    /**
     * One shared instance: anchorTracker.update writes into it on each tracked frame, and
     * getTrackingMatrix hands out this same object.
     */
    private final Matrix4 trackingMatrix = new Matrix4();
    private final List<Matrix4> trackingHistory = new ArrayList<>();
    private final List<PixmapCallback> screenshotRequests = new ArrayList<>();
    private SettingsStore settings;
    private GameController listener;
    /**
     * Starts true so the first frame is drawn. resize, onResume and onPanelToggled set it again,
     * and finishFrame clears it.
     */
    private boolean redraw = true;

    public Game(IapManager store, SafeInsetsFactory platformHandler, AnchorTracker anchorTracker, FilePicker fileIo) {
        this.store = store;
        this.platformHandler = platformHandler;
        this.anchorTracker = anchorTracker;
        this.fileIo = fileIo;
        // The renderer's shape drawer reads the atlas, so the assets come first.
        assets = new AssetCache();
        assets.loadFont();
        renderer = Renderer.create(this).setupCamera();
        cameraController = renderer.createCameraView();
        uiManager = new UiManager(this);
        audio = new SoundManager(this).loadSounds();
        Controls.initKeyNames();
        Controls.setCamera(renderer.getSpriteCamera());
        // InputMultiplexer offers each event to the UI stage first. Controls only sees what the
        // stage leaves unhandled.
        Gdx.input.setInputProcessor(new InputMultiplexer(uiManager.getStage(), new Controls.InputHandler(this)));
    }

    /**
     * Called once every track type has been registered, since the store's offers are built from
     * them.
     */
    public void start() {
        store.init(this);
    }

    public void beginFrame() {
        // Two frames with the same timestamp would give 0, so the delta is raised to 0.0001 s and
        // deltaTime stays above zero.
        deltaTime = Math.max(Gdx.graphics.getDeltaTime(), 0.0001f);
        time += deltaTime;
        simDelta = deltaTime * timeScale;
        frameDelta += simDelta;
    }

    public void flush() {
        audio.update();
        renderer.updateLighting();
    }

    public void resize(int width, int height) {
        renderer.resize(width, height);
        uiManager.resize(width, height);
        anchorTracker.resize(width, height);
        redraw = true;
    }

    /**
     * Runs after the world pass: the camera takes its saved pose and the AR pose, and pending
     * screenshots are read from the frame, before the HUD is drawn over it.
     */
    public void updateCamera() {
        cameraController.applySavedState(this);
        // Only while the tracker reports tracking; NoArTracker never does, so on desktop the AR
        // pose is never applied.
        if (anchorTracker.isTracking()) {
            anchorTracker.update(cameraController, trackingMatrix);
        }
        if (!screenshotRequests.isEmpty()) {
            int width = Gdx.graphics.getBackBufferWidth();
            int height = Gdx.graphics.getBackBufferHeight();
            // A centred 16:9 crop, as the save thumbnails are laid out.
            int cropWidth = Math.min(width, height * 16 / 9);
            int cropHeight = Math.min(height, width * 9 / 16);
            // Example: a 2400x1080 buffer gives min(2400, 1920) x min(1080, 1350) = 1920x1080 at
            // offset (240, 0). Integer division rounds the sizes and offsets down.
            Pixmap pixmap = Pixmap.createFromFrameBuffer((width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
            // Every callback gets the same pixmap, which is disposed right after the loop, so a
            // callback cannot hold on to it past onCapture.
            for (PixmapCallback callback : screenshotRequests) {
                callback.onCapture(pixmap);
            }
            screenshotRequests.clear();
            pixmap.dispose();
        }
    }

    public void finishFrame() {
        uiManager.render();
        // Input events arrive before the frame, so the pointer state is stepped after the update
        // has read it: the moves of the next frame then show as deltas, and a press stays "just
        // pressed" through the next update.
        Controls.update(this);
        // Cleared only after the HUD is drawn, so a request made during this frame's update is
        // still in force for the next frame.
        redraw = false;
        frameCount++;
    }

    public void onResume() {
        redraw = true;
    }

    public void onBackPressed() {
    }

    public void dispose() {
        renderer.dispose();
        uiManager.dispose();
    }

    /**
     * The capture is taken from a later frame's world pass and handed to the callback then.
     */
    public void requestScreenshot(PixmapCallback callback) {
        // Queued until the next updateCamera. Meanwhile needsRedraw stays true, so that frame is
        // drawn.
        screenshotRequests.add(callback);
    }

    public boolean needsRedraw() {
        // A pending screenshot forces a frame even when nothing else changed, or the capture would
        // never be taken.
        return redraw || !screenshotRequests.isEmpty();
    }

    public void setListener(GameController listener) {
        this.listener = listener;
    }

    /**
     * Returns whatever setListener stored, and null before that.
     */
    public GameController getLevel() {
        return listener;
    }

    public void setSettings(SettingsStore settings) {
        this.settings = settings;
    }

    /**
     * Null until setSettings is called.
     */
    public SettingsStore getSettings() {
        return settings;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public AssetCache getAssets() {
        return assets;
    }

    public UiManager getUiManager() {
        return uiManager;
    }

    public CameraController getCameraController() {
        return cameraController;
    }

    public AnchorTracker getAnchorTracker() {
        return anchorTracker;
    }

    public Matrix4 getTrackingMatrix() {
        return trackingMatrix;
    }

    public List<Matrix4> getTrackingHistory() {
        return trackingHistory;
    }

    public IapManager getStore() {
        return store;
    }

    public SoundManager getAudio() {
        return audio;
    }

    public SafeInsets getScreenInsets() {
        return platformHandler.getInsets();
    }

    public FilePicker getFileIo() {
        return fileIo;
    }

    /**
     * The facade is its own settings observer; onSettingsChanged receives the calls.
     */
    public Game getSettingsObserver() {
        return this;
    }

    /**
     * A changed audio setting takes effect at once: muting stops the running loops.
     */
    public void onSettingsChanged() {
        // Only muting is acted on here. Turning sound back on starts nothing.
        if (audio.isDisabled()) {
            audio.fadeOutAll();
        }
    }

    /**
     * The facade is its own panel listener; onPanelToggled receives the calls.
     */
    public Game getPanelListener() {
        return this;
    }

    /**
     * Opening or closing the menu panel changes what covers the world, so it is drawn again.
     */
    public void onPanelToggled() {
        redraw = true;
    }

    public interface PixmapCallback {
        void onCapture(Pixmap pixmap);
    }
}
