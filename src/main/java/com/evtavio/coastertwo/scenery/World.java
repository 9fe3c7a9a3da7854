package com.evtavio.coastertwo.scenery;

import app.Game;
import app.Game.PixmapCallback;
import app.camera.AnchorTracker.TrackingState2;
import app.camera.Renderer;
import app.geometry.GeoUtils;
import app.input.KeyState;
import app.sky.SkyDome;
import app.ui.ButtonDialog;
import app.ui.UiManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.SaveFormat;
import com.evtavio.coastertwo.camera.TrackEditHud;
import com.evtavio.coastertwo.editor.Terrain;
import com.evtavio.coastertwo.camera.editor.PieceEditor;
import com.evtavio.coastertwo.scenery.SceneryCatalog.SceneryItem.ItemInstance;

import java.util.ArrayList;
import java.util.List;

public class World {

	public static final Vector3 defaultWaterColor = new Vector3(0.051f, 0.487f, 0.950f);
	public String name;
	public Terrain terrain;
	public Coaster coaster;
	public SkyDome pathRenderer;
	public List<ItemInstance> sceneryList = new ArrayList<>();
	public Vector3 cameraStartPosition = new Vector3(10f, 10f, 10f);
	public Vector3 cameraStartDirection = new Vector3(1f, 0f, 0f);
	public Vector3 cameraStartUp = new Vector3(0f, 1f, 0f);
	public float sunAngle = 123.63828f;
	public float timeOfDay = 9.613624f;
	public float fog = 0f;
	public float cloudCover = 0.31f;
	public Vector3 waterColor = new Vector3(defaultWaterColor);
	public boolean changed = false;
	public boolean loading = false;
	public final Game context;
	private String toastText = "";
	private float toastTime = 0f;
	private int toastPriority = 0;
	private TrackEditHud host;
	private PieceEditor renderer;
	/**
	 * Autosave mode read from the "autosave" setting on every update: 0 or below turns autosave
	 * off, 1 is every 5 minutes, 2 and 3 are every 2.5 minutes, and 3 also saves when an edit or
	 * terrain session ends. The first save is due after 60 seconds.
	 */
	private int autosaveMode = 2;
	private float autosaveIntervalMinutes = 1;
	private float nextAutosaveTime = 60 * autosaveIntervalMinutes;
	private Mode mode;
	private SceneryCatalog sceneryManager;
	private CameraController cameraController;
	private boolean showTerrain = true;
	/**
	 * Model transform used only while anchor tracking is active; stopTerrain sets it back to
	 * identity.
	 */
	private Matrix4 worldMatrix = (new Matrix4()).scl(1f);
	public Vector3 offset = new Vector3();
	public float scale = 0.01f;
	public float rotation = 0f;
	/**
	 * Tracking state from the previous AR render, used to show the "initialized" toast only on the
	 * frame the state changes.
	 */
	private TrackingState2 lastTrackingState = TrackingState2.NOT_RUNNING;

	public World(Game context, PieceEditor renderer) {
		mode = Mode.NONE;
		this.context = context;
		this.renderer = renderer;
		// The order matters: reset at the end uses the terrain, the renderer and the camera, so
		// they must all exist first. The sky dome is also registered as the renderer's light
		// source.
		this.renderer.setListener(this);
		this.sceneryManager = new SceneryCatalog(context);
		this.sceneryManager.loadModels();
		this.sceneryManager.requestSetup();
		this.terrain = new Terrain(context);
		this.cameraController = new CameraController(context, this);
		pathRenderer = new SkyDome(context, this);
		context.getRenderer().setLightSource(pathRenderer);
		reset();
	}

