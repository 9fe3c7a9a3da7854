/*
 * Abstract base for coaster track types, with a static registry of their instances. Each instance
 * constructed through the base constructors stores itself under its internal name, records that
 * name once in names, and registers a store SKU. registerAll constructs the listed piece classes
 * and discards the objects, so each one is kept only through what its construction registers.
 * Subclasses override the public tuning fields (materials, physics scales, car and camera poses,
 * dialog flags, part dimensions) and then call initPartEffects, which reads the dimension fields
 * once to build one mesh generator per part type. Model getters call loadModels lazily, and
 * applyPartEffect runs the prebuilt generators while the abstract add methods build a segment
 * mesh.
 */
package com.evtavio.coastertwo.camera;

import app.Game;
import app.camera.ColoredModel;
import app.camera.ModelBuilderBase;
import app.geometry.GeoUtils;
import app.util.Pair;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.evtavio.coastertwo.editor.Terrain;
import com.evtavio.coastertwo.coaster.pieces.Arrow4dTrack;
import com.evtavio.coastertwo.coaster.pieces.BoxSpinedFlyer;
import com.evtavio.coastertwo.coaster.pieces.BoxSpinedFlyerLeadTrack;
import com.evtavio.coastertwo.coaster.pieces.BoxSpinedFloorlessTrack;
import com.evtavio.coastertwo.coaster.pieces.BoxSpinedHyper;
import com.evtavio.coastertwo.coaster.pieces.BoxSpinedInverted;
import com.evtavio.coastertwo.coaster.pieces.BoxSpinedSitdown;
import com.evtavio.coastertwo.coaster.pieces.BoxSpinedStaggered;
import com.evtavio.coastertwo.coaster.pieces.BoxSpinedWing;
import com.evtavio.coastertwo.coaster.pieces.ClassicHyper2Row;
import com.evtavio.coastertwo.coaster.pieces.ClassicHyperCoaster;
import com.evtavio.coastertwo.coaster.pieces.ClassicLoopingTrack;
import com.evtavio.coastertwo.coaster.pieces.CorkscrewCoaster;
import com.evtavio.coastertwo.coaster.pieces.CorkscrewInvertedTrack;
import com.evtavio.coastertwo.coaster.pieces.DiveMachineEightSeatCoaster;
import com.evtavio.coastertwo.coaster.pieces.DiveMachineSixSeatCoaster;
import com.evtavio.coastertwo.coaster.pieces.DiveMachineTenSeatCoaster;
import com.evtavio.coastertwo.coaster.pieces.DoubleSpined1Row;
import com.evtavio.coastertwo.coaster.pieces.DoubleSpined2Row;
import com.evtavio.coastertwo.coaster.pieces.DoubleSpinedLapbar;
import com.evtavio.coastertwo.coaster.pieces.FlyingDutchman;
import com.evtavio.coastertwo.coaster.pieces.GirderBlitzLapbar;
import com.evtavio.coastertwo.coaster.pieces.GirderBlitzOtsr;
import com.evtavio.coastertwo.coaster.pieces.GirderInfinity4Seat;
import com.evtavio.coastertwo.coaster.pieces.GirderInverted;
import com.evtavio.coastertwo.coaster.pieces.GirderRocket;
import com.evtavio.coastertwo.coaster.pieces.GirderSpinner;
import com.evtavio.coastertwo.coaster.pieces.HybridCoaster;
import com.evtavio.coastertwo.coaster.pieces.PremierLimTrack;
import com.evtavio.coastertwo.coaster.pieces.SingleRailCoaster;
import com.evtavio.coastertwo.coaster.pieces.SingleSpinedFilled;
import com.evtavio.coastertwo.coaster.pieces.SingleSpinedInvertedTrack;
import com.evtavio.coastertwo.coaster.pieces.SingleSpinedThreeRow;
import com.evtavio.coastertwo.coaster.pieces.WoodenRowGci;
import com.evtavio.coastertwo.coaster.pieces.WoodenThreeRowCoaster;
import com.evtavio.coastertwo.coaster.pieces.WoodenTwoRowTrack;
import com.evtavio.coastertwo.track.supports.ExtraShapes;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;
import com.evtavio.coastertwo.rig.TrackSegment;
import com.evtavio.coastertwo.wheels.Wheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TrackPiece {
    
    /**
     * Keyed by internal name, not by the display label; a second registration under the same name
     * replaces the earlier instance.
     */
    private static Map<String, TrackPiece> registry = new HashMap<>();
    /**
     * Internal names in first-registration order, kept free of duplicates by the constructor's
     * contains check.
     */
    public static List<String> names = new ArrayList();

    /**
     * Returns false for every id, whatever the argument.
     */
    public static boolean isLimType(int trackTypeId) {
        return false;
    }
    /**
     * Only ids 1, 2 and 3 count as powered; 0, negatives and anything above 3 give false.
     */
    public static boolean isPoweredType(int trackTypeId) {
        return trackTypeId == 1 || trackTypeId == 2 || trackTypeId == 3;
    }

    /**
     * The catch-all SKU is registered before any piece, and the construction order below is the
     * order in which the pieces register.
     */
    public static void registerAll(Game context) {
        context.getStore().registerSku("all_track_types", false);
        new BoxSpinedSitdown(context);
        new BoxSpinedHyper(context);
        new BoxSpinedStaggered(context);
        new BoxSpinedFloorlessTrack(context);
        new DiveMachineSixSeatCoaster(context);
        new DiveMachineEightSeatCoaster(context);
        new DiveMachineTenSeatCoaster(context);
        new BoxSpinedWing(context);
        new BoxSpinedInverted(context);
        new BoxSpinedFlyer(context);
        new BoxSpinedFlyerLeadTrack(context);
        new ClassicLoopingTrack(context);
        new SingleSpinedFilled(context);
        new SingleSpinedThreeRow(context);
        new SingleSpinedInvertedTrack(context);
        new GirderRocket(context);
        new GirderBlitzOtsr(context);
        new GirderBlitzLapbar(context);
        new GirderInverted(context);
        new DoubleSpined2Row(context);
        new DoubleSpinedLapbar(context);
        new DoubleSpined1Row(context);
        new GirderSpinner(context);
        new GirderInfinity4Seat(context);
        new CorkscrewCoaster(context);
        new ClassicHyperCoaster(context);
        new ClassicHyper2Row(context);
        new Arrow4dTrack(context);
        new FlyingDutchman(context);
        new CorkscrewInvertedTrack(context);
        new PremierLimTrack(context);
        new WoodenRowGci(context);
        new WoodenTwoRowTrack(context);
        new WoodenThreeRowCoaster(context);
        new HybridCoaster(context);
        new SingleRailCoaster(context);
    }
    
    /**
     * A name that was never registered gives null, since this is a plain HashMap lookup.
     */
    public static TrackPiece byName(String name) {
        return registry.get(name);
    }

    /**
     * Filled by loadModels; the getters below call it whenever the field they read is still null.
     */
    public ColoredModel modelA;
    public ColoredModel modelB;
    public ColoredModel modelC;
    public float heightScale = 0.4f;
    /**
     * Maps PartType.index to its mesh generator; empty until initPartEffects runs.
     */
    public final IntMap<PartEffect> partEffects = new IntMap<>();

    /**
     * Holds the display label passed as pieceLabel, so getName returns the label rather than the
     * registry key.
     */
    private String name = "";
    protected final Game context;

    public String trackMaterial = "steeltrack1";
    public String chainMaterial = "steelchain1";
    public String supportMaterial = null;
    public String secondaryMaterial = null;
    public String releaseSound = "releasebrake";
    public float friction = 0.5f;
    public float speedScale = 1.0f;
    public float accelScale = 1.0f;
    public float dampingScale = 0.3f;
    public float brakeScale = 1.0f;
    // Per-part track colours and their numbered colour schemes; plain wooden types turn both off.
    public boolean hasAdvancedColors = true;
    public boolean hasColorSchemes = true;
    public boolean hasCatwalk = false;
    /**
     * A model whose createInstance yields null, returned by getEmptyModel.
     */
    public ColoredModel emptyModel = new ColoredModel(null) {
        @Override
        public ModelInstance createInstance() {
            return null;
        }
    };

    public float[] trackColor = {0.5f, 0.5f, 0.5f};
    public float[] supportColor = {0.5f, 0.5f, 0.5f};

    public float halfWidth;
    public int segmentsPerRow = 4;
    public int rowCount = 1;
    public float railOffset = 0.5f;
    public float[] railPositions = {-0.75f};
    public float[] offsets = {0.0f};
    public boolean flipped = false;
    public float offsetX = 0.0f;
    public float offsetY = 0.0f;
    public float offsetZ = 0.0f;
    public float rotation = 0.0f;
    public float rollOffset = 0.0f;
    public boolean[] sectionFlags = null;
    public boolean hasBrakes = false;
    public boolean hasLaunch = false;
    public boolean hasInversion = false;
    public float lateralShift = 0.0f;
    public float verticalShift = 0.0f;
    public float bodyHeight = 1.9f;
    public float seatHeight = 1.65f;
    public float seatDrop = -0.35f;
    public float seatScale = 1.0f;
    public boolean showLeftRail = false;
    public boolean showRightRail = false;
    public boolean showTunnel = false;
    public boolean showCatwalks = false;
    public boolean showSupports = false;
    public boolean showSideRails = false;
    public boolean showBraces = false;
    public boolean showFins = false;
    public boolean showShadows = false;
    public boolean disableRolls = false;
    public boolean mirrored = false;
    public boolean flatTrack = false;
    public boolean useDefaults = true;
    public boolean showTrack = true;
    public boolean invertedTrack = false;
    public boolean hasFins = false;
    public boolean hasCables = false;
    public boolean animated = true;
    public float railSpacing = 0.4f;
    public float railHeight = 0.3f;
    public float maxSpeedFactor = 2.0f;
    /**
     * Default threshold that resetThreshold restores.
     */
    public float maxSpeed = 20.0f;
    /**
     * Starts as NaN. Because NaN never equals any value, the first setThreshold call always stores
     * its argument and returns true.
     */
    public float threshold = Float.NaN;
    public float tilt = -0.6f;
    /**
     * Option lists for the two ends of a train; the instance initializer seeds each with NONE.
     */
    public final Array<PartEffect.PartType> frontTypes = new Array<>();
    public final Array<PartEffect.PartType> rearTypes = new Array<>();
    /**
     * In this class the dimension fields from here through hDriveSideHeight are read only by
     * initPartEffects; values changed after it has run do not reach the meshes it already built.
     */
    public float chainDepth = 0.06f;
    public float chainWidth = 0.16f;
    public float brakeBaseY = 0.1f;
    public float brakeHalfWidth = 0.07f;
    public float brakeFinSpan = 0.1f;
    public float brakeFinDepth = 0.1f;
    public float brakeFinHeight = 0.96f;
    public float finOffsetX = 0.02f;
    public float finWidth = 0.085f;
    public float finStepY = 0.1f;
    public float finTopScale = 0.9f;
    public float magFinOffset = 0.1f;
    public float magFinSpan = 0.1f;
    public float magFinDepth = 0.2f;
    public float magFinHeight = 0.96f;
    public float magFinThickness = 0.02f;
    public float magFinStep = 0.25f;
    public float magFinTopScale = 0.9f;
    public float narrowFinOffset = 0.1f;
    public float narrowFinOffsetY = 0.05f;
    public float narrowFinSpan = 0.1f;
    public float narrowFinDepth = 0.2f;
    public float narrowFinHeight = 0.96f;
    public float narrowFinX = 0.06f;
    public float narrowFinSpread = 0.02f;
    public float narrowFinStep = 0.25f;
    public float narrowFinTop = 0.9f;
    public float broadFinOffset = 0.1f;
    public float broadFinY = 0.175f;
    public float broadFinSpan = 0.15f;
    public float broadFinDepth = 0.2f;
    public float broadFinHeight = 0.96f;
    public float broadFinX = 0.27f;
    public float broadFinSpread = 0.02f;
    public float broadFinStep = 0.25f;
    public float broadFinTop = 0.9f;
    public float cableY = -0.2f;
    public float liftSpan = 0.4f;
    public float liftDepth = 0.15f;
    public float liftThickness = 0.02f;
    public float liftHeight = 0.8f;
    public float sideFinY = 0.53f;
    public float sideFinSpread = 0.04f;
    public float sideFinStep = 0.07f;
    public float sideFinTop = 0.8f;
    public float sideFinSpan = 0.36f;
    public float sideFinDepth = 0.17f;
    public float sideFinInset = 0.06f;
    public float sideFinCapTop = 0.8f;
    public float sideFinBase = 0.45f;
    public float sideFinRise = 0.06f;
    public float sideFinHeight = 0.2f;
    public float cableLaunchY = -0.08f;
    public float cableLaunchThickness = 0.02f;
    public float cableLaunchX = 0.045f;
    public float cableLaunchSpan = 0.18f;
    public float cableLaunchStep = 0.03f;
    public float tireLength = 3.2f;
    public float tireHeight = 0.08f;
    public float tireInset = 0.03f;
    public float liftY = -0.08f;
    public float liftBraceThickness = 0.02f;
    public float liftX = 0.06f;
    public float liftSpanX = 0.24f;
    public float liftStep = 0.03f;
    public float tireScaleFactor = 0.6f;
    public float tireWidth = 0.11f;
    public float tireDepth = 0.03f;
    public int tireSegments = 6;
    public float driveY = -0.04f;
    public float driveDepth = 0.36f;
    public float driveTop = 0.7f;
    public float driveWidth = 0.24f;
    public float driveSideWidth = 0.14f;
    public float driveSideOffset = 0.08f;
    public float driveSideHeight = 0.2f;
    public float hDriveY = -0.04f;
    public float hDriveDepth = 0.36f;
    public float hDriveX = 0.06f;
    public float hDriveTop = 0.7f;
    public float hDriveSpan = 0.24f;
    public float hDriveSideSpan = 0.1f;
    public float hDriveSideOffset = -0.01f;
    public float hDriveSideHeight = 0.14f;
    public boolean hasDriveTires = false;
    public float visualRatio = 0.82f;
    // Rail depth below the heartline (negative for inverted pieces) and the mesh step length.
    public float baseHeight;
    public float stepLength = 1f;
    public boolean hasExtras = true;
    public float sideScale = 1f;
    public boolean usesIntaminBrakes = false;
    public boolean usesBmBrakes = false;
    public boolean usesPremierBrakes = false;
    public float supportOffset = 0f;
    public boolean bracesToOuterEdge = false;
    // Hub pose and hub angle animation of the cars (Wheel).
    public float hubForwardOffset = 0f;
    public float hubUpOffset = 0f;
    public float raisedAngle = 0f;
    public float loweredAngle = 0f;
    public float angleSpeed = 0f;
    public boolean hasForcedAngle = false;
    public float forcedAngle = 0f;
    public boolean swapChannels = false;
    public boolean frontHasHub = false;
    public boolean rearHasHub = false;
    // Spine half-width, and the clearance radius kept free around the track.
    public float railX;
    public float trackRadius;
    // Height offsets of the fin, drive tire, LIM trough and chain effects.
    public float finOffset;
    public float tireOffset;
    public float troughOffset;
    public float chainOffset;
    // Which options the segment and train dialogs offer for this piece.
    public boolean hasSpineType = false;
    public boolean hasGirderShape = false;
    public boolean hasSpineTaper = false;
    public boolean hasSpineSize = false;
    public boolean hasBrace = false;
    public boolean hasBraceThinness = false;
    public boolean hasSupports = false;
    public boolean catwalkAllowed = false;
    public boolean catwalkAllowedInChain = false;
    public boolean hasThickSpineOption = false;
    public boolean hasSparseSupportsOption = false;
    public boolean hasTrussSupportsOption = false;
    public boolean spineTop = false;
    public float supportSpecular = 0f;
    // Ride cameras: extra forward offset of the front view, eye lift in a seat, and whether the
    // first car carries riders.
    public float frontCameraOffset = 0f;
    public float seatUpOffset = 0f;
    public boolean firstCarSeated = true;

    /**
     * Mesh generator for one part type; concrete generators are ExtraShapes instances or anonymous
     * subclasses.
     */
    public static abstract class PartEffect {
        // All part types in declaration order; a type's index is its position here.
        private static final List<PartType> types = new ArrayList<>();

        public static enum PartType {
            NONE("None", false), CHAIN("Chain", true), MAGNETIC_FIN("Magnetic Fin", true), NARROW_MAGNETIC_FINS(
                    "Narrow Magnetic Fins", true), BROAD_MAGNETIC_FINS("Broad Magnetic Fins", true), FRICTION_BRAKE(
                    "Friction Brake", true), SIDE_FIN_BRAKE("Side Fin Brake", false), LIM_TROUGH("LIM Trough",
                    true), CABLE_LAUNCH("Cable Launch", true), CABLE_LIFT("Cable Lift", true), DRIVE_TIRE_VERTICAL(
                    "Vertical Drive Tires", true), DRIVE_TIRE_HORIZONTAL("Horizontal Drive Tires",
                    true), ;

            /**
             * Field initializers run before the constructor body, so size() is read before this
             * constant is added. Constants are built in declaration order, which gives NONE 0,
             * CHAIN 1 and so on up to DRIVE_TIRE_HORIZONTAL 11.
             */
            public final int index = PartEffect.types.size();
            public final String label;

            private PartType(String label, boolean alignRight) {
                this.label = label;
                PartEffect.types.add(this);
            }

            /**
             * Reverse of index: fromIndex(2) returns MAGNETIC_FIN. An index outside 0 to 11 throws
             * IndexOutOfBoundsException from the list.
             */
            public static PartType fromIndex(int index) {
                return PartEffect.types.get(index);
            }
        }

        public final PartType type;

        public PartEffect(PartType type) {
            this.type = type;
        }

        /**
         * Adds this part's geometry for the given segment; applyPartEffect passes the segment's
         * full length as dis.
         */
        public abstract void apply(TrackPiece trackPiece, TrackMeshBuilder meshBuilder, TrackSegment track,
                float dis);
    }

    {
        frontTypes.add(PartEffect.PartType.NONE);
        rearTypes.add(PartEffect.PartType.NONE);
    }

    /**
     * Registers with the visibility flag false.
     */
    public TrackPiece(Game context, String name, String pieceLabel) {
        this(context, name, pieceLabel, false);
    }

    /**
     * Registration happens here, before any subclass constructor body runs, so at the moment of
     * registration the instance still has base-class field values. Reusing a name replaces the
     * registry entry and calls registerSku again, but adds nothing to names.
     */
    public TrackPiece(Game context, String name, String pieceLabel, boolean disabledVisibility) {
        {
            this.name = pieceLabel;
            this.context = context;
            registry.put(name, this);
            if (!names.contains(name)) {
                names.add(name);
            }
            context.getStore().registerSku(name, disabledVisibility);
        }
    }

    public abstract void addDetails(TrackMeshBuilder meshBuilder, boolean isBackSeat);

    public abstract void addMeshes(TrackMeshBuilder meshBuilder, boolean isBackSeat);

    public abstract void addSides(TrackMeshBuilder meshBuilder, boolean isBackSeat);
    
    public abstract void addSleepers(TrackMeshBuilder meshBuilder, boolean isBackSeat);

    public abstract void buildSupports(com.evtavio.coastertwo.camera.Coaster coaster, Terrain terrain, ModelBuilderBase nodeBuilder);
    
    /**
     * Hook that setThreshold runs only when the stored value actually changes.
     */
    protected void onThresholdChanged() {
    }

    /**
     * Compares with ==, so equal values return false without calling the hook. A NaN argument
     * always counts as a change, because NaN == NaN is false.
     */
    public boolean setThreshold(float newThreshold) {
        if (newThreshold == threshold) {
            return false;
        } else {
            this.threshold = newThreshold;
            this.onThresholdChanged();
            return true;
        }
    }

    /**
     * Worked example: with visualSegmentExtraOffset 3 (far right) and the default friction 0.5,
     * 3 × 0.6 = 1.8, 1.8 / 3 = 0.6, giving a force of 0.3. The result is linear in the offset,
     * equal to visualSegmentExtraOffset × friction × 0.2.
     */
    public float getBrakeForce(TrackSegment track) {
        // Nothing clamps the result: a zero offset gives zero force and a negative offset gives a
        // negative force.
        float twoMeters = track.visualSegmentExtraOffset * 0.6f;
        float block = twoMeters / 3.0f;
        return friction * block;
    }

    public String getName() {
        return name;
    }

    /**
     * Only a stored value of exactly 1 turns shadows on; a missing setting reads as 0 and counts
     * as off.
     */
    protected boolean hasShadows() {
        return this.context.getSettings().getInt("shadows_on_coasters", 0) == 1;
    }

    /**
     * Builds one mesh generator per part type, keyed by the type's index, from the current
     * dimension fields. Subclasses must set chainOffset and any dimension overrides before calling
     * this, since the values are read here and not again.
     */
    protected void initPartEffects() {
        // NONE draws nothing, so applying it to a segment leaves the mesh unchanged.
        partEffects.put(PartEffect.PartType.NONE.index, new PartEffect(PartEffect.PartType.NONE) {
            @Override
            public void apply(TrackPiece track, TrackMeshBuilder node, TrackSegment seg, float frac) {
            }
        });
        {
            // The chain strip hangs below the rail centre: its vertical span runs from -chainOffset
            // down to -chainOffset - chainDepth, and it is chainWidth wide, centred on zero.
            ExtraShapes chain = new ExtraShapes(PartEffect.PartType.CHAIN, chainOffset);
            // With the defaults the strip spans x from 0.08 to -0.08; bound pairs are passed
            // larger value first, as in every shape below.
            chain.addSmoothRectPrism("extras", true, GeoUtils.GREEN, chainWidth / 2f, -chainWidth / 2f, -chainOffset,
                    -chainOffset - chainDepth);
            partEffects.put(PartEffect.PartType.CHAIN.index, chain);
        }
        {
            // Each generator except chain and the side fin brake gets its base offset plus 0.04 as
            // ExtraShapes' second argument; with the defaults this gives 0.14 here. Chain passes
            // chainOffset unchanged and the side fin brake passes NaN.
            float brakeY = brakeBaseY + 0.04f;
            ExtraShapes fb = new ExtraShapes(PartEffect.PartType.FRICTION_BRAKE, brakeY);
            Color brakeColor = GeoUtils.BLACK;
            // Mirrored pairs: with the defaults a pad spans x 0.02 to 0.105 and y 0.0 to -0.1, and
            // below it a fin spans x 0.07 to 0.17 and y -0.1 to -0.2. The third and fourth prisms
            // repeat both at negative x.
            fb.addRectPrism("extras", true, brakeColor, finOffsetX + finWidth, finOffsetX, -brakeBaseY + finStepY, -brakeBaseY,
                    finTopScale, true);
            fb.addRectPrism("extras", true, brakeColor, brakeHalfWidth + brakeFinSpan, brakeHalfWidth, -brakeBaseY,
                    -brakeBaseY - brakeFinDepth, brakeFinHeight, true);
            fb.addRectPrism("extras", true, brakeColor, -finOffsetX, -finOffsetX - finWidth, -brakeBaseY + finStepY,
                    -brakeBaseY, finTopScale, true);
            fb.addRectPrism("extras", true, brakeColor, -brakeHalfWidth, -brakeHalfWidth - brakeFinSpan, -brakeBaseY,
                    -brakeBaseY - brakeFinDepth, brakeFinHeight, true);
            partEffects.put(PartEffect.PartType.FRICTION_BRAKE.index, fb);
        }
        {
            float finY = magFinOffset + 0.04f;
            ExtraShapes mf = new ExtraShapes(PartEffect.PartType.MAGNETIC_FIN, finY);
            Color finColor = GeoUtils.BLUE;
            Color capColor = GeoUtils.BLACK;
            // One fin centred on x = 0, 0.02 thick, spanning y 0.15 down to -0.1 with the
            // defaults. Below it, a cap 0.1 wide runs from y -0.1 down to -0.3.
            mf.addRectPrism("extras", true, finColor, magFinThickness / 2f, -magFinThickness / 2f, -magFinOffset + magFinStep,
                    -magFinOffset, magFinTopScale, true);
            mf.addRectPrism("extras", true, capColor, magFinSpan / 2f, -magFinSpan / 2f, -magFinOffset, -magFinOffset - magFinDepth,
                    magFinHeight, true);
            partEffects.put(PartEffect.PartType.MAGNETIC_FIN.index, mf);
        }
        {
            float finY = narrowFinOffset + 0.04f;
            ExtraShapes nmf = new ExtraShapes(PartEffect.PartType.NARROW_MAGNETIC_FINS, finY);
            Color finColor = GeoUtils.BLUE;
            Color capColor = GeoUtils.BLACK;
            // Fins at x 0.06 to 0.08 and mirrored. Here narrowFinOffsetY serves as the inner x
            // edge of the caps, giving caps at x 0.05 to 0.15 and y -0.1 to -0.3 with the
            // defaults.
            nmf.addRectPrism("extras", true, finColor, narrowFinX + narrowFinSpread, narrowFinX, -narrowFinOffset + narrowFinStep,
                    -narrowFinOffset, narrowFinTop, true);
            nmf.addRectPrism("extras", true, capColor, narrowFinOffsetY + narrowFinSpan, narrowFinOffsetY, -narrowFinOffset,
                    -narrowFinOffset - narrowFinDepth, narrowFinHeight, true);
            nmf.addRectPrism("extras", true, finColor, -narrowFinX, -narrowFinX - narrowFinSpread, -narrowFinOffset + narrowFinStep,
                    -narrowFinOffset, narrowFinTop, true);
            nmf.addRectPrism("extras", true, capColor, -narrowFinOffsetY, -narrowFinOffsetY - narrowFinSpan, -narrowFinOffset,
                    -narrowFinOffset - narrowFinDepth, narrowFinHeight, true);
            partEffects.put(PartEffect.PartType.NARROW_MAGNETIC_FINS.index, nmf);
        }
        {
            float finY = broadFinOffset + 0.04f;
            ExtraShapes bmf = new ExtraShapes(PartEffect.PartType.BROAD_MAGNETIC_FINS, finY);
            Color finColor = GeoUtils.BLUE;
            Color capColor = GeoUtils.BLACK;
            // Same layout as the narrow fins but wider apart: with the defaults the fins sit at x
            // 0.27 to 0.29, and broadFinY acts as the caps' inner x edge, giving caps at x 0.175
            // to 0.325.
            bmf.addRectPrism("extras", true, finColor, broadFinX + broadFinSpread, broadFinX, -broadFinOffset + broadFinStep,
                    -broadFinOffset, broadFinTop, true);
            bmf.addRectPrism("extras", true, capColor, broadFinY + broadFinSpan, broadFinY, -broadFinOffset,
                    -broadFinOffset - broadFinDepth, broadFinHeight, true);
            bmf.addRectPrism("extras", true, finColor, -broadFinX, -broadFinX - broadFinSpread, -broadFinOffset + broadFinStep,
                    -broadFinOffset, broadFinTop, true);
            bmf.addRectPrism("extras", true, capColor, -broadFinY, -broadFinY - broadFinSpan, -broadFinOffset,
                    -broadFinOffset - broadFinDepth, broadFinHeight, true);
            partEffects.put(PartEffect.PartType.BROAD_MAGNETIC_FINS.index, bmf);
        }
        {
            // cableLaunchY is negative by default, so -cableLaunchY is 0.08. The bands then lie
            // between y 0.11 and 0.08, and the generator offset is -0.04.
            float launchY = cableLaunchY + 0.04f;
            ExtraShapes cl = new ExtraShapes(PartEffect.PartType.CABLE_LAUNCH, launchY);
            Color bandColor = GeoUtils.BLUE;
            Color endColor = GeoUtils.BLACK;
            // The two bands go into the "track" part at x 0.045 to 0.225 and mirrored. The black
            // strip goes into "extras" and spans the full width from -0.225 to 0.225, just below
            // the bands, at y 0.08 to 0.06.
            cl.addSmoothRectPrism("track", true, bandColor, cableLaunchX + cableLaunchSpan, cableLaunchX, -cableLaunchY + cableLaunchStep,
                    -cableLaunchY);
            cl.addSmoothRectPrism("track", true, bandColor, -cableLaunchX, -cableLaunchX - cableLaunchSpan,
                    -cableLaunchY + cableLaunchStep, -cableLaunchY);
            cl.addSmoothRectPrism("extras", true, endColor, cableLaunchX + cableLaunchSpan, -cableLaunchX - cableLaunchSpan, -cableLaunchY,
                    -cableLaunchY - cableLaunchThickness);
            partEffects.put(PartEffect.PartType.CABLE_LAUNCH.index, cl);
        }
        {
            // This local shadows the field of the same name, so the geometry below must read
            // this.liftY. The local (-0.04 with the defaults) is used only as the generator
            // offset.
            float liftY = this.liftY + 0.04f;
            ExtraShapes cl = new ExtraShapes(PartEffect.PartType.CABLE_LIFT, liftY);
            Color bandColor = GeoUtils.BLUE;
            Color endColor = GeoUtils.BLACK;
            // Same layout as the cable launch with the lift dimensions: bands at x 0.06 to 0.3 and
            // mirrored, and a black strip across -0.3 to 0.3.
            cl.addSmoothRectPrism("track", true, bandColor, liftX + liftSpanX, liftX, -this.liftY + liftStep, -this.liftY);
            cl.addSmoothRectPrism("track", true, bandColor, -liftX, -liftX - liftSpanX, -this.liftY + liftStep, -this.liftY);
            cl.addSmoothRectPrism("extras", true, endColor, liftX + liftSpanX, -liftX - liftSpanX, -this.liftY,
                    -this.liftY - liftBraceThickness);
            partEffects.put(PartEffect.PartType.CABLE_LIFT.index, cl);
        }
        {
            ExtraShapes sf = new ExtraShapes(PartEffect.PartType.SIDE_FIN_BRAKE, Float.NaN);
            Color dark = GeoUtils.BLACK;
            Color blue = GeoUtils.BLUE;
            // Every x bound here starts from friction, the same field that scales getBrakeForce,
            // so changing friction also moves these shapes sideways. With friction 0.5 and cableY
            // -0.2, this outer cap spans x 0.86 to 1.03 and y 0.26 to 0.2.
            sf.addRectPrism("extras", false, dark, friction + sideFinSpan + sideFinDepth, friction + sideFinSpan,
                    -cableY + sideFinInset, -cableY, sideFinCapTop, true);
            sf.addRectPrism("track", false, blue, friction + liftSpan + liftDepth, friction + liftSpan, -cableY,
                    -cableY - liftThickness, liftHeight, true);
            sf.addRectPrism("track", false, blue, friction + sideFinY + sideFinSpread, friction + sideFinY,
                    -cableY + sideFinStep, -cableY, sideFinTop, true);
            // This upright runs from the cable height down to the cross beam: with the defaults, x
            // 0.9 to 0.96 and y 0.2 to -0.51.
            sf.addRectPrism("track", false, blue, friction + liftSpan + sideFinRise, friction + liftSpan,
                    -cableY, -sideFinBase - sideFinRise, sideFinHeight, true);
            // The next four prisms mirror the four above at negative x.
            sf.addRectPrism("extras", false, dark, -friction - sideFinSpan, -friction - sideFinSpan - sideFinDepth,
                    -cableY + sideFinInset, -cableY, sideFinCapTop, true);
            sf.addRectPrism("track", false, blue, -friction - liftSpan, -friction - liftSpan - liftDepth,
                    -cableY, -cableY - liftThickness, liftHeight, true);
            sf.addRectPrism("track", false, blue, -friction - sideFinY, -friction - sideFinY - sideFinSpread,
                    -cableY + sideFinStep, -cableY, sideFinTop, true);
            sf.addRectPrism("track", false, blue, -friction - liftSpan, -friction - liftSpan - sideFinRise,
                    -cableY, -sideFinBase - sideFinRise, sideFinHeight, true);
            // Cross beam joining both sides: x 0.9 to -0.9 and y -0.45 to -0.51 with the defaults.
            sf.addRectPrism("track", false, blue, friction + liftSpan, -friction - liftSpan,
                    -sideFinBase, -sideFinBase - sideFinRise,
                    sideFinHeight, true);
            partEffects.put(PartEffect.PartType.SIDE_FIN_BRAKE.index, sf);
        }
        {
            // With the defaults the offset is 0 and the block spans x ±0.12 and y 0.04 to -0.32.
            // The red cylinder in "extras2" spans x ±0.07, with both y arguments at -0.04.
            ExtraShapes dt = new ExtraShapes(PartEffect.PartType.DRIVE_TIRE_VERTICAL, driveY + 0.04f);
            dt.addRectPrism("extras", true, GeoUtils.BLACK, driveWidth / 2f, -driveWidth / 2f, -driveY, -driveY - driveDepth,
                    driveTop, false);
            dt.addCylinder("extras2", true, GeoUtils.RED, driveSideWidth / 2f, -driveSideWidth / 2f, -driveY - driveSideOffset,
                    -driveY - driveSideOffset, 0f, 0f, 0.5f, 0.5f, driveSideHeight, false);
            partEffects.put(PartEffect.PartType.DRIVE_TIRE_VERTICAL.index, dt);
        }
        {
            ExtraShapes dt = new ExtraShapes(PartEffect.PartType.DRIVE_TIRE_HORIZONTAL, hDriveY + 0.04f);
            // A block on each side at x 0.06 to 0.3 and mirrored, y 0.04 to -0.32. Each cylinder
            // is centred on its block at x ±0.18, and its y arguments run from 0.15 to 0.05 with
            // the defaults.
            dt.addRectPrism("extras", true, GeoUtils.BLACK, hDriveX + hDriveSpan, hDriveX, -hDriveY, -hDriveY - hDriveDepth, hDriveTop,
                    false);
            dt.addCylinder("extras2", true, GeoUtils.RED, hDriveX + hDriveSpan * 0.5f, hDriveX + hDriveSpan * 0.5f, -hDriveY - hDriveSideOffset + hDriveSideSpan, -hDriveY - hDriveSideOffset, 0f, 0f, 0.5f, 0.5f, hDriveSideHeight, false);

            dt.addRectPrism("extras", true, GeoUtils.BLACK, -hDriveX, -hDriveX - hDriveSpan, -hDriveY, -hDriveY - hDriveDepth, hDriveTop,
                    false);
            dt.addCylinder("extras2", true, GeoUtils.RED, -hDriveX - hDriveSpan * 0.5f, -hDriveX - hDriveSpan * 0.5f, -hDriveY - hDriveSideOffset + hDriveSideSpan, -hDriveY - hDriveSideOffset, 0f, 0f, 0.5f, 0.5f, hDriveSideHeight, false);
            partEffects.put(PartEffect.PartType.DRIVE_TIRE_HORIZONTAL.index, dt);
        }
    }

    /**
     * Must assign modelA, modelB and modelC. If it leaves a field null, every call to that field's
     * getter runs it again.
     */
    public abstract void loadModels();

    /**
     * No-op hook; subclasses override it to react when a segment is assigned.
     */
    public void onSegmentSet(Game context, TrackSegment track) {
        return;
    }

    /**
     * No-op hook for per-wheel adjustments.
     */
    public void onWheel(Wheel wheel) {
        return;
    }

    /**
     * Restores maxSpeed through setThreshold, so the hook runs and true is returned only if the
     * value differs, which includes the initial NaN state.
     */
    public boolean resetThreshold() {
        return setThreshold(maxSpeed);
    }

    /**
     * Defaults below describe a piece with no seats, catwalks, brakes or launch seats; subclasses
     * override them.
     */
    public int getSeatCount() {
        return 0;
    }

    public PartEffect.PartType getPrimaryType() {
        return PartEffect.PartType.FRICTION_BRAKE;
    }

    /**
     * Seats 1 and 2 give 4 and seat 4 gives 2. Seat 3 falls through to default, so it and any
     * other value, including 0 or negatives, give 6.
     */
    public int getPartSpacing(int seatIndex) {
        switch (seatIndex) {
            case 1:
            case 2:
                return 4;
            case 3:
            default:
                return 6;
            case 4:
                return 2;
        }
    }

    public int getEndOffset() {
        return 0;
    }

    /**
     * Same case layout as getPartSpacing, but seat 3 and unlisted values give 3.
     */
    public int getRowSpacing(int seatIndex) {
        switch (seatIndex) {
            case 1:
            case 2:
                return 4;
            case 3:
            default:
                return 3;
            case 4:
                return 2;
        }
    }

    public int getLaunchSeats(int seatIndex) {
        return 0;
    }

    public int getCatwalkCount() {
        return 0;
    }

    public PartEffect.PartType getFinType() {
        return PartEffect.PartType.NARROW_MAGNETIC_FINS;
    }

    public int getBrakeCount() {
        return 0;
    }

    /**
     * One row for seat values 1 to 4 and none for anything else.
     */
    public int getTrainRows(int seatIndex) {
        switch (seatIndex) {
            case 1:
            case 2:
            case 3:
            case 4:
                return 1;
            default:
                return 0;
        }
    }

    public int getBraceCount(int seatIndex) {
        return 0;
    }

    public int getTrackLayers(int seatIndex) {
        return 1;
    }

    /**
     * The back-seat pass never adds part geometry. initPartEffects must have filled this type's
     * entry first: a missing index makes IntMap.get return null, and the apply call then throws.
     */
    protected void applyPartEffect(PartEffect.PartType type, boolean isBackSeat, TrackMeshBuilder meshBuilder) {
        if (isBackSeat) {
            return;
        } else {
            PartEffect f = partEffects.get(type.index);
            f.apply(this, meshBuilder, meshBuilder.getTrack(), meshBuilder.getTrack().getLength());
        }
    }

    public abstract List<Pair<String, Pair<String, Color>>> getPartColors(Coaster coaster);

    /**
     * The same Color object is handed to loadColor and placed in the entry, so whatever loadColor
     * does to it shows in the result. With a null coaster the default is returned as given. The
     * entry pairs key with a nested label-and-colour pair.
     */
    protected Pair<String, Pair<String, Color>> createLabelEntry(Coaster coaster, String key, String label,
            Color defaultColor) {
        if (coaster != null) {
            coaster.loadColor(defaultColor, label);
        }
        return new Pair(key, new Pair(label, defaultColor));
    }

    /**
     * Loading is triggered by modelB being null, but the fixed emptyModel is returned whatever
     * loadModels sets.
     */
    public ColoredModel getEmptyModel() {
        if (modelB == null) {
            this.loadModels();
        }
        return emptyModel;
    }

    public ColoredModel getModelA() {
        if (modelA == null) {
            this.loadModels();
        }
        return modelA;
    }

    public ColoredModel getModelB() {
        if (modelB == null) {
            this.loadModels();
        }
        return modelB;
    }

    /**
     * Returns NaN by default for every coaster and wheel; since any comparison with NaN is false,
     * callers need an isNaN check.
     */
    public float getLeadHeight(com.evtavio.coastertwo.camera.Coaster coaster, Wheel wheel) {
        return Float.NaN;
    }

    /**
     * Same NaN default as getLeadHeight.
     */
    public float getMidHeight(com.evtavio.coastertwo.camera.Coaster coaster, Wheel wheel) {
        return Float.NaN;
    }

    public ColoredModel getModelC() {
        if (modelC == null) {
            this.loadModels();
        }
        return modelC;
    }
}
