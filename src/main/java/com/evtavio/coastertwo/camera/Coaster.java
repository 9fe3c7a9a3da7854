/*
 * Models one coaster: an ordered list of track segments whose lengths are summed into running
 * offsets, so any distance along the track maps to one segment and a local distance for position,
 * direction, normal and left queries. Two independent train sets run on it: the primary set, which
 * RideStats replays to gather statistics, and the secondary set, which render draws and
 * advanceTrain follows with the camera. Each set is sized, given its spec, placed and reset
 * through rebuildTrainSet. Colors live in parallel name/value lists that feed shared named
 * materials. A supports model is rebuilt asynchronously from render whenever modelStale is false.
 * toString writes the same keys that load reads.
 */
package com.evtavio.coastertwo.camera;

import app.Game;
import app.camera.ColoredModel;
import app.camera.CameraController;
import app.camera.ModelBuilderBase;
import app.camera.Renderer;
import render.attribute.ColorMaskAttribute;
import render.attribute.PhonyFogAttribute;
import render.attribute.ProjectShadowAttribute;
import render.attribute.WaterAttribute;
import app.input.PointerState;
import app.geometry.GeoUtils;
import app.geometry.Ray;
import app.ui.KeyValueDialog;
import c.b.a.l.ListUtils;
import app.util.Pair;
import c.b.a.l.SampleHistory;
import app.pool.VectorPool;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.WindowedMean;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.evtavio.coastertwo.rig.TrackSegment;
import com.evtavio.coastertwo.wheels.Wheel;
import com.evtavio.coastertwo.wheels.WheelSet;
import com.evtavio.coastertwo.scenery.World;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Coaster {
	private Model trackModel;
	private ModelInstance modelInstance;
	/**
	 * Written by advanceTrain each call from the first secondary train: acceleration is the change
	 * in speed in g, and normalG and lateralG are smoothed through ten-value windowed means.
	 */
	public float speed, acceleration, normalG, lateralG;
	/**
	 * Sum of all segment lengths, set by computeTrackLength; wrapLength and every length query
	 * wrap against it, so it must be recomputed after segments change.
	 */
	private float trackLength;
	/**
	 * Parallel to colorValues: index i of one list pairs with index i of the other, and applyColor
	 * and loadColor depend on both lists keeping the same size and order.
	 */
	public final List<String> colorNames = new ArrayList<>();      // Color internal names
	public final List<Color> colorValues = new ArrayList<>();      // Color Values
	public final RideStats stats = new RideStats();                // Ride stats

	/**
	 * Kept in track order; computeTrackLength gives each segment an offset equal to the total
	 * length of the segments before it.
	 */
	private final List<TrackSegment> segments = new ArrayList<TrackSegment>();                    // Individual segments (slices of track defining it)

	/**
	 * Laid out and stepped by RideStats.computeStats through rebuildTrainSet(true) and
	 * simulate(..., true).
	 */
	private final List<WheelSet> trains = new ArrayList<WheelSet>();                              // The moving trains on the track (primary)
	/**
	 * Drawn by render on non-primary runs; advanceTrain always reads element 0, so this list must
	 * hold at least one train by then.
	 */
	private final List<WheelSet> secondaryTrains = new ArrayList<WheelSet>();                     // The moving trains on the track (secondary)
	// Settings
	public boolean hyperThickSpine = false;
	public boolean closedCircuit = false;
	public float friction = 10;
	/**
	 * adjustTrainCount first derives a count from the stations and then lowers it to this value
	 * when it is non-zero.
	 */
	public int goalNumTrains = 0;                                  // NumTrains, 0 for auto
	/**
	 * Added to the y component of the finite-difference acceleration before it is projected into
	 * g; resetGraphs seeds the vertical history with gravity / 9.81, which is 1 at the default.
	 */
	public float gravity = 9.81f;                                  // Gravity the coaster has, m/s^2
	public boolean sparseSupports = false;
	public int numCars = 8;
	public boolean trussSupports = false;
	public float stationWaitTime = 2f;
	/**
	 * Key passed to TrackPiece.byName everywhere; change it through setType so that colors,
	 * materials, segments and trains follow.
	 */
	public String type = "bmsitdown";
	public boolean useAdvancedColors = false;

	// Internal misc
	private float rollAngle = 0;
	private Vector3 tangent = new Vector3();
	private float yawAngle = 0;
	/**
	 * Camera eye position that advanceTrain fills for the current view before it locks it on the
	 * camera controller.
	 */
	private Vector3 position = new Vector3();
	/**
	 * Camera up target computed in advanceTrain from cross products of the view tangent and the
	 * cart frame.
	 */
	private Vector3 normal = new Vector3();
	private World world;
	/**
	 * Keyed by name; rebuildMaterials fills these, and any mesh part whose id equals a key is
	 * given the matching material.
	 */
	private Map<String, Material> materials = new HashMap<String, Material>();

	/**
	 * Renderer time before which render won't start another supports build; the build callback
	 * sets it two time units after completion.
	 */
	private float nextModelTime = 0;
	/**
	 * Starts far below every valid choice, so the first advanceTrain call is always handled as a
	 * new rider.
	 */
	private int lastSegmentIndex = -9999;                                                   // The rider choice returned by the last camera update
	private Coaster self = this;
	/**
	 * Smoothed camera direction and up, carried between advanceTrain calls and blended toward the
	 * new targets each frame.
	 */
	private Vector3 cameraForward = new Vector3();
	private Vector3 cameraUp = new Vector3();

	/**
	 * Starts true so that the first showStats computes; computeStats clears it before running, and
	 * requestStats sets it again.
	 */
	private boolean statsPending = true;
	/**
	 * render sets this back to true at the moment it schedules a build, so each invalidation
	 * starts at most one build.
	 */
	private boolean modelStale = true;                                                      // False when the model needs rebuilding.

	/**
	 * Builds the static model in four parts: supports, track, extras and footer. The actual
	 * support geometry is delegated to the current piece's buildSupports, which is given this
	 * coaster, the terrain and the builder.
	 */
	private ModelBuilderBase supportsGenerator = new ModelBuilderBase(20) {
		@Override
		public void buildParts(Game game) {
			addPartWithCapacity(getMaterial("supports"), "supports", 9, 20);
			addPartWithCapacity(getMaterial("track"), "track", 13, 50);
			Material materialExtras = new Material(new ColorAttribute(ColorAttribute.Diffuse, 0.85f, 0.85f, 0.85f, 1f),
							new ColorAttribute(ColorAttribute.Specular, 0.85f, 0.85f, 0.85f, 1f),
							PhonyFogAttribute.create());
			// Shadow projection is added only when the shadows setting is on at build time, so
			// toggling it takes effect on the next build.
			if (shadowsEnabled()) { materialExtras.set(ProjectShadowAttribute.create()); }
			addPart(materialExtras, "extras", 9);
			// Set up the bottom support thing with the terrain texture.
			Material materialFooter = new Material(new TextureAttribute(TextureAttribute.Diffuse, game.getAssets().textures.get("terrain")),
							WaterAttribute.create(), PhonyFogAttribute.create());
			if (shadowsEnabled()) { materialFooter.set(ProjectShadowAttribute.create()); }
			addPartWithCapacity(materialFooter, "footer", 25, 50);

			// Up to three attempts at generating the supports
			int attempts = 3;
			// Each failure prints its stack trace and retries. A success breaks out of the loop.
			// On the third failure a toast is shown and the loop ends with attempts at 0. For
			// example, fail, fail, succeed gives two stack traces and no toast.
			while (attempts > 0) {
				try {
					TrackPiece.byName(type).buildSupports(self, self.world.terrain, this);
				} catch (Exception e) {
					if (--attempts == 0) { world.showToast("Failed to generate supports model.", 0, 5); }
					e.printStackTrace();
					continue;
				}
				break;
			}
		}
	};

	// Trackers for stats windows
	public SampleHistory speedHistory = new SampleHistory(300);
	public SampleHistory verticalGHistory = new SampleHistory(300);
	public SampleHistory lateralGHistory = new SampleHistory(300);
	public SampleHistory accelHistory = new SampleHistory(300);

	/**
	 * Each mean is taken over the last ten G values, to steady the per-frame readouts.
	 */
	private WindowedMean normalGMean = new WindowedMean(10);
	private WindowedMean lateralGMean = new WindowedMean(10);
	/**
	 * Velocity vector and speed from the previous advanceTrain call, differenced with the current
	 * ones to get acceleration.
	 */
	private final Vector3 previousDirection = new Vector3();
	private float previousSpeed = 0;

	/**
	 * Starts from one default segment, registers the named materials, then applies the default
	 * type.
	 */
	public Coaster (World wrld) {
		world = wrld;
		addSegment();
		materials.put("track", new Material());
		// Adds the variant materials track:2 through track:5, which rebuildMaterials colors
		// separately when advanced colors are enabled.
		for (int i = 2; i <= 5; i++) { materials.put("track:" + i, new Material()); }
		materials.put("supports", new Material());
		materials.put("extras", new Material());
		materials.put("extras2", new Material());
		materials.put("tunnel", new Material());

		// Must come after the materials are registered, because setType reaches rebuildMaterials,
		// which calls set on each material fetched by name.
		setType("bmsitdown"); // Defaults
	}

	/**
	 * Refreshes each segment and assigns its offset as the running total of the lengths before it.
	 * For example, lengths 22, 10 and 15 give offsets 0, 22 and 32 and a trackLength of 47.
	 */
	private void computeTrackLength () {
		float length = 0;
		for (int i = 0; i < segments.size(); i++) {
			TrackSegment s = segments.get(i);
			s.refreshAll();
			s.setOffset(length);
			length += s.getLength();
		}
		trackLength = length;
	}

	/**
	 * Walks the segments from last to first, carrying the nearest train found ahead. A segment's
	 * entered flag becomes true when a segment after it, going no farther than the first block
	 * segment ahead, holds a train other than its own. The walk starts with segment 0's train so
	 * that the end of the track sees the start.
	 */
	private void computeTrainLinks (boolean primaryTrack) {
		WheelSet lastTrain = segments.get(0).getControlState(primaryTrack).section;
		int segi = segments.size() - 1;
		while (segi >= 0) {
			TrackSegment curseg = segments.get(segi);
			// Set this link true if there is a train before it, and the train before is not in this segment
			curseg.getControlState(primaryTrack).entered = lastTrain != null && lastTrain != curseg.getControlState(primaryTrack).section;
			// Delete the last train (look for the previous one) if there is a block section here
			if (curseg.hasBlockSection()) { lastTrain = null; }
			// If this is a block and there is a train here, then we'll keep it here, otherwise, we'll keep the last seen one
			if (curseg.getControlState(primaryTrack).section != null) { lastTrain = curseg.getControlState(primaryTrack).section; }
			// Example with four segments, a block on segment 2 and a train only on segment 3
			// (segment 0 empty): segment 3 gets entered false and then carries its train; segment
			// 2 gets entered true and clears the carried train; segment 1 gets entered false.
			segi--;
		}
	}

	/**
	 * Builds a coaster from a SaveFormat string. Keys added later are read with defaults. Segments
	 * are linked in order and then settled in two more passes. Colors are restored, and setType
	 * rebuilds materials and trains. A quality below 0.3 replaces each loaded color's alpha with
	 * the piece's default for that color name.
	 */
	public static Coaster load (String encodedCoaster, World wrld, float quality) {
		SaveFormat.Reader coasterReader = new SaveFormat.Reader(encodedCoaster);
		// The constructor adds a default segment, which is removed below before the parsed
		// segments are added.
		Coaster coaster = new Coaster(wrld);

		// Parse in settings.
		coaster.closedCircuit = coasterReader.getBoolean("closedCircuit");
		coaster.hyperThickSpine = coasterReader.getBoolean("bmhyperthickspine");
		coaster.sparseSupports = coasterReader.getBoolean("intaminSparseSupports");
		coaster.trussSupports = coasterReader.getBoolean("rmcTrussSupports");
		// numCars has no fallback; the getXOr calls supply defaults for keys that may be absent.
		coaster.numCars = coasterReader.getInt("numCars");
		coaster.goalNumTrains = coasterReader.getIntOr("goalNumTrains", 0);
		coaster.gravity = coasterReader.getFloatOr("gravity", 9.81f);
		coaster.friction = coasterReader.getFloatOr("friction", 10f);
		coaster.stationWaitTime = coasterReader.getFloatOr("stationWaitTime", 2f);
		coaster.useAdvancedColors = coasterReader.getBooleanOr("useAdvancedColors", false);
		// Segments are just arrays of encoded segments, so parse them as if an object array
		SaveFormat.Reader arr = coasterReader.getSection("segments");
		coaster.segments.clear();
		List<Boolean> tempKeepStraight = new ArrayList<Boolean>();
		List<Boolean> tempKeepStraightBmm = new ArrayList<Boolean>();

		TrackSegment lastSegment = null;
		// Entries are stored under the keys "0" to size − 1 inside the segments section.
		for (int i = 0; i < arr.getInt("size"); i++) {
			TrackSegment parsed = TrackSegment.parse(arr.getString("" + i), coasterReader.getString("type"));
			parsed.setEditState(wrld);
			parsed.setTrack(coaster);
			coaster.segments.add(parsed);
			// Keep the straightness flags off while the segments are first linked; they are restored below.
			boolean tempStraightHori = parsed.freeformKeepHorizontallyStraight;
			boolean tempStraightVert = parsed.freeformKeepVerticallyStraight;
			parsed.freeformKeepHorizontallyStraight = false;
			parsed.freeformKeepVerticallyStraight = false;
			tempKeepStraight.add(tempStraightHori);
			tempKeepStraightBmm.add(tempStraightVert);

			// Each segment after the first connects from the one parsed just before it.
			if (lastSegment != null) {
				parsed.connectFrom(lastSegment);
			}
			lastSegment = parsed;
			parsed.updateState(false);
		}
		// Runs updateState again on each segment now that the whole chain is linked.
		for (int i = 0; i < coaster.segments.size(); i++) {
			TrackSegment cur = coaster.segments.get(i);
			cur.updateState(false);
			
			// Debug curious stuff
			if (i == 4) {
				TrackSegment s = coaster.segments.get(i);
				System.out.println("PRE: " + s);
			}
		}
		// Restores the straightness flags saved during parsing, reapplies continuous roll through
		// its setter, then updates and refreshes each segment.
		for (int i = 0; i < coaster.segments.size(); i++) {
			coaster.segments.get(i).setContinuousRoll(coaster.segments.get(i).continuousRoll);
			
			coaster.segments.get(i).freeformKeepHorizontallyStraight = tempKeepStraight.get(i);
			coaster.segments.get(i).freeformKeepVerticallyStraight = tempKeepStraightBmm.get(i);
			coaster.segments.get(i).updateState(false);
			coaster.segments.get(i).refreshAll();
			
			// Debug curious stuff
			if (i == 4) {
				TrackSegment s = coaster.segments.get(i);
				System.out.println("POST: " + s);
			}
		}

		// Colors
		// Color names are all strings
		coaster.colorNames.clear();
		coaster.colorValues.clear();
		// Names and values are stored as two sections indexed alike; if either is missing, no
		// colors are loaded here.
		SaveFormat.Reader colorNames = coasterReader.getSection("colors_names");
		SaveFormat.Reader colorValues = coasterReader.getSection("colors_values");

		List<Pair<String, Pair<String, Color>>> pieceDefColors = null;
		Color color = Color.WHITE;
		if (colorNames != null && colorValues != null) {
			if (quality < 0.3f) {
				// Get piece type and find its colors for base merging
				TrackPiece thisPiece = TrackPiece.byName(coasterReader.getString("type"));
				pieceDefColors = thisPiece.getPartColors(null);
			}

			for (int i = 0; i < colorNames.getInt("size"); i++) {
				String colorName = colorNames.getString("" + i);
				coaster.colorNames.add(colorName);
				// The color returned for index i is stored directly, after any alpha override
				// below.
				color = colorValues.getColor("" + i);
				// Only the first default entry whose color name matches is used. For example, a
				// loaded track color with alpha 1 and a piece default alpha of 0.5 is stored with
				// alpha 0.5.
				if (quality < 0.3f && pieceDefColors != null) {
					for (int pdIdx = 0; pdIdx < pieceDefColors.size(); pdIdx++) {
						Pair<String, Pair<String, Color>> pd = pieceDefColors.get(pdIdx);
						if (colorName.equals(pd.getSecond().getFirst())) {
							color.a = pd.getSecond().getSecond().a;
							break;
						}
					}
				}
				coaster.colorValues.add(color);

				String name = colorNames.getString("" + i);

				if (name.equals("track")) { Color colorTrack = new Color(color); }
			}
		}
		boolean useTunnel = coaster.colorNames.contains("tunnel");

		// FINISH UP
		coaster.setType(coasterReader.getString("type")); // Finish by recompiling models and shapes, and placing trains.
		coaster.rebuildTrains();

		return coaster;
	}

	public World getWorld () {
		return world;
	}

	/**
	 * Setting modelStale to false is what render reads as a rebuild request.
	 */
	public void invalidateModel () {
		modelStale = false;
	}

	/**
	 * Wraps the length, then scans the segments from last to first; the first segment whose offset
	 * is not above the length owns it, and the local distance is passed down. For example, with
	 * offsets 0, 22 and 32, a length of 25 maps to segment 1 at 3. If no segment matches, it logs
	 * and returns storage unchanged.
	 */
	public Vector3 getLeftAt (Vector3 storage, float length) {
		length = wrapLength(length);
		for (int i = segments.size() - 1; i >= 0; i--) {
			TrackSegment ts = segments.get(i);
			if (length < ts.getOffset()) { continue; }
			return ts.getLeftAt(storage, length - ts.getOffset());
		}
		System.err.println("Lef not found for length");
		return storage;
	}

	/**
	 * The stats are recomputed on the next computeStats call.
	 */
	public void requestStats () {
		statsPending = true;
	}

	/**
	 * Same lookup as getLeftAt, returning the segment's normal.
	 */
	public Vector3 getNormalAt (Vector3 storage, float length) {
		length = wrapLength(length);
		for (int i = segments.size() - 1; i >= 0; i--) {
			TrackSegment ts = segments.get(i);
			if (length < ts.getOffset()) { continue; }
			return ts.getNormalAt(storage, length - ts.getOffset());
		}
		System.err.println("Nor not found for length");
		return storage;
	}

	// Count how many segments have a block section.
	public int countStations () {
		int out = 0;
		for (int i = 0; i < segments.size(); i++) {
			if (segments.get(i).hasBlockSection()) { out++; }
		}
		return out;
	}

	public int getSegmentCount () {
		return segments.size();
	}

	public int getSecondaryTrainCount () {
		return secondaryTrains.size();
	}

	/**
	 * Same lookup as getLeftAt, but it returns storage unchanged without logging when no segment
	 * matches.
	 */
	public Vector3 getTrackPosition (Vector3 storage, float length) {
		length = wrapLength(length);
		for (int i = segments.size() - 1; i >= 0; i--) {
			TrackSegment ts = segments.get(i);
			if (length < ts.getOffset()) { continue; }
			return ts.getPositionAt(storage, length - ts.getOffset());
		}
		return storage;
	}

	/**
	 * Read each time a material or the supports model is built, so a change applies only on the
	 * next rebuild.
	 */
	public boolean shadowsEnabled () {
		return world.context.getSettings().getInt("shadows_on_coasters", 0) == 1;
	}

	/**
	 * rebuildTrainSet calls this before the secondary set is rebuilt.
	 */
	public void updateSegments (Game game) {
		for (int i = 0; i < segments.size(); i++) {
			segments.get(i).prepareLaunch(game);
		}
	}

	/**
	 * Offsets and trackLength aren't recomputed here; that happens in layoutTrains or simulate.
	 * The supports model is queued for a rebuild.
	 */
	public void removeSegment (TrackSegment s) {
		segments.remove(s);
		s.invalidateBounds();
		modelStale = false;
	}

	/**
	 * Draws the segments, draws the secondary trains on non-primary runs, schedules a supports
	 * rebuild when one is requested, and draws the current model instance.
	 */
	public void render (Renderer renderer, boolean primaryRun) {
		// Render self
		for (int i = 0; i < segments.size(); i++) {
			TrackSegment ts = segments.get(i);
			// A segment whose bezier is still computing requests another rebuild each frame, so
			// the supports catch up once its shape settles.
			if (ts.isAnyBezierComputing()) { modelStale = false; }
			ts.render(renderer, primaryRun);
		}
		if (!primaryRun) {
			for (int i = 0; i < secondaryTrains.size(); i++) { secondaryTrains.get(i).render(renderer); }
		}
		
		// Render the static model
		if (!modelStale && !supportsGenerator.isBuilding() && renderer.getTime() > nextModelTime) {
			// Schedule a rebuild.
			world.terrain.bindTo(this);
			// Set before buildAsync so later frames don't schedule a second build while this one
			// runs.
			modelStale = true;
			supportsGenerator.buildAsync(renderer.getContext(), new ModelBuilderBase.ModelCallback() {
				@Override
				public void onModelBuilt (Model m) {
					// setModel disposes the previous model before the new instance replaces it.
					setModel(m);
					nextModelTime = renderer.getTime() + 2;
				}
			});
		}
		if (modelInstance != null) {
			// The model follows the world matrix when terrain is shown and sits at identity
			// otherwise.
			if (world.isShowTerrain()) {
				modelInstance.transform.set(world.getWorldMatrix());
			} else {
				modelInstance.transform.idt();
			}
			renderer.render(modelInstance);
		}
	}

	public void renderOverlay (Renderer renderer) {

	}

	public void resetRotation () {
		yawAngle = 0;
		rollAngle = 0;
	}

	/**
	 * Target count is max(1, stations − 1), lowered to goalNumTrains when that is non-zero. For
	 * example, four block segments with a goal of 0 give 3 trains and a goal of 2 gives 2; no
	 * block segments give 1. Extra trains are removed from the end and missing ones are appended.
	 */
	public void adjustTrainCount (boolean isPrimary) {
		List<WheelSet> trainSet;
		if (isPrimary) {
			trainSet = trains;
		} else {
			trainSet = secondaryTrains;
		}
		int dealNum = Math.max(1, countStations() - 1);
		if (goalNumTrains != 0) { dealNum = Math.min(dealNum, goalNumTrains); } else { dealNum = Math.min(dealNum, 9999); }
		while (trainSet.size() > dealNum) {
			trainSet.remove(trainSet.size() - 1);
		}
		while (trainSet.size() < dealNum) {
			trainSet.add(new WheelSet(this, isPrimary));
		}
	}

	/**
	 * Vertical G is seeded with gravity / 9.81 and the other histories with 0; the means are
	 * cleared so the next value refills their windows.
	 */
	public void resetGraphs () {
		speedHistory.reset(0);
		accelHistory.reset(0);
		verticalGHistory.reset(gravity / 9.81f);
		lateralGHistory.reset(0);
		normalGMean.clear();
		lateralGMean.clear();
	}

	/**
	 * Gives every train in the chosen set the spec of the current piece type.
	 */
	public void applySpecs (boolean primaryRun) {
		List<WheelSet> trainSet;
		if (primaryRun) {
			trainSet = trains;
		} else {
			trainSet = secondaryTrains;
		}
		for (int i = 0; i < trainSet.size(); i++) { trainSet.get(i).setSpec(TrackPiece.byName(type)); }
	}

	/**
	 * Recomputes lengths, zeroes every train's speed and segment counts, and starts train 0 near
	 * the end of segment 0 with the throttle pressed. It then walks the segments backward from the
	 * last to 1, resetting each control state and parking the remaining trains, from the highest
	 * index down, with brakes on at block segments.
	 */
	public void layoutTrains (boolean primaryRun) {
		List<WheelSet> trainSet;
		if (primaryRun) {
			trainSet = trains;
		} else {
			trainSet = secondaryTrains;
		}
		// An empty set has nothing to place, and the indexing below needs element 0.
		if (trainSet.isEmpty()) { return; }
		computeTrackLength();
		for (int train = 0; train < trainSet.size(); train++) {
			WheelSet ws = trainSet.get(train);
			ws.segmentCounts.clear();
			ws.setSpeed(0);
		}

		// For example, segment 0 of length 22 gives a position of 21.8 − trackColor[0] of the
		// current piece.
		trainSet.get(0).setPosition(segments.get(0).getLength() - 0.2f - TrackPiece.byName(type).trackColor[0]);
		trainSet.get(0).setSpeed(0);
		trainSet.get(0).moving = true;
		trainSet.get(0).pressThrottle(true);

		// Place the first train
		segments.get(0).getControlState(primaryRun).reset();
		segments.get(0).getControlState(primaryRun).section = trainSet.get(0);

		// place each train behind a seg with block, going backwards.
		int cutoverTrainIdx = trainSet.size() - 1;
		for (int segIdx = segments.size() - 1; segIdx >= 1; segIdx--) {
			TrackSegment seg = segments.get(segIdx);
			// Clear cache of things held by the segment
			seg.getControlState(primaryRun).reset();

			// Non-block segments are only reset; the walk stops placing trains at index 0 because
			// train 0 is already on segment 0.
			if (!seg.hasBlockSection() || cutoverTrainIdx <= 0) { continue; }
			// Trains park 0.2 short of the block segment's end, less the same trackColor[0] term
			// used for train 0.
			float spawnLength = (seg.getOffset() + seg.getLength()) - 0.2f - TrackPiece.byName(type).trackColor[0];
			// Type 2 segments place the train just past their start instead: offset + train length
			// + 1 − trackColor[0]. They also record a zero segment count and a pending hold of
			// launchHoldTime, raised to at least 0. For example, offset 100 and train length 12
			// give 113 − trackColor[0].
			if (seg.type == 2) {
				spawnLength = (seg.getOffset() + trainSet.get(cutoverTrainIdx).getLength() + 1f) - TrackPiece.byName(type).trackColor[0];
				trainSet.get(cutoverTrainIdx).segmentCounts.put(seg, 0);
				seg.getControlState(primaryRun).pendingHold = Math.max(0, seg.launchHoldTime);
			}
			trainSet.get(cutoverTrainIdx).setPosition(spawnLength);
			trainSet.get(cutoverTrainIdx).pressBrake(true);

			seg.getControlState(primaryRun).section = trainSet.get(cutoverTrainIdx);
			cutoverTrainIdx--;
		}
	}

	public void updateTrainStates (boolean primaryRun) {
		List<WheelSet> trainSet;
		if (primaryRun) {
			trainSet = trains;
		} else {
			trainSet = secondaryTrains;
		}

		// Resets each train's own state after placement.
		for (int trainIdx = 0; trainIdx < trainSet.size(); trainIdx++) { trainSet.get(trainIdx).reset(); }
	}

	/**
	 * Rebuilds the secondary set first and then the primary set.
	 */
	public void rebuildTrains () {
		rebuildTrainSet(false);
		rebuildTrainSet(true);
	}

	/**
	 * Order matters: the trains must exist before they get a spec, and they need the spec before
	 * layout, because type 2 placement reads the train length. Only the secondary path resets the
	 * graphs and prepares segment launches.
	 */
	public void rebuildTrainSet (boolean primaryRun) {
		if (!primaryRun) {
			resetGraphs();
			if (world != null) { updateSegments(world.context); }
		}
		adjustTrainCount(primaryRun);
		applySpecs(primaryRun);
		layoutTrains(primaryRun);
		updateTrainStates(primaryRun);
	}

	/**
	 * For example, 8 cars with 4 rows of 2 seats give 64.
	 */
	public int getMaxPassengers () {
		TrackPiece t = TrackPiece.byName(type);
		return numCars * (t.rowCount * t.segmentsPerRow);
	}

	public TrackSegment segmentAt (float length) {
		length = wrapLength(length);
		for (int i = segments.size() - 1; i >= 0; i--) {
			if (length < segments.get(i).getOffset()) { continue; }
			return segments.get(i);
		}
		System.err.println("Lef not found for segmentAt");
		return null;
	}

	/**
	 * Appends the name and value when the name is new, otherwise overwrites the value at the
	 * existing index. It then tints that color group on each of the piece's four models and
	 * rebuilds every material.
	 */
	public void applyColor (String colorName, Color colorValue) {
		if (!colorNames.contains(colorName)) { colorNames.add(colorName); colorValues.add(colorValue); }
		ListUtils.setAt(colorValues, colorValue, ListUtils.indexOf(colorNames, colorName));
		ColoredModel cmodel;

		// A
		cmodel = TrackPiece.byName(type).getModelA();
		cmodel.tintGroup(colorName, colorValue);
		cmodel.refreshMesh();
		// B
		cmodel = TrackPiece.byName(type).getModelB();
		cmodel.tintGroup(colorName, colorValue);
		cmodel.refreshMesh();
		// C
		cmodel = TrackPiece.byName(type).getModelC();
		cmodel.tintGroup(colorName, colorValue);
		cmodel.refreshMesh();
		// D
		cmodel = TrackPiece.byName(type).getEmptyModel();
		cmodel.tintGroup(colorName, colorValue);
		cmodel.refreshMesh();
		rebuildMaterials();
	}

	/**
	 * Fills each named material from the color lists through loadColor; a color absent from the
	 * lists leaves the preset default in place.
	 */
	public void rebuildMaterials () {

		// Contains: track materials
		{
			Color colorTrack = new Color(); // Master color
			loadColor(colorTrack, "track");
			// When the piece lacks advanced colors or the option is off, all four mask channels of
			// track and of track:2 to track:5 use the single track color.
			if (!TrackPiece.byName(type).hasAdvancedColors || !useAdvancedColors) {
				// No advanced colors... just make all equal
				getMaterial("track").set(
								ColorMaskAttribute.create(colorTrack, colorTrack, colorTrack, colorTrack),
								ColorAttribute.createSpecular(Color.WHITE)
				);
				getMaterial("track").set(PhonyFogAttribute.create());
				if (shadowsEnabled()) { getMaterial("track").set(ProjectShadowAttribute.create()); }
				for (int i = 2; i <= 5; i++) {
					getMaterial("track:" + i).set(
									ColorMaskAttribute.create(colorTrack, colorTrack, colorTrack, colorTrack),
									ColorAttribute.createSpecular(Color.WHITE)
					);
					getMaterial("track:" + i).set(PhonyFogAttribute.create());
					if (shadowsEnabled()) { getMaterial("track:" + i).set(ProjectShadowAttribute.create()); }
				}
			} else {

				// Separate colors for rails, braces and spines

				Color colorRails = new Color(colorTrack);
				Color colorBraces = new Color(colorTrack);
				Color colorSpine1 = new Color(colorTrack);
				Color colorSpine2 = new Color(colorTrack);
				loadColor(colorRails, "track_rails");
				loadColor(colorBraces, "track_brace");
				loadColor(colorSpine1, "track_spine_1");
				loadColor(colorSpine2, "track_spine_2");
				getMaterial("track").set(
								ColorMaskAttribute.create(colorRails, colorBraces,
												colorSpine1, colorSpine2),
								ColorAttribute.createSpecular(Color.WHITE)
				);
				getMaterial("track").set(PhonyFogAttribute.create());
				if (shadowsEnabled()) { getMaterial("track").set(ProjectShadowAttribute.create()); }
				for (int i = 2; i <= 5; i++) {
					// Copy from master color
					colorRails = new Color(colorTrack);
					colorBraces = new Color(colorTrack);
					colorSpine1 = new Color(colorTrack);
					colorSpine2 = new Color(colorTrack);
					// Set from tinted color
					loadColor(colorRails, "track_rails:" + i);
					loadColor(colorBraces, "track_brace:" + i);
					loadColor(colorSpine1, "track_spine_1:" + i);
					loadColor(colorSpine2, "track_spine_2:" + i);
					// Apply colors
					getMaterial("track:" + i).set(
									ColorMaskAttribute.create(colorRails, colorBraces,
													colorSpine1, colorSpine2),
									ColorAttribute.createSpecular(Color.WHITE)
					);
					getMaterial("track:" + i).set(PhonyFogAttribute.create());
					if (shadowsEnabled()) { getMaterial("track:" + i).set(ProjectShadowAttribute.create()); }
				}
			}
		}

		{ // Contains: Catwalk, chain, fin, launch brake
			// The four extras mask channels come from catwalk, chain, fin and launchbrake, with
			// gray or white used when a name is absent.
			Color colorCatwalk = new Color(Color.GRAY);
			Color colorChain = new Color(Color.GRAY);
			Color colorWheels = new Color(Color.WHITE);
			Color colorBrakeSolenoid = new Color(Color.GRAY);
			loadColor(colorCatwalk, "catwalk");
			loadColor(colorChain, "chain");
			loadColor(colorWheels, "fin");
			loadColor(colorBrakeSolenoid, "launchbrake");
			// Apply colors
			getMaterial("extras").set(
							ColorMaskAttribute.create(colorCatwalk, colorChain,
											colorWheels, colorBrakeSolenoid),
							ColorAttribute.createSpecular(Color.WHITE)
			);
			getMaterial("extras").set(PhonyFogAttribute.create());
			if (shadowsEnabled()) { getMaterial("extras").set(ProjectShadowAttribute.create()); }
		}

		{ // Contains: the second set of extras, with fixed colors
			// extras2 uses fixed colors that the color lists don't affect.
			Color wheelColor = Color.WHITE;
			Color wheelDark = new Color(.2f, .2f, .2f, 0f);
			Color wheelRed = new Color(1f, 1f, 1f, 0.2f);
			Color wheelBrown = Color.WHITE;
			getMaterial("extras2").set(
							ColorMaskAttribute.create(wheelDark, wheelRed, wheelColor, wheelBrown),
							ColorAttribute.createSpecular(Color.WHITE)
			);
			getMaterial("extras2").set(PhonyFogAttribute.create());
			if (shadowsEnabled()) { getMaterial("extras2").set(ProjectShadowAttribute.create()); }
		}

		// The piece's supportSpecular becomes a grey specular level for the supports material.
		float specAmt = TrackPiece.byName(type).supportSpecular;

		{ // Contains: all supports
			Color supportsColor = new Color();
			loadColor(supportsColor, "supports");

			getMaterial("supports").set(ColorAttribute.createDiffuse(supportsColor),
							ColorAttribute.createSpecular(new Color(specAmt, specAmt, specAmt, 1)),
							WaterAttribute.create());
			getMaterial("supports").set(PhonyFogAttribute.create());
			if (shadowsEnabled()) { getMaterial("supports").set(ProjectShadowAttribute.create()); }
		}

		{ // Contains: tunnel
			Color tunnelColor = new Color();
			loadColor(tunnelColor, "tunnel");
			getMaterial("tunnel").set(PhonyFogAttribute.create());
			getMaterial("tunnel").set(ColorAttribute.createDiffuse(tunnelColor), ColorAttribute.createSpecular(Color.WHITE));
			if (shadowsEnabled()) { getMaterial("tunnel").set(ProjectShadowAttribute.create()); }
		}

		// Fix up rendering and stuff
		for (TrackSegment ts : segments) { ts.updateMaterials(); }

		// Reassigns materials on the existing instance wherever a mesh part id equals a material
		// key, so color changes show without rebuilding the supports model. The footer part has no
		// matching key and keeps the material it was built with.
		if (modelInstance != null) {
			for (String materialID : getMaterials().keySet()) {
				for (Node node : modelInstance.nodes) {
					for (NodePart nodePart : node.parts) {
						if (!nodePart.meshPart.id.equals(materialID)) { continue; }
						nodePart.material = getMaterial(materialID);
					}
				}
			}
		}
	}

	/**
	 * Also gives every segment the new world as its edit state.
	 */
	public void setWorld (World world) {
		this.world = world;
		for (TrackSegment ts : segments) {
			ts.setEditState(world);
		}
	}

	public WheelSet getSecondaryTrain (int idx) {
		return secondaryTrains.get(idx);
	}

	/**
	 * Recomputes offsets and train links, then updates every segment's control state before moving
	 * the trains, so the trains move against control decisions already made for this step.
	 */
	public void simulate (Game game, float simRunTime, float stepSize, boolean primaryRun) {
		List<WheelSet> trainSet;
		if (primaryRun) {
			trainSet = trains;
		} else {
			trainSet = secondaryTrains;
		}
		computeTrackLength();
		computeTrainLinks(primaryRun);
		// Update the segments' train control first
		for (int segIdx = 0; segIdx < segments.size(); segIdx++) {
			segments.get(segIdx).getControlState(primaryRun).update(game, simRunTime, stepSize);
		}
		// Then move the trains
		for (int trainIdx = 0; trainIdx < trainSet.size(); trainIdx++) { trainSet.get(trainIdx).update(game, simRunTime, stepSize); }

	}

	// Input: below -2 selects a camera mode, -2 is the back view, -1 the front view, 0 and up a seat in the train
	public int advanceTrain (int riderChoice, Game game) {
		Vector3 nextPosition = new Vector3();   // Position ahead of the cart, used to track the Tan direction
		Vector3 lastPosition = new Vector3();   // Position of the cart, used to track the Tan direction

		// Graphs reset on a change of choice only when the old or new choice is a seat (0 or
		// above); switching between views and camera modes keeps them.
		int previousChoice = lastSegmentIndex;
		int outputtedRideChoice = 0;

		boolean isNewRider = riderChoice != previousChoice;
		if (isNewRider && (previousChoice >= 0 || riderChoice >= 0)) {
			resetGraphs();
		}

		CameraController cameraController = game.getCameraController();
		int rider_carIdx_analog = riderChoice;
		// leadCartInitialLength starts at the train's start position and is replaced by the cart's
		// distance when a seat is chosen; the G readouts below are sampled there.
		WheelSet leadWS = secondaryTrains.get(0);
		Wheel leadCart = leadWS.getWheel(0);
		float leadCartInitialLength = secondaryTrains.get(0).getStartPosition();
		int seatIndex = -1;
		// Front view: the eye sits ahead of the lead cart by trackColor[0] + frontCameraOffset and
		// is raised by −baseHeight + 0.7, or −baseHeight − 0.7 on inverted track.
		if (rider_carIdx_analog == -1) { // Front view
			cameraController.lockPosition(leadCart.getPosition());
			GeoUtils.addScaledVector(
							GeoUtils.addScaledVector(position.set(leadCart.getPosition()), leadCart.getForward(),
											TrackPiece.byName(type).trackColor[0] + TrackPiece.byName(type).frontCameraOffset),
							leadCart.getUp(), -TrackPiece.byName(type).baseHeight + (TrackPiece.byName(type).invertedTrack ? -.7f : .7f));
			outputtedRideChoice = rider_carIdx_analog;
		} else if (rider_carIdx_analog == -2) { // Back view
			leadCart = secondaryTrains.get(0).getWheel(-1);
			GeoUtils.addScaledVector(
							GeoUtils.addScaledVector(position.set(leadCart.getPosition()), leadCart.getForward(),
											-TrackPiece.byName(type).supportColor[2] - .5f),
							leadCart.getUp(), -TrackPiece.byName(type).baseHeight + (TrackPiece.byName(type).invertedTrack ? -.7f : .7f));
			outputtedRideChoice = rider_carIdx_analog;
		} else if (rider_carIdx_analog < -2) { // Camera modes
			outputtedRideChoice = rider_carIdx_analog;
		} else if (rider_carIdx_analog < -2 - CameraModes.modeNames.length) {
			rider_carIdx_analog = 0;
		} else { // Riding a specific seat in the car.
			TrackPiece piece = TrackPiece.byName(type);
			int seatsPerCar = piece.rowCount * piece.segmentsPerRow;
			int carIndex = 0;
			if (!piece.firstCarSeated) { carIndex++; }
			int offset = rider_carIdx_analog;
			// Each full car's worth of seats moves the choice on to the next car.
			while (offset >= seatsPerCar) {
				offset -= seatsPerCar;
				carIndex++;
			}
			leadCart = secondaryTrains.get(0).getWheel(carIndex);

			boolean validSeat = false;

			for (int seat = 0; seat < piece.rowCount; seat++) {
				// Each full row moves on to the next row; what remains in offset is the column
				// within the row.
				if (offset >= piece.segmentsPerRow) {
					offset -= piece.segmentsPerRow;
					continue;
				}
				leadCartInitialLength = leadCart.getDistance();
				GeoUtils.addScaledVector(
								GeoUtils.addScaledVector(
												GeoUtils.addScaledVector(position.set(leadCart.getPosition()), leadCart.getUp(), .3f),
												leadCart.getForward(), piece.offsets[seat]),
								leadCart.getRight(), -piece.railOffset * offset - piece.railPositions[seat]);
				validSeat = true;
				seatIndex = seat;
				break;

			}
			// A seat is accepted only when a row was found and the car index doesn't exceed
			// numCars; otherwise choice 0 and column 0 are used.
			if (validSeat && carIndex <= numCars) {
				outputtedRideChoice = rider_carIdx_analog;
				// From here on this variable holds the column within the row, not the rider
				// choice.
				rider_carIdx_analog = offset;
			} else {
				rider_carIdx_analog = 0;
				outputtedRideChoice = 0;
			}
		}

		// -- PRIMARY --
		float lookAhead = game.getSettings().getCameraLookahead();
		float leadCartLength = leadCart.getDistance();
		float leadCartAheadLength = leadCart.getDistance() + lookAhead;

		// LOOPED OVER START + END
		if (leadCartAheadLength > trackLength) {
			if (closedCircuit) { leadCartAheadLength -= trackLength; } else {
				leadCartAheadLength = trackLength - .1f;
			}
		}
		// -- AHEAD --
		tangent.set(getTrackPosition(nextPosition, leadCartAheadLength).sub(getTrackPosition(lastPosition, leadCartLength)).nor());

		// Flip if backwards
		if (leadCart.getForward().dot(tangent) < 0) { tangent.scl(-1); }

		// Handle the think-cart rigging
		//Position, direction, and up of the lead cart
		Vector3 thinkCartPosition = VectorPool.Vector3Pool.obtain().set(leadCart.getPosition());
		Vector3 thinkCartUp = VectorPool.Vector3Pool.obtain().set(leadCart.getUp());
		Vector3 thinkCartTangent = VectorPool.Vector3Pool.obtain().set(leadCart.getForward());
		Vector3 thinkCartLeft = VectorPool.Vector3Pool.obtain().set(leadCart.getRight());
		// Only the back view can hold −2 here, because seat choices now hold a column of 0 or
		// more; it reverses tangent, left and up.
		if (-2 == rider_carIdx_analog) {
			tangent.scl(-1);
			thinkCartLeft.scl(-1);
			thinkCartUp.scl(-1);
		}
		// For carts with a hub model, the eye is rebuilt from the hub offsets, and the frame is
		// turned by targetB around right and heightB around up before the seat offsets are applied
		// in that turned frame.
		if (rider_carIdx_analog >= 0 && leadCart.hasHubModel() && seatIndex >= 0) {
			TrackPiece piece = TrackPiece.byName(type);

			GeoUtils.addScaledVector(
							GeoUtils.addScaledVector(position.set(leadCart.getPosition()), leadCart.getUp(),
											-piece.baseHeight + piece.hubUpOffset),
							leadCart.getForward(), piece.hubForwardOffset);

			float annoyingWheelAdjust;
			float noWheel;
			// Rows flagged in sectionFlags turn the view 180 degrees about the cart's up axis.
			// The pitch is negated by adding -2 × targetB to targetB.
			if (piece.sectionFlags != null && piece.sectionFlags.length > seatIndex && piece.sectionFlags[seatIndex]) {
				annoyingWheelAdjust = 180;
				noWheel = -leadCart.targetB * 2f;
			} else {
				annoyingWheelAdjust = 0;
				noWheel = 0;
			}


			// Rotate direction, up and left
			GeoUtils.rotateVectorAxis(thinkCartTangent, leadCart.getRight(), leadCart.targetB + noWheel);
			GeoUtils.rotateVectorAxis(thinkCartTangent, leadCart.getUp(), leadCart.heightB + annoyingWheelAdjust);
			GeoUtils.rotateVectorAxis(thinkCartUp, leadCart.getRight(), leadCart.targetB + noWheel);
			GeoUtils.rotateVectorAxis(thinkCartUp, leadCart.getUp(), leadCart.heightB + annoyingWheelAdjust);
			// Left is recomputed from the turned up and tangent so the three axes stay
			// perpendicular.
			thinkCartLeft.set(thinkCartUp).crs(thinkCartTangent);
			GeoUtils.rotateVectorAxis(tangent, leadCart.getRight(), leadCart.targetB + noWheel);
			GeoUtils.rotateVectorAxis(tangent, leadCart.getUp(), leadCart.heightB + annoyingWheelAdjust);

			// Move eye down under same axis systems, deals with movement if chair position shifts.
			GeoUtils.addScaledVector(
							GeoUtils.addScaledVector(
											GeoUtils.addScaledVector(position, thinkCartLeft,
															-piece.railOffset * rider_carIdx_analog - piece.railPositions[seatIndex]),
											thinkCartTangent, piece.offsets[seatIndex]),
							thinkCartUp, piece.seatUpOffset);
		}

		// Mirrors the drag angles in the back view, where the frame is reversed.
		float rs = 1;
		if (-2 == rider_carIdx_analog) { rs = -1; }

		// Applies the stored angles before this frame's pointer movement updates them, so a drag
		// shows on the next frame.
		GeoUtils.rotateVectorAxis(tangent, thinkCartLeft, yawAngle * rs);
		GeoUtils.rotateVectorAxis(tangent, thinkCartUp, rollAngle * rs);
		if (PointerState.isDown()) {
			// Each pointer unit turns by 0.17; vertical drag is inverted in the back view, and
			// both angles are clamped to ±75.
			yawAngle -= PointerState.getDeltaY() * .17f * (-2 == rider_carIdx_analog ? -1 : 1);
			rollAngle -= PointerState.getDeltaX() * .17f;
			yawAngle = GeoUtils.clamp(yawAngle, -75, 75);
			rollAngle = GeoUtils.clamp(rollAngle, -75, 75);
		}
		if (PointerState.isDoubleTapped()) { resetRotation(); }

		normal.set(tangent).crs(thinkCartUp).crs(thinkCartTangent);
		VectorPool.Vector3Pool.free(thinkCartPosition);
		VectorPool.Vector3Pool.free(thinkCartUp);
		VectorPool.Vector3Pool.free(thinkCartTangent);
		VectorPool.Vector3Pool.free(thinkCartLeft);

		// Starts from the controller's saved direction and up when they exist, otherwise from this
		// frame's targets, and blends from there.
		cameraForward.set(cameraController.getSavedDirection() == null ? tangent : cameraController.getSavedDirection());
		cameraUp.set(cameraController.getSavedUp() == null ? normal : cameraController.getSavedUp());

		// Mode index is −choice − 3, so −3 selects mode 0; the update's result decides whether the
		// camera snaps.
		boolean immediateMode = rider_carIdx_analog < -2
						? CameraModes.update(game, isNewRider, getSecondaryTrain(0), -rider_carIdx_analog - 3, position, tangent, normal,
										yawAngle, rollAngle)
						: false;
		// A new rider or zero smoothing snaps straight to the target instead of blending.
		if (isNewRider) {
			immediateMode = true;
		}
		float dt = game.getSettings().getCameraSmoothing();
		if (dt == 0) { immediateMode = true; }
		// Blend factor is min(1, deltaTime × 4 / smoothing) for forward and × 8 for up. For
		// example, a delta of 0.016 with smoothing 0.5 gives 0.128 and 0.256.
		GeoUtils.lerpVectorInto(cameraForward, immediateMode ? 1 : Math.min(1, game.deltaTime*4 / dt), cameraForward, tangent);
		GeoUtils.lerpVectorInto(cameraUp, immediateMode ? 1 : Math.min(1, game.deltaTime*8 / dt), cameraUp, normal).nor();

		cameraController.lockDirection(cameraForward);
		cameraController.lockUp(cameraUp);
		cameraController.lockPosition(position);

		// Stores the choice actually used so the next call can detect a rider change.
		lastSegmentIndex = outputtedRideChoice;

		Vector3 temp1 = VectorPool.Vector3Pool.obtain();
		Vector3 temp2 = VectorPool.Vector3Pool.obtain();
		Vector3 temp3 = VectorPool.Vector3Pool.obtain();
		speed = secondaryTrains.get(0).getSpeed();
		// Speed change per frame divided by 9.81, giving acceleration in g.
		acceleration = (speed - previousSpeed) / game.deltaTime / 9.81f;
		// Velocity is the track direction times speed. Its change per second plus gravity on y is
		// projected onto the track normal and left. For example, steady level running gives (0,
		// 9.81, 0), which reads as 1 g normal and 0 g lateral.
		getDirectionAt(temp1, leadCartInitialLength).scl(speed);
		temp2.set(temp1).sub(previousDirection).scl(1f / game.deltaTime);
		temp2.y += gravity;
		normalG = temp2.dot(getNormalAt(temp3, leadCartInitialLength)) / 9.81f;

		// Adds the value at least once and repeats it until the window is full, so after a reset
		// the mean starts at the current value instead of a partly filled window.
		do {
			normalGMean.addValue(normalG);
		} while (!normalGMean.hasEnoughData());
		normalG = normalGMean.getMean();

		lateralG = temp2.dot(getLeftAt(temp3, leadCartInitialLength)) / 9.81f;
		lateralGMean.addValue(lateralG);
		do {
			lateralGMean.addValue(lateralG);
		} while (!lateralGMean.hasEnoughData());
		lateralG = lateralGMean.getMean();

		// Records when game.time crosses a 1/30 boundary, about thirty samples per second at any
		// frame rate. For example, going from 0.032 to 0.035 moves from bucket 0 to bucket 1 and
		// records one sample.
		if ((int) (game.time / .03333333333333333f) != (int) ((game.time - game.deltaTime) / .03333333333333333f)) {
			speedHistory.add(speed);
			accelHistory.add(acceleration);
			verticalGHistory.add(normalG);
			lateralGHistory.add(lateralG);
		}

		// Stored for differencing on the next call.
		previousDirection.set(temp1);
		previousSpeed = speed;

		VectorPool.Vector3Pool.free(temp3);
		VectorPool.Vector3Pool.free(temp2);
		VectorPool.Vector3Pool.free(temp1);
		return outputtedRideChoice;
	}

	/**
	 * Appends a segment. After an existing segment it links to the last one and copies its shape,
	 * type, roll, loop sizes, visuals, rotation and banking, plus its speeds unless the previous
	 * segment is type 4. The first segment is a 22-long type 4 with shape −1.
	 */
	public TrackSegment addSegment () {
		TrackSegment s = new TrackSegment();
		s.shape = -1;
		s.setEditState(world);
		s.setTrack(this);
		if (!segments.isEmpty()) {
			TrackSegment lastSegment = segments.get(segments.size() - 1);
			segments.add(s);
			s.connectFromAndRelink(lastSegment);
			s.shape = lastSegment.shape;
			s.type = lastSegment.type;
			s.setContinuousRoll(lastSegment.continuousRoll);
			// An inherited shape of −1 becomes shape 2 with type 1, so only the first segment
			// keeps shape −1.
			if (s.shape == -1) {
				s.shape = 2;
				s.type = 1;
			}

			s.classicLength = lastSegment.classicLength;
			s.verticalLoopHorizontalShift = lastSegment.verticalLoopHorizontalShift;
			s.verticalLoopLength = lastSegment.verticalLoopLength;
			// When the previous segment uses defaults, the visual fields come from the piece's
			// getters for the new type instead of being copied.
			if (lastSegment.visualUseDefaults) {
				s.visualTunnel = false;
				s.visualGirderTubes = TrackPiece.byName(type).getRowSpacing(s.type);
				s.visualDoubleSpineSpines = TrackPiece.byName(type).getPartSpacing(s.type);
				s.visualLeftCatwalk = TrackPiece.isPoweredType(s.type);
				s.visualRightCatwalk = TrackPiece.isLimType(s.type);
				s.visualIntaminBrakeType = TrackPiece.byName(type).getSeatCount();
				s.visualPremierBrakeType = TrackPiece.byName(type).getBrakeCount();
				s.visualBmBrakeType = TrackPiece.byName(type).getCatwalkCount();
				s.visualGenericBrakeType = TrackPiece.byName(type).getEndOffset();
				s.visualSpineThickness012 = TrackPiece.byName(type).getTrainRows(s.type);
				s.visualSpineThickness0123 = TrackPiece.byName(type).getTrackLayers(s.type);
				s.visualSkyrocketBraceType = TrackPiece.byName(type).getLaunchSeats(s.type);
				s.visualIntaminBraceType = TrackPiece.byName(type).getBraceCount(s.type);
				s.visualSupportOptionsMetal = 0;
				s.visualSupportOptionsWood = 0;
				s.visualSegmentExtraOffset = 0;
				s.visualSegmentExtraSpacing = 0;
				s.visualSegmentBrakeExtra = TrackPiece.byName(type).getPrimaryType().index;
				s.visualSegmentLaunchExtra = TrackPiece.byName(type).getFinType().index;
			} else {
				s.visualUseDefaults = lastSegment.visualUseDefaults;
				s.visualTunnel = lastSegment.visualTunnel;
				s.visualGirderTubes = lastSegment.visualGirderTubes;
				s.visualDoubleSpineSpines = lastSegment.visualDoubleSpineSpines;
				s.visualLeftCatwalk = lastSegment.visualLeftCatwalk;
				s.visualRightCatwalk = lastSegment.visualRightCatwalk;
				s.visualIntaminBrakeType = lastSegment.visualIntaminBrakeType;
				s.visualPremierBrakeType = lastSegment.visualPremierBrakeType;
				s.visualBmBrakeType = lastSegment.visualBmBrakeType;
				s.visualGenericBrakeType = lastSegment.visualGenericBrakeType;
				s.visualSpineThickness012 = lastSegment.visualSpineThickness012;
				s.visualSpineThickness0123 = lastSegment.visualSpineThickness0123;
				s.visualSkyrocketBraceType = lastSegment.visualSkyrocketBraceType;
				s.visualIntaminBraceType = lastSegment.visualIntaminBraceType;
				s.visualSupportOptionsMetal = lastSegment.visualSupportOptionsMetal;
				s.visualSupportOptionsWood = lastSegment.visualSupportOptionsWood;
				s.visualSegmentExtraOffset = lastSegment.visualSegmentExtraOffset;
				s.visualSegmentExtraSpacing = lastSegment.visualSegmentExtraSpacing;
				s.visualSegmentBrakeExtra = lastSegment.visualSegmentBrakeExtra;
				s.visualSegmentLaunchExtra = lastSegment.visualSegmentLaunchExtra;
			}
			s.colorScheme = lastSegment.colorScheme;
			s.rotationRelative = lastSegment.rotationRelative;
			s.rotationFree = lastSegment.rotationFree;
			s.rotationReduceSpinning = lastSegment.rotationReduceSpinning;
			s.endRotationAngle = lastSegment.endRotationAngle;
			s.setEndBanking(lastSegment.endBanking);
			s.endBankingStrategy = lastSegment.endBankingStrategy;

			// Speeds aren't copied from a type 4 segment; the new segment keeps its own.
			if (lastSegment.type != 4) {
				s.brakeDecel = lastSegment.brakeDecel;
				s.launchAccel = lastSegment.launchAccel;
				s.brakeSpeed = lastSegment.brakeSpeed;
				s.launchSpeed = lastSegment.launchSpeed;
				s.chainSpeed = lastSegment.chainSpeed;
			}
		} else {
			segments.add(s);
			s.straightLength = 22;
			s.shape = -1;
			s.type = 4;
		}
		// Geometry is refreshed and the bezier recomputed before returning, so the caller gets a
		// segment with a shape.
		s.refresh();
		s.getPrimaryBezier().recompute(true);
		return s;
	}

	/**
	 * Called from the async build callback; the previous model is disposed before the instance is
	 * replaced.
	 */
	public void setModel (Model newModel) {
		if (trackModel != null) { trackModel.dispose(); }
		trackModel = newModel;
		modelInstance = new ModelInstance(trackModel);
	}

	/**
	 * Brings the length into [0, trackLength) by whole laps. For example, with a 47-long track, −5
	 * becomes 42 and 100 becomes 6.
	 */
	public float wrapLength (float length) {
		if (length < 0) { while (length < 0) length += trackLength; }
		if (length >= trackLength) { while (length >= trackLength) length -= trackLength; }
		return length;
	}

	/**
	 * Sets the type, applies the piece's part colors, rebuilds materials, gives the secondary
	 * trains the new spec, refreshes and invalidates every segment, requests a supports rebuild
	 * and rebuilds both train sets.
	 */
	public void setType (String name) {
		type = name;
		for (Pair<String, Pair<String, Color>> pair : TrackPiece.byName(name).getPartColors(this)) {
			applyColor(pair.getSecond().getFirst(), pair.getSecond().getSecond());
		}
		rebuildMaterials();
		// Keeps at least one car before the trains are rebuilt.
		if (numCars <= 0) { numCars = 1; }
		for (int i = 0; i < secondaryTrains.size(); i++) {
			secondaryTrains.get(i).setSpec(TrackPiece.byName(type));
		}
		for (int i = 0; i < segments.size(); i++) {
			TrackSegment s = segments.get(i);
			s.refreshAll();
			s.invalidate();
		}
		modelStale = false; // Force rebuild
		rebuildTrains();
	}

	/**
	 * Check if the track comes near a path from a fixed point in a direction
	 * @param exemptLengthStart Vicinity around the start length to ignore
	 * @param fromPoint Starting point of the path
	 * @param direction Direction to check for clearance
	 * @return true if the track is too close to the path, false otherwise
	 */
	public boolean isClear (float exemptLengthStart, Vector3 fromPoint, Vector3 direction) {
		return isPathClear(exemptLengthStart, fromPoint, direction, 1.5f, 2000);
	}
	
	/**
	 * Check if the track comes near a path, with a specific margin
	 * @param exemptLengthStart Vicinity around the start length to ignore
	 * @param fromPoint Starting point of the path
	 * @param direction Direction to check for clearance
	 * @param radiusMargin Multiplier for radius (larger = more strict)
	 * @return true if the track is too close to the path, false otherwise
	 */
	public boolean isClearWithMargin (float exemptLengthStart, Vector3 fromPoint, Vector3 direction, float radiusMargin) {
		return isPathClear(exemptLengthStart, fromPoint, direction, radiusMargin, 2000);
	}
	
	/**
	 * Core path clearance checking method
	 * @param exemptLengthStart Vicinity around the start length to ignore
	 * @param fromPoint Starting point of the path
	 * @param direction Direction to check for clearance
	 * @param radiusMargin Multiplier for radius (larger = more strict)
	 * @param maxDistance Maximum distance to check
	 * @return true if the track is too close to the path, false otherwise
	 */
	public boolean isPathClear (float exemptLengthStart, Vector3 fromPoint, Vector3 direction, float radiusMargin, float maxDistance) {
		Vector3 trackPos = VectorPool.Vector3Pool.obtain();
		Vector3 exemptStartPos = VectorPool.Vector3Pool.obtain();
		Vector3 workspace = VectorPool.Vector3Pool.obtain();
		
		// The piece's trackRadius sets both the size of the exempt zone and the hit threshold.
		float radius = TrackPiece.byName(type).trackRadius;
		exemptStartPos.set(fromPoint);
		
		float closest = Float.MAX_VALUE;
		float dist;
		// Steps along the track by max(2, last distance): moving that far along the track can
		// bring a track point at most that much closer to the path.
		for (float len = 0; len < trackLength; len += Math.max(2f, dist)) {
			// Skips ±2 radii around exemptLengthStart by jumping to its far side and stops if that
			// lands past the end. For example, a radius of 0.5 with exemptLengthStart 100 makes
			// any length in (99, 101) jump to 101.
			if (Math.abs(len-exemptLengthStart) < radius*2f) {
				len = exemptLengthStart + radius*2f;
				if (len>trackLength) { break; }
			}
			getTrackPosition(trackPos, len);
			
			dist = GeoUtils.distanceToSegment(workspace, trackPos, fromPoint, direction, maxDistance);
			closest = Math.min(closest, dist);
			
			// A hit is any sample within radius × radiusMargin; for example, a radius of 1 with a
			// margin of 1.5 hits at 1.5 or less. Pooled vectors are freed before the early return.
			if (dist <= radius * radiusMargin) {
				VectorPool.Vector3Pool.free(trackPos);
				VectorPool.Vector3Pool.free(exemptStartPos);
				VectorPool.Vector3Pool.free(workspace);
				return true; // Too close to track
			}
		}
		
		VectorPool.Vector3Pool.free(trackPos);
		VectorPool.Vector3Pool.free(exemptStartPos);
		VectorPool.Vector3Pool.free(workspace);
		return false; // Path is clear
	}
	
	/**
	 * Check if the track comes near a ray
	 * @param exemptLengthStart Vicinity around the start length to ignore
	 * @param startRay Starting ray for the path
	 * @param maxDistance Maximum distance to check
	 * @return true if the track is too close to the path, false otherwise
	 */
	public boolean isPathClearTo (float exemptLengthStart, Ray startRay, float maxDistance) {
		return isPathClear(exemptLengthStart, startRay.getOrigin(), startRay.getDirection(), 1.5f, maxDistance);
	}
	
	/**
	 * Check if the track comes near the line between two points
	 * @param exemptLengthStart Vicinity around the start length to ignore
	 * @param startPoint Starting point
	 * @param endPoint Ending point
	 * @return true if the track is too close to the line, false otherwise
	 */
	public boolean isClearBetween (float exemptLengthStart, Vector3 startPoint, Vector3 endPoint) {
		Vector3 direction = VectorPool.Vector3Pool.obtain();
		// Divides the offset by its own length and limits the check to that length, so only the
		// stretch between the two points is tested.
		direction.set(endPoint).sub(startPoint);
		float distance = direction.len();
		direction.scl(1f / distance); // Normalize
		
		boolean result = isPathClear(exemptLengthStart, startPoint, direction, 1.5f, distance);
		VectorPool.Vector3Pool.free(direction);
		return result;
	}
	
	/**
	 * Sphere tracing against the track
	 * @param exemptLengthStart Vicinity around the start length to ignore
	 * @param origin Starting point of the trace
	 * @param direction Direction of the trace
	 * @param maxDistance Maximum distance to check
	 * @return Distance to collision, or maxDistance if none found
	 */
	public float distanceToTrack (float exemptLengthStart, Vector3 origin, Vector3 direction, float maxDistance) {
		Vector3 trackPos = VectorPool.Vector3Pool.obtain();
		Vector3 exemptStartPos = VectorPool.Vector3Pool.obtain();
		Vector3 workspace = VectorPool.Vector3Pool.obtain();
		
		float radius = TrackPiece.byName(type).trackRadius;
		exemptStartPos.set(origin);
		
		float distance;
		// Advances by max(|distance| − 2 radii, 1) along the track; the exempt zone here spans ±5
		// radii, and the trace uses a sphere of 1.8 radii.
		for (float len = 0; len < trackLength; len = Math.max(Math.abs(distance) - (radius * 2), 1f) + len) {
			if (Math.abs(len-exemptLengthStart) < radius*5f) {
				len = exemptLengthStart + radius*5f;
				if (len >trackLength) { break; }
			}
			getTrackPosition(trackPos, len);
			distance = GeoUtils.sphereTrace(workspace, trackPos, origin, direction, maxDistance, radius * 1.8f);
			// A non-negative trace result ends the search as the collision distance; other results
			// only set the next step.
			if (distance >= 0) {
				VectorPool.Vector3Pool.free(trackPos);
				VectorPool.Vector3Pool.free(exemptStartPos);
				VectorPool.Vector3Pool.free(workspace);
				return distance; // Collision detected
			}
		}
		
		VectorPool.Vector3Pool.free(trackPos);
		VectorPool.Vector3Pool.free(exemptStartPos);
		VectorPool.Vector3Pool.free(workspace);
		return maxDistance; // No collision within max distance
	}

	/**
	 * Same lookup as getLeftAt, returning the segment's direction.
	 */
	public Vector3 getDirectionAt (Vector3 storage, float length) {
		length = wrapLength(length);
		for (int i = segments.size() - 1; i >= 0; i--) {
			TrackSegment ts = segments.get(i);
			if (length < ts.getOffset()) { continue; }
			return ts.getDirectionAt(storage, length - ts.getOffset());
		}
		System.err.println("Dir not found for length");
		return storage;
	}

	/**
	 * Frees the supports model and every segment's models.
	 */
	public void dispose () {
		if (trackModel != null) {
			trackModel.dispose();
			trackModel = null;
		}
		for (int i = 0; i < segments.size(); i++) { segments.get(i).disposeModels(); }
	}

	/**
	 * Copies the first entry whose name matches into storage. When no name matches, it returns
	 * false and leaves storage untouched, so callers fill in a default first.
	 */
	public boolean loadColor (Color storage, String colorName) {
		for (int i = 0; i < colorNames.size(); i++) {
			if (!colorName.equals(colorNames.get(i))) { continue; }
			storage.set(colorValues.get(i));
			return true;
		}
		return false;
	}

	public TrackSegment getLastSegment () {
		if (segments.isEmpty()) { return null; }
		return segments.get(segments.size() - 1);
	}

	public float getLength () {
		return trackLength;
	}

	/**
	 * Writes the keys that load reads back.
	 */
	@Override
	public String toString () {
		StringBuilder builder;

		builder = SaveFormat.beginObject("coaster");
		SaveFormat.appendString(builder, "type", type);
		SaveFormat.appendInt(builder, "numCars", numCars);
		SaveFormat.appendValue(builder, "segments", segments);

		SaveFormat.appendBoolean(builder, "bmhyperthickspine", hyperThickSpine);

		SaveFormat.appendBoolean(builder, "intaminSparseSupports", sparseSupports);

		SaveFormat.appendBoolean(builder, "rmcTrussSupports", trussSupports);

		SaveFormat.appendValue(builder, "colors_names", colorNames);
		SaveFormat.appendValue(builder, "colors_values", colorValues);

		SaveFormat.appendBoolean(builder, "closedCircuit", closedCircuit);
		SaveFormat.appendBoolean(builder, "useAdvancedColors", useAdvancedColors);
		SaveFormat.appendFloat(builder, "gravity", gravity);
		SaveFormat.appendFloat(builder, "friction", friction);
		SaveFormat.appendFloat(builder, "stationWaitTime", stationWaitTime);
		SaveFormat.appendInt(builder, "goalNumTrains", goalNumTrains);
		return SaveFormat.finish(builder);
	}

	public Material getMaterial (String materialName) {
		return materials.get(materialName);
	}

	public Map<String, Material> getMaterials () {
		return materials;
	}

	public TrackSegment getSegment (int segmentIndex) {
		return segments.get(segmentIndex);
	}

	/**
	 * Returns null when currSegment is the last one.
	 */
	public TrackSegment getNextSegment (TrackSegment currSegment) {
		int index = indexOfSegment(currSegment);
		if (index < segments.size() - 1) {
			index++;
			return getSegment(index);
		}
		return null;
	}

	/**
	 * Returns null for the first segment or one that isn't in the list.
	 */
	public TrackSegment getPreviousSegment (TrackSegment currSegment) {
		int index = indexOfSegment(currSegment);
		if (index > 0) {
			index--;
			return getSegment(index);
		}
		return null;
	}

	public int indexOfSegment (TrackSegment currSegment) {
		return segments.indexOf(currSegment);
	}

	/**
	 * Replays the primary trains to collect per-sample arrays and summary figures, and draws the
	 * samples along the track. Every sample array shares its index with positionSamples.
	 */
	public class RideStats {
		/**
		 * Popup window with all statistics about the ride.
		 */
		private KeyValueDialog statsWindow;
		private final FloatArray accelSamples = new FloatArray();
		private final FloatArray lateralGSamples = new FloatArray();
		/**
		 * The track lengths the samples were taken at.
		 */
		private final FloatArray positionSamples = new FloatArray();
		private final FloatArray speedSamples = new FloatArray();
		private final FloatArray verticalGSamples = new FloatArray();
		private final Color labelColor = new Color(.85f, .85f, .85f, .9f);
		/**
		 * Label positions and texts gathered while drawing lines, drawn afterward and then
		 * cleared.
		 */
		private final FloatArray labelX = new FloatArray();
		private final FloatArray labelY = new FloatArray();
		private final Array<String> labelTexts = new Array();
		/**
		 * The ride duration, in seconds.
		 */
		private float rideDuration = 0;
		/**
		 * The number of drops the ride has, counted when the train falls more than a meter below the last peak.
		 */
		private int numDrops = 0;
		/**
		 * The average speed during the ride, in m/s
		 */
		private float averageSpeed = 0;
		/**
		 * The max speed the ride has, in m/s
		 */
		private float maxSpeed = 0;
		/**
		 * The minimum speed the ride has, in m/s
		 */
		private float minSpeed = 0;
		/**
		 * The lowest height the ride reaches.
		 */
		private float dropStart = 0;
		/**
		 * The highest height the ride reaches.
		 */
		private float dropY = 0;
		/**
		 * The largest drop height.
		 */
		private float maxDropHeight = 0;
		/**
		 * The maximum lateral g force experienced throughout the ride.
		 */
		private float maxLateralG = 0;
		/**
		 * The maximum vertical g force experienced throughout the ride.
		 */
		private float maxVerticalG = 0;
		/**
		 * The minimum vertical g force experienced throughout the ride.
		 */
		private float minVerticalG = 0;

		/**
		 * Needs at least two samples. Each consecutive pair of track points is projected and
		 * joined with a gradient line colored by distance from zeroValue toward the array's min or
		 * max. A value label is placed every 60 length units, and the labels drift along the track
		 * over time.
		 */
		private void drawSamples (Game game, FloatArray samples) {
			if (positionSamples.size <= 1) { return; }
			Renderer renderer = game.getRenderer();
			Vector3 lastPointWorld = VectorPool.Vector3Pool.obtain();
			Vector3 currPointWorld = VectorPool.Vector3Pool.obtain();
			Vector3 startProj = VectorPool.Vector3Pool.obtain();
			Vector3 endProj = VectorPool.Vector3Pool.obtain();
			Vector3 lerpPointWorld = VectorPool.Vector3Pool.obtain();
			Vector3 textPointWorld = VectorPool.Vector3Pool.obtain();
			Color startColor = VectorPool.colors.obtain();
			Color endColor = VectorPool.colors.obtain();
			Color baseColor = Color.DARK_GRAY;
			float minValue = -1;
			float maxValue = 1;
			float zeroValue = 0;
			Color bottomColor = Color.DARK_GRAY;
			Color topColor = Color.DARK_GRAY;
			// Range and colors are chosen by which array was passed; an unknown array keeps −1 to
			// 1 in dark gray.
			if (samples == verticalGSamples) {
				minValue = -3;
				maxValue = 5;
				zeroValue = 1;
				bottomColor = Color.CYAN;
				topColor = Color.RED;
			} else if (samples == lateralGSamples) {
				minValue = -2;
				maxValue = 2;
				zeroValue = 0;
				bottomColor = Color.CYAN;
				topColor = Color.RED;
			} else if (samples == speedSamples) {
				topColor = Color.CYAN;
				bottomColor = Color.RED;
				minValue = -50;
				maxValue = 50;
				zeroValue = 0;
			} else if (samples == accelSamples) {
				bottomColor = Color.RED;
				topColor = Color.CYAN;
				minValue = -2;
				maxValue = 2;
				zeroValue = 0;
			}
			// Start the label at any position along the line
			float labelPositionInterval = 60;
			// The label start scrolls at 7.5 units per second within each 60-unit interval and is
			// then pushed past the second sample.
			float labelLength = game.time * 7.5f % labelPositionInterval;
			while (labelLength < positionSamples.get(1)) { labelLength += labelPositionInterval; }

			float lastLatLength = 0;
			for (int sampleIdx = 0; sampleIdx < positionSamples.size; sampleIdx++) {
				lastPointWorld.set(currPointWorld);
				// Stop drawing recent history
				float currLength = positionSamples.get(sampleIdx);
				// Stops just short of the track end.
				if (currLength >= getLength() - .2f) { break; }
				getTrackPosition(currPointWorld, currLength);
				if (sampleIdx != 0) {
					game.getRenderer().project(startProj.set(lastPointWorld));
					game.getRenderer().project(endProj.set(currPointWorld));
					// Segments with either end projected to z −1000 are skipped.
					if (startProj.z != -1000 && endProj.z != -1000) {
						float startValue = samples.get(sampleIdx - 1);
						float endValue = samples.get(sampleIdx);

						startColor.set(baseColor);
						if (startValue < zeroValue) {
							// For example, vertical G of −1 blends (1 − (−1)) / (1 − (−3)) = 0.5
							// toward cyan, and 3 blends (3 − 1) / (5 − 1) = 0.5 toward red.
							startColor.lerp(bottomColor, MathUtils.clamp((zeroValue - startValue) / (zeroValue - minValue), 0, 1));
						} else if (startValue > zeroValue) {
							startColor.lerp(topColor, MathUtils.clamp((startValue - zeroValue) / (maxValue - zeroValue), 0, 1));
						}

						endColor.set(baseColor);
						if (endValue < zeroValue) {
							endColor.lerp(bottomColor, MathUtils.clamp((zeroValue - endValue) / (zeroValue - minValue), 0, 1));
						} else if (endValue > zeroValue) {
							endColor.lerp(topColor, MathUtils.clamp((endValue - zeroValue) / (maxValue - zeroValue), 0, 1));
						}
						renderer.getTextures().drawGradientLine(startProj.x, startProj.y, endProj.x, endProj.y, 8, startColor, endColor);

						if (labelLength <= currLength) {
							// Fraction between the previous and current sample lengths; for
							// example, 58 and 62 with a label at 60 give 0.5.
							float labelProgress = (labelLength - lastLatLength) / (currLength - lastLatLength);
							lerpPointWorld.set(lastPointWorld).lerp(currPointWorld, labelProgress);
							game.getRenderer().project(textPointWorld.set(lerpPointWorld));
							if (textPointWorld.z != -1000) {
								float value = MathUtils.lerp(startValue, endValue, labelProgress);
								String label = null;
								if (samples == accelSamples || samples == lateralGSamples || samples == verticalGSamples) {
									label = GeoUtils.formatG(value, true);
								} else if (samples == speedSamples) {
									label = GeoUtils.formatSpeedOptionalUnit(value, game.getSettings().getInt("use_imperial", 1), true);
								}
								if (label != null) {
									labelX.add(textPointWorld.x);
									labelY.add(textPointWorld.y);
									labelTexts.add(label);

									Color grey = Color.DARK_GRAY;
									renderer.getTextures().drawGradientLine(textPointWorld.x, textPointWorld.y, textPointWorld.x, textPointWorld.y + 20f, 3f, grey, grey);
								}
							}
							// Moves the next label past the current sample, so each step draws at
							// most one label.
							while (labelLength <= currLength) { labelLength += labelPositionInterval; }
						}
					}
				}
				lastLatLength = currLength;
			}
			// Text is drawn after all the lines so it sits on top.
			for (int i = 0; i < labelTexts.size; i++) {
				renderer.getTextures().drawTextCentered(labelTexts.get(i), labelX.get(i), labelY.get(i) + 30, .92f, labelColor);
			}
			labelX.clear();
			labelY.clear();
			labelTexts.clear();
			VectorPool.Vector3Pool.free(lastPointWorld);
			VectorPool.Vector3Pool.free(currPointWorld);
			VectorPool.Vector3Pool.free(startProj);
			VectorPool.Vector3Pool.free(endProj);
			VectorPool.Vector3Pool.free(lerpPointWorld);
			VectorPool.Vector3Pool.free(textPointWorld);
			VectorPool.colors.free(startColor);
			VectorPool.colors.free(endColor);
		}

		/**
		 * Runs only when statsPending is set. It rebuilds the primary trains and steps the
		 * simulation in 0.15 steps for up to 600, following train 0's position, speed and forces.
		 */
		public void computeStats (Game game) {
			// Don't bother if it isn't needed :)
			if (!statsPending) { return; }
			statsPending = false;
			resetStats();
			// Simulate and compute stats.
			Vector3 tempNor = VectorPool.Vector3Pool.obtain();
			Vector3 tempLef = VectorPool.Vector3Pool.obtain();
			Vector3 position = VectorPool.Vector3Pool.obtain();
			Vector3 lastPosition = VectorPool.Vector3Pool.obtain();
			Vector3 change = VectorPool.Vector3Pool.obtain();
			Vector3 velocity = VectorPool.Vector3Pool.obtain();
			Vector3 lastVelocity = VectorPool.Vector3Pool.obtain();
			Vector3 acceleration = VectorPool.Vector3Pool.obtain();
			Vector3 temp3 = VectorPool.Vector3Pool.obtain();
			float t = 0;
			boolean finished = false;
			boolean cleanSinceLastPeak = false;
			float lastSpeed = 0;
			rebuildTrainSet(true);
			float lastMaxLength = trains.get(0).getPosition();
			float initialLength = trains.get(0).getPosition();
			float sampleDistance = 1;
			maxSpeed = 0;
			minSpeed = 0;
			maxLateralG = 0;
			maxVerticalG = gravity / 9.81f;
			minVerticalG = gravity / 9.81f;
			float lastY = 0;
			final float tStep = 0.15f;
			boolean inDrop = false;
			while (t < 600) {
				simulate(game, t, tStep, true);
				float trainPosition = trains.get(0).getStartPosition();
				float maxLength = trains.get(0).getPosition();
				float trainSpeed = trains.get(0).getSpeed();
				maxSpeed = Math.max(maxSpeed, trainSpeed);
				minSpeed = Math.min(minSpeed, trainSpeed);
				averageSpeed += trainSpeed * tStep;
				getTrackPosition(position, trainPosition);
				getDirectionAt(velocity, trainPosition).scl(trainSpeed);
				// calculating g forces require the acceleration between frames (which would be 0 for first frame)
				if (t == 0) {
					change.setZero();
					// We don't know what the acceleration would be for the first frame of the ride, so let's just say 1g total
					acceleration.set(0, gravity, 0);
					lastY = position.y;
					dropStart = lastY;
					dropY = lastY;
				} else {
					// case for every other frame
					change.set(position).sub(lastPosition);
					acceleration.set(velocity).sub(lastVelocity);
					acceleration.scl(1f / tStep);
					// Adding gravity makes a level, steady train read +1 g on the normal.
					acceleration.y += gravity;
					dropStart = Math.min(dropStart, position.y);
					dropY = Math.max(dropY, position.y);
					// Rising sets a new peak and ends a drop. Falling more than 1 below the peak
					// counts one drop. The first rising step while below records peak minus the
					// previous y. For example, from a peak of 30 down to 5 and then up to 6, the
					// drop height is 25 and the peak becomes 6.
					if (position.y > lastY) {
						lastY = position.y;
						inDrop = false;
					} else if (position.y < lastY - 1f) {
						if (!inDrop) {
							numDrops++;
							inDrop = true;
						}
						if (change.y > 0) {
							maxDropHeight = Math.max(maxDropHeight, lastY - lastPosition.y);
							lastY = position.y;
						}
					}
				}
				// Speed change over one 0.15 step, in g.
				float accel = (trainSpeed - lastSpeed) / (9.81f * tStep);
				getLeftAt(tempLef, trainPosition);
				getNormalAt(tempNor, trainPosition);
				float normal = acceleration.dot(tempNor) / 9.81f;
				float lat = acceleration.dot(tempLef) / 9.81f;
				maxLateralG = Math.max(Math.abs(lat), maxLateralG);
				minVerticalG = Math.min(minVerticalG, normal);
				maxVerticalG = Math.max(maxVerticalG, normal);
				// Sample collection
				if (maxLength > lastMaxLength) {
					// Record sample if no samples, or enough distance has passed
					if (positionSamples.isEmpty() || trainPosition > positionSamples.peek() + sampleDistance) {
						positionSamples.add(trainPosition);
						speedSamples.add(trainSpeed);
						accelSamples.add(accel);
						verticalGSamples.add(normal);
						lateralGSamples.add(lat);
					}
					lastMaxLength = maxLength;
				}
				// Set once the position falls 0.1 below its starting value; the ride then ends as
				// soon as the train is moving.
				if (maxLength < initialLength - .1f) {
					cleanSinceLastPeak = true;
				}
				if (cleanSinceLastPeak && trains.get(0).moving) {
					finished = true;
					rideDuration = t;
					// Average speed is the sum of speed × step divided by duration; for example,
					// 10 for 100 time units gives 1000 / 100 = 10.
					averageSpeed /= rideDuration;
					break;
				}
				t += tStep;
				lastPosition.set(position);
				lastVelocity.set(velocity);
				lastSpeed = trainSpeed;
			}
			// If the time limit is reached, the average is divided by the elapsed time instead.
			if (!finished) { averageSpeed /= t; }
			VectorPool.Vector3Pool.free(tempNor);
			VectorPool.Vector3Pool.free(tempLef);
			VectorPool.Vector3Pool.free(position);
			VectorPool.Vector3Pool.free(lastPosition);
			VectorPool.Vector3Pool.free(change);
			VectorPool.Vector3Pool.free(velocity);
			VectorPool.Vector3Pool.free(lastVelocity);
			VectorPool.Vector3Pool.free(acceleration);
			VectorPool.Vector3Pool.free(temp3);
		}

		public void drawAccel (Game game) {
			drawSamples(game, accelSamples);
		}

		public void drawLateral (Game game) {
			drawSamples(game, lateralGSamples);
		}

		public void drawSpeed (Game game) {
			drawSamples(game, speedSamples);
		}

		public void drawVertical (Game game) {
			drawSamples(game, verticalGSamples);
		}

		public void resetStats () {
			positionSamples.clear();
			accelSamples.clear();
			speedSamples.clear();
			verticalGSamples.clear();
			lateralGSamples.clear();
			averageSpeed = 0;
			maxSpeed = minSpeed = 0;
			numDrops = 0;
			rideDuration = 0;
			dropStart = dropY = 0;
			maxDropHeight = 0;
			maxLateralG = maxVerticalG = minVerticalG = 0;
		}

		/**
		 * Does nothing while the dialog is still open. computeStats recomputes only if requested;
		 * the results are formatted in the user's units and shown in a centered dialog.
		 */
		public void showStats (Stage stage, Game game) {
			if (statsWindow != null && statsWindow.hasParent()) { return; }
			computeStats(game);
			List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
			int useImperial = game.getSettings().getInt("use_imperial", 1);
			pairs.add(new Pair<String, String>("Min Speed", GeoUtils.formatSpeedOptionalUnit(minSpeed, useImperial, true)));
			pairs.add(new Pair<String, String>("Max Speed", GeoUtils.formatSpeedOptionalUnit(maxSpeed, useImperial, true)));
			pairs.add(new Pair<String, String>("Average Speed", GeoUtils.formatSpeedOptionalUnit(averageSpeed, useImperial, true)));
			pairs.add(new Pair<String, String>("Num Drops", "" + numDrops));
			pairs.add(new Pair<String, String>("Max Drop Height", GeoUtils.formatDistance(maxDropHeight, useImperial)));
			pairs.add(new Pair<String, String>("Max Lateral G Force", GeoUtils.formatG(maxLateralG, true)));
			pairs.add(new Pair<String, String>("Min Vertical G Force", GeoUtils.formatG(minVerticalG, true)));
			pairs.add(new Pair<String, String>("Max Vertical G Force", GeoUtils.formatG(maxVerticalG, true)));
			pairs.add(new Pair<String, String>("Ride Duration", GeoUtils.formatDuration(rideDuration)));
			pairs.add(new Pair<String, String>("Ride Length", GeoUtils.formatDistance(getLength(), useImperial)));
			stage.addActor(statsWindow = new KeyValueDialog("Coaster Stats", null, pairs));
			statsWindow.setPosition(stage.getWidth() / 2, stage.getHeight() / 2, Align.center);
		}
	}
}