	private void autosave() {
		// Autosave is skipped unless the current track type, or the all-types bundle, is
		// purchased.
		if (!context.getStore().isPurchased(coaster.type) && !context.getStore().isPurchased("all_track_types")) {
			return;
		}
		switch(autosaveMode) {
			case 1:
				autosaveIntervalMinutes = 5;
				break;
			case 2:
				autosaveIntervalMinutes = 2.5f;
				break;
			case 3:
				autosaveIntervalMinutes = 2.5f;
				break;
			default:
				autosaveIntervalMinutes = 99999;
				break;
		}
		// Schedules the next save from the current time: in mode 1 at time 100 s the next save is
		// due at 100 + 5 * 60 = 400 s.
		this.nextAutosaveTime = context.time + autosaveIntervalMinutes * 60;

		if (context.getUiManager().isActive()) {
			showToast("Autosaved", 0, 1);
		}

		final World world = this;
		// The world is saved inside the screenshot callback, after autosave.png is written, so the
		// preview image and the save go together.
		context.requestScreenshot(new PixmapCallback() {
			@Override
			public void onCapture(Pixmap pixmap) {
				PixmapIO.writePNG(SaveFormat.localFile("autosave.png"), pixmap, -1, true);
				SaveFormat.save(world, "autosave");
			}
		});
	}

	public void update(Game context) {
		coaster.simulate(context, context.frameDelta, context.simDelta, false);
		this.pathRenderer.update(context);
		this.cameraController.update(context);

		// Outside a ride, the live camera pose is copied into the start fields, so any save
		// records the current view.
		if (mode != Mode.RIDE) {
			this.cameraStartPosition.set(getCameraController().getCamera().getPosition());
			this.cameraStartDirection.set(getCameraController().getCamera().getDirection());
			this.cameraStartUp.set(getCameraController().getCamera().getUp());
		}

		autosaveMode = context.getSettings().getInt("autosave", 2);
		// Autosave only runs in EDIT or TERRAIN mode, because NONE and RIDE are excluded.
		if ((autosaveMode > 0) && (context.time > nextAutosaveTime) && (mode != Mode.RIDE) && (mode != Mode.NONE)) {
			autosave();
		}

		// Ctrl+P writes a preview image named after the coaster type into the local previews
		// folder.
		if (KeyState.isJustPressed(com.badlogic.gdx.Input.Keys.P) && KeyState.isKeyDown(com.badlogic.gdx.Input.Keys.CONTROL_LEFT)) {
			context.requestScreenshot(new PixmapCallback() {
				@Override
				public void onCapture(Pixmap pixmap) {
					PixmapIO.writePNG(Gdx.files.local("previews/" + coaster.type + ".png"), pixmap, -1, true);
				}
			});
		}
	}

	public boolean isShowTerrain() {
		return this.showTerrain;
	}

	public CameraController getCameraController() {
		return this.cameraController;
	}

	public void prepare() {
	}

	/**
	 * Rebuilds this world from serialized text and returns this. The old coaster is disposed
	 * first, then the coaster, terrain, scenery, name, camera start and weather are loaded.
	 */
	public World load(String s, String newName) {
		if (this.coaster != null) {
			this.coaster.dispose();
		}

		SaveFormat.Reader reader = new SaveFormat.Reader(s);

		// We need to know what version the file came from so that we can load it.
		String versionString = reader.getString("version");
		float version = -1;
		if (versionString != null) {
			// Keeps only the part up to the second dot so the version parses as a float, for
			// example "1.2.3" becomes "1.2", which is 1.2. If there is no version, or it cannot be
			// parsed, the version stays -1.
			int dotIndex = versionString.indexOf('.');
			if (dotIndex != -1) {
				int dotIndex2 = versionString.indexOf('.', dotIndex + 1);
				if (dotIndex2 != -1) {
					versionString = versionString.substring(0, dotIndex2);
				}
			}
			try {
				version = Float.parseFloat(versionString);
			} catch (Exception e) {}
		}
		this.coaster = Coaster.load(reader.getString("coaster"), this, version);
		this.terrain.loadHeights(reader.getString("terrain"));
		this.sceneryList.clear();
		this.sceneryManager.requestSetup();

		SaveFormat.Reader sceneryPosition = reader.getSection("scenery");
		SaveFormat.Reader sceneryHeights = reader.getSection("scenery2");
		SaveFormat.Reader sceneryOrientation = reader.getSection("scenery3");
		SaveFormat.Reader scenerySc = reader.getSection("scenerySc");
		SaveFormat.Reader sceneryER = reader.getSection("sceneryER");
		SaveFormat.Reader sceneryCR = reader.getSection("sceneryCR");
		SaveFormat.Reader sceneryCG = reader.getSection("sceneryCG");
		SaveFormat.Reader sceneryCB = reader.getSection("sceneryCB");
		SaveFormat.Reader sceneryCA = reader.getSection("sceneryCA");

		// Scenery sections are parallel arrays keyed by item index. In "scenery", x and z are the
		// position and y is the catalog index, which is rounded back to an int.
		List<ItemInstance> sceneryBuilder = new ArrayList<>();
		if (sceneryPosition != null) {
			int length = sceneryPosition.getInt("size");
			for (int i = 0; i < length; i++) {
				Vector3 item = sceneryPosition.getVector3(i + "");
				ItemInstance instance = this.sceneryManager.createInstance(Math.round(item.y));
				// The y position is always zero; height above the ground comes from heightOffset.
				instance.position.set(item.x, 0f, item.z);
				sceneryBuilder.add(instance);
				if (sceneryHeights == null) {
					instance.heightOffset = 0f;
					instance.scale.set(1.0f, 1.0f, 1.0f);
					// Files without "scenery2" get default values, and each item is turned 50
					// degrees more than the one before it, so the third item gets rotation.x =
					// 100.
					instance.rotation.x = (sceneryBuilder.size() - 1) * 50;
					instance.resetToDefaults();
				} else {
					Vector3 heightsItem = sceneryHeights.getVector3(i + "");
					instance.heightOffset = heightsItem.x;
					if (sceneryER == null) {
						// Without a rotation section the heading is stored in the heights entry.
						instance.rotation.x = heightsItem.y;
					} else {
						instance.rotation.set(sceneryER.getVector3(i + ""));
					}
					if (sceneryOrientation != null) {
						Vector3 orientationItem = sceneryOrientation.getVector3(i+"");
						instance.surfaceType = Math.round(orientationItem.x);
						instance.surfaceStrength = orientationItem.y;
					}
					// When "scenery2" is present, the scale and the four color sections are read
					// with no null check, so they must be present too.
					instance.scale.set(scenerySc.getVector3(i + ""));
					Color colorR = sceneryCR.getColor(i + "");
					Color colorG = sceneryCG.getColor(i + "");
					Color colorB = sceneryCB.getColor(i + "");
					Color colorA = sceneryCA.getColor(i + "");
					instance.primaryColor.set(colorR);
					instance.secondaryColor.set(colorG);
					instance.tertiaryColor.set(colorB);
					instance.quaternaryColor.set(colorA);
				}
			}
		}
		// Items are collected in a separate list and added to sceneryList only after all of them
		// are read.
		this.sceneryList.addAll(sceneryBuilder);
		this.getRenderer().setTrack(this.coaster);
		getCameraController().getCamera().clearSavedState();

		if (newName != null) {
			this.name = newName;
		} else {
			this.name = reader.getString("name");
		}
		this.cameraStartPosition.set(reader.getVector3("camera_start_position"));
		this.cameraStartDirection.set(reader.getVector3("camera_start_direction"));
		this.cameraStartUp.set(reader.getVector3("camera_start_up"));
		if (reader.has("water_color")) {
			this.waterColor.set(reader.getVector3("water_color"));
		} else {
			this.waterColor.set(defaultWaterColor);
		}
		// A zero start position means no start view was saved, so the camera is left where it is.
		// Otherwise it looks toward the origin from the start x and z at height 1, before
		// applyCameraStart sets the full stored pose.
		if (!cameraStartPosition.isZero()) {
			getCameraController().getCamera().lookAt(cameraStartPosition.x, 1f, cameraStartPosition.z, 0, 0, 0);
		}
		// These fallbacks match the field initializers, so files without these keys load with the
		// default sky.
		this.sunAngle = reader.getFloatOr("sun_angle0", 123.63828f);
		this.timeOfDay = reader.getFloatOr("time_of_day", 9.613624f);
		this.fog = reader.getFloatOr("fog", 0);
		this.cloudCover = reader.getFloatOr("cloud_cover", 0.31f);
		applyCameraStart();
		return this;
	}

	public PieceEditor getRenderer() {
		return this.renderer;
	}

	public Matrix4 getWorldMatrix() {
		return this.worldMatrix;
	}

	public static enum Mode {
		EDIT, TERRAIN, NONE, RIDE;
	}

	public Mode getMode() {
		return this.mode;
	}

	public SceneryCatalog getScenery() {
		return this.sceneryManager;
	}

	public boolean importTrack(String s) {
		// The current world is serialized first so it can be restored if loading the import
		// throws.
		String backup = toString();
		try {
			load(s, null);
			// An imported track whose type is not owned is switched to the default type, and the
			// user is told in a dialog.
			if (!context.getStore().isPurchased(coaster.type) && !context.getStore().isPurchased("all_track_types")) {
				coaster.setType("bmsitdown");
				ButtonDialog.show(new ButtonDialog("Import Track", "You don't own this track type,\nusing the default instead.", new String[]{"Okay"}) {
					@Override
					public void onButtonPressed(int buttonIndex) {}
				}, context.getUiManager().getStage());
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			load(backup, null);
			ButtonDialog.show(new ButtonDialog("Import Track", "Error: Invalid input file.", new String[]{"Okay"}) {
				@Override
				public void onButtonPressed(int buttonIndex) {}
			}, context.getUiManager().getStage());
			return false;
		}
	}

	/**Cancels an active gesture of the host; while AR tracking, leaves AR mode through stopTerrain().
	 * @return If it was handled.
	 */
	public boolean handleBack() {
		if (host.cancelGesture()) {
			return true;
		}
		if (context.getAnchorTracker().isTracking()) {
			stopTerrain();
			return true;
		}
		return false;
	}

	public void render(Renderer renderer, boolean isShadowPass) {
		// Nothing is drawn while the host is in a gesture.
		if (this.host.gestureController.isGesturing()) {
			return;
		}
		if (context.getAnchorTracker().isTracking()) {
			this.cameraController.getCamera().getCamera().near = 0.01f;
			this.cameraController.getCamera().getCamera().far = 500f;
			showTerrain = true;

			// Builds worldMatrix as tracking * translate(offset) * scale * rotateY(rotation).
			// Because mulLeft puts the tracking matrix on the left, the local offset, scale and
			// rotation are applied first.
			worldMatrix.idt();
			worldMatrix.translate(offset).scl(scale);
			GeoUtils.rotateMatrixAxis(worldMatrix, 0, 1, 0, rotation);
			worldMatrix.mulLeft(context.getTrackingMatrix());

			// The coaster is drawn only after tracking has moved past NOT_TRACKING. Until then, a
			// short toast is shown again on each frame while the state lasts.
			if (context.getAnchorTracker().getState() == TrackingState2.NOT_TRACKING) {
				showToast("Initializing World Tracking...", 0, 0.2f);
			} else {
				if (context.getAnchorTracker().getState() == TrackingState2.FINDING_PLANES) {
					showToast("Slowly move your camera around - Finding planes...", 0, 0.2f);
				}
				if (context.getAnchorTracker().getState() == TrackingState2.FINDING_ANCHOR) {
					showToast("Slowly move your camera around - Finding anchors...", 0, 0.2f);
				}
				if ((context.getAnchorTracker().getState() == TrackingState2.TRACKING_ANCHOR) && (lastTrackingState != TrackingState2.TRACKING_ANCHOR)) {
					showToast("AR Mode initialized!", 0, 3f);
				}
				coaster.render(renderer, isShadowPass);
			}
			lastTrackingState = context.getAnchorTracker().getState();
		} else {
			this.cameraController.getCamera().getCamera().near = 0.3f;
			this.cameraController.getCamera().getCamera().far = 2200;
			showTerrain = false;

			// The shadow pass draws only terrain depth and skips the sky; scenery and the coaster
			// are drawn in both passes.
			if (!isShadowPass) {
				terrain.render(renderer);
				pathRenderer.render(renderer);
			} else {
				terrain.renderDepth(renderer);
			}

			sceneryManager.updateInstances(this.sceneryList, this.terrain);

			coaster.render(renderer, isShadowPass);
		}
	}

	public void renderOverlay(Renderer renderer) {
		coaster.renderOverlay(renderer);

		for (int i = 0; i < coaster.getSegmentCount(); i++) {
			coaster.getSegment(i).renderDebug(renderer);
		}

		// Debug view
		if (com.badlogic.gdx.Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.Z) && (this.terrain.getTexture() != null)) {
			renderer.getSpriteBatch().setColor(1f, 1f, 1f, 0.5f);
			renderer.drawTexture(this.terrain.getTexture(), 0, this.context.getRenderer().getViewportHeight(), this.context.getRenderer().getViewportWidth(),
							  -this.context.getRenderer().getViewportHeight());
		}
		if (com.badlogic.gdx.Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.X) && (this.context.getRenderer().getShadowMap().getShadowTexture() != null)) {
			renderer.getSpriteBatch().setColor(1f, 1f, 1f, 0.5f);
			renderer.drawTexture(this.context.getRenderer().getShadowMap().getShadowTexture(), 20, 20, 650, 650);
		}
	}

	public void renderToast(Renderer renderer) {
		if (this.toastTime > context.time) {
			renderer.getTextures().drawTextCentered(this.toastText, this.context.getRenderer().getViewportWidth() / 2f, this.context.getRenderer().getViewportHeight() - UiManager.zoom * 90 - this.context.getScreenInsets().top, UiManager.zoom * 0.7f, Color.WHITE);
		} else {
			// Once the toast has expired its priority drops to 0, so a toast of any priority can
			// take its place.
			this.toastPriority = 0;
		}
	}

	/**
	 * Sets the world back to an empty track on cleared, flat terrain with no scenery, name or
	 * unsaved changes, and points the camera at a fixed default view.
	 */
	public void reset() {
		prepare();
		if (this.coaster != null) {
			this.coaster.dispose();
		}
		this.coaster = new Coaster(this);
		this.coaster.setWorld(this);
		this.coaster.rebuildTrains();
		this.terrain.clearHeights();
		this.terrain.resetColors();
		this.terrain.release();
		this.terrain.edgeMode = 0f;
		this.terrain.minHeight = -0.5f;
		this.sceneryList.clear();
		this.getRenderer().setTrack(this.coaster);
		this.name = null;
		this.changed = false;
		this.loading = false;
		this.context.getCameraController().lookAt(25f, 25f, 25f, 12, 0, 0);
	}

	public void applyCameraStart() {
		// A zero start position is treated as "no saved start".
		if (cameraStartPosition.isZero()) {
			return;
		}

		this.cameraController.getCamera().setPosition(this.cameraStartPosition);
		this.cameraController.getCamera().setDirection(this.cameraStartDirection);
		this.cameraController.getCamera().setUp(this.cameraStartUp);
	}

	public void setHost(TrackEditHud host) {
		this.host = host;
	}

	public void setMode(Mode mode2) {
		this.mode = mode2;
	}

	/**
	 * Starts a new AR session with flat terrain and the default offset, rotation and scale. The
	 * first segment is then refreshed and the coaster model invalidated so the track is rebuilt
	 * for the new placement; stopTerrain does the reverse.
	 */
	public void resetTracking() {
		context.getAnchorTracker().startSession();
		this.context.getTrackingHistory().clear();
		this.terrain.setFlat(true);
		this.offset.set(0, 0, 0);
		this.rotation = 0;
		this.scale = 0.01f;
		this.coaster.getSegment(0).refresh();
		coaster.invalidateModel();
	}

	public void startEditing() {
		this.mode = Mode.EDIT;
		this.coaster.requestStats();
	}

	public void startRide() {
		// The view stored under "beforeRideLocation" is restored by stopRide, which also switches
		// back to the normal field of view.
		this.cameraController.getCamera().storeView("beforeRideLocation");
		this.context.getRenderer().setFieldOfView(context.getSettings().getOnrideCameraFov());
		this.mode = Mode.RIDE;
	}

	public void startTerrain() {
		this.mode = Mode.TERRAIN;
	}

	public void stopTerrain() {
		context.getAnchorTracker().stopSession();
		terrain.setFlat(false);
		coaster.getSegment(0).refresh();
		coaster.invalidateModel();
		worldMatrix.idt();
	}

	public void finishEdit() {
		// This check must run before mode is set to NONE, because the save depends on the mode
		// still being EDIT.
		if ((autosaveMode == 3) && (mode == Mode.EDIT)) {
			autosave();
			coaster.updateSegments(context);
		}
		this.terrain.recomputeNormals();
		this.mode = Mode.NONE;
	}

	public void stopRide() {
		this.cameraController.getCamera().clearSavedState();
		this.cameraController.getCamera().restoreView("beforeRideLocation");
		this.context.getRenderer().setFieldOfView(context.getSettings().getCameraFov());
		this.mode = Mode.NONE;
	}

	public void finishTerrain() {
		this.terrain.recomputeNormals();
		// The coaster is bound to the new terrain and its model rebuilt. The autosave check comes
		// before mode is set to NONE, for the same reason as in finishEdit.
		this.terrain.bindTo(this.coaster);
		this.coaster.invalidateModel();
		if ((autosaveMode == 3) && (mode == Mode.TERRAIN)) {
			autosave();
		}
		this.mode = Mode.NONE;
	}

	public void showToast(String toastText, int priority, float duration) {
		// A toast is replaced only by one of the same or higher priority: while a priority 1 toast
		// is showing, a priority 0 toast is ignored until the first one expires.
		if (priority >= this.toastPriority) {
			this.toastPriority = priority;
			this.toastTime = context.time + duration;
			this.toastText = toastText;
		}
	}

	@Override
	public String toString() {
		// Writes the keyed sections that load reads back; load finds each key by name.
		StringBuilder sb = SaveFormat.beginObject("world");
		SaveFormat.appendValue(sb, "terrain", this.terrain);
		SaveFormat.appendValue(sb, "coaster", this.coaster);
		SaveFormat.appendString(sb, "version", ".30.07");

		// Scenery is written as parallel arrays of basic values.
		List<Vector3> sceneryPosition = new ArrayList<>();
		List<Vector3> sceneryHeights = new ArrayList<>();
		List<Vector3> sceneryOrientation = new ArrayList<>();
		List<Vector3> scenerySc = new ArrayList<>();
		List<Vector3> sceneryER = new ArrayList<>();
		List<Color> sceneryCR = new ArrayList<>();
		List<Color> sceneryCG = new ArrayList<>();
		List<Color> sceneryCB = new ArrayList<>();
		List<Color> sceneryCA = new ArrayList<>();

		for (int i = 0; i < this.sceneryList.size(); i++) {
			ItemInstance instance = this.sceneryList.get(i);
			// The catalog index goes in the y slot of each position, and the height entry's y is
			// always 0 here. Because the rotation is written to "sceneryER", load takes the branch
			// that reads the full rotation from that section.
			sceneryPosition.add(new Vector3(instance.position.x, instance.getItem().index, instance.position.z));
			sceneryHeights.add(new Vector3(instance.heightOffset, 0f, 0f));
			sceneryOrientation.add(new Vector3(instance.surfaceType, instance.surfaceStrength, 0f));
			scenerySc.add(new Vector3(instance.scale));
			sceneryER.add(new Vector3(instance.rotation));
			sceneryCR.add(instance.primaryColor);
			sceneryCG.add(instance.secondaryColor);
			sceneryCB.add(instance.tertiaryColor);
			sceneryCA.add(instance.quaternaryColor);
		}
		SaveFormat.appendValue(sb, "scenery", sceneryPosition);
		SaveFormat.appendValue(sb, "scenery2", sceneryHeights);
		SaveFormat.appendValue(sb, "scenery3", sceneryOrientation);
		SaveFormat.appendValue(sb, "scenerySc", scenerySc);
		SaveFormat.appendValue(sb, "sceneryER", sceneryER);
		SaveFormat.appendValue(sb, "sceneryCR", sceneryCR);
		SaveFormat.appendValue(sb, "sceneryCG", sceneryCG);
		SaveFormat.appendValue(sb, "sceneryCB", sceneryCB);
		SaveFormat.appendValue(sb, "sceneryCA", sceneryCA);
		SaveFormat.appendValue(sb, "camera_start_position", this.cameraStartPosition);
		SaveFormat.appendValue(sb, "camera_start_direction", this.cameraStartDirection);
		SaveFormat.appendValue(sb, "camera_start_up", this.cameraStartUp);
		SaveFormat.appendString(sb, "name", this.name);
		SaveFormat.appendFloat(sb, "sun_angle0", this.sunAngle);
		SaveFormat.appendFloat(sb, "time_of_day", this.timeOfDay);
		SaveFormat.appendFloat(sb, "fog", this.fog);
		SaveFormat.appendValue(sb, "water_color", waterColor);
		// Files without cloud_cover load with the 0.31 default.
		SaveFormat.appendFloat(sb, "cloud_cover", this.cloudCover);
		return SaveFormat.finish(sb);
	}
}
