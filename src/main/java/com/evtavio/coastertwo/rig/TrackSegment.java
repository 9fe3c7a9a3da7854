/*
 * Models one piece of a coaster track as a chain of banked Bezier curves, a primary curve followed
 * by optional sub-curves, together with the ride and visual settings for that piece. Its start
 * frame (point, tangent, up) is copied from the previous segment's end, and a distance along the
 * segment is mapped onto the curves to sample position, tangent, normal and left axis. updateState
 * regenerates the curves and pushes the new end frame into the next segment. render starts two
 * asynchronous mesh builds when the model is stale and otherwise draws it with frustum and
 * distance culling; prepareLaunch sets up the cable clamps that updateBrakes moves each frame. The
 * inner SegmentControl, one per travel direction, turns the segment type and hold timers into
 * target speed, acceleration and brake force for the train in it, while parse and toString convert
 * the settings to and from the save format.
 */
package com.evtavio.coastertwo.rig;

import app.Game;
import app.camera.ModelBuilderBase;
import app.camera.Renderer;
import app.camera.ShapeDrawer;
import render.attribute.ColorMaskAttribute;
import app.geometry.GeoUtils;
import app.pool.VectorPool;
import com.evtavio.coastertwo.camera.BankedBezier;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.SaveFormat;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.camera.TrackPiece.PartEffect;
import com.evtavio.coastertwo.wheels.WheelSet;
import com.evtavio.coastertwo.scenery.World;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public class TrackSegment {
  public static final String SHAPE_NAMES[] = new String[] {"Straight", "Freeform", "Classic", "Smoothed", "Turn", "Vertical Loop", "Corkscrew", "Cobra Roll", "Immelmann", "Dive Loop"};
  /**
   * Indexed by endBankingStrategy, which toString saves and parse reads back as a plain int.
   */
  public static final String END_BANKING_STRATEGY_NAMES[] = new String[] {"Standard", "Blk Section", "Swing +", "Swing -"};
  /**
   * INVERSION_SHAPES holds shape indexes 5, 6 and 7, whose SHAPE_NAMES entries match
   * INVERSION_NAMES one for one, so both arrays must keep the same order.
   */
  public static final String INVERSION_NAMES[] = new String[] {"Vertical Loop", "Corkscrew", "Cobra Roll"};
  public static final int INVERSION_SHAPES[] = new int[] {5, 6, 7};
  /**
   * Read only by the station branch (type 4) of SegmentControl.update, which copies the
   * acceleration into launchAccel on every update.
   */
  private static float DEFAULT_TARGET_SPEED = 3f;
  private static float DEFAULT_ACCELERATION = 0.5f;
  private static float DEFAULT_BRAKE_FORCE = 2.0f;
  private static float DEFAULT_DECELERATION = 0.5f;
  // Cable clamp state for launch and lift segments
  private float minPosition;
  /**
   * All positions here are distances along the whole coaster. minPosition and maxPosition bound
   * the clamp's run, currentPosition and currentSpeed hold the clamp's own motion, and
   * slowdownPosition is where the clamp starts to brake.
   */
  private float maxPosition;
  private float currentPosition;
  private float currentSpeed;
  private float slowdownPosition;
  /**
   * Owning coaster, set through setTrack. getNextSegment and getPreviousSegment return null while
   * it is unset, but most other methods read it without a check.
   */
  private Coaster track;
  /**
   * When this is true and editState is in EDIT mode, render draws nothing and renderDebug draws
   * the curves instead.
   */
  private boolean editing;
  private Model trackModel;
  private Model supportModel;
  /**
   * trackInstance wraps the model from forwardSolver and supportInstance wraps the model from
   * reverseSolver. Each is replaced whenever a build finishes.
   */
  private ModelInstance trackInstance;
  private ModelInstance supportInstance;
  private World editState;
  /**
   * Reused by getEntryPoint, setStartFrame and the connect methods. setStartFrame overwrites
   * scratchStart and scratchEnd, so their contents never survive a call to it.
   */
  private final Vector3 scratchStart = new Vector3(), scratchEnd = new Vector3(), scratchNormal = new Vector3();
  /**
   * Built with false and with true; render stores the first one's model as trackModel and the
   * second one's model as supportModel.
   */
  private TrackMeshBuilder forwardSolver = new TrackMeshBuilder(this, false), reverseSolver = new TrackMeshBuilder(this, true);
  /**
   * Once setTrackModel has run, boundsMin holds the center of the curves' box and boundsMax its
   * padded full size, which is the form boundsInFrustum expects.
   */
  private Vector3 boundsMin = new Vector3();
  private Vector3 boundsMax = new Vector3();
  /**
   * True means the current model is in use. Anything that sets it false makes the next render
   * start a rebuild instead of drawing.
   */
  private boolean boundsDirty = false;
  /**
   * Renderer time before which no new build may start; it is set two seconds after each build
   * finishes.
   */
  private float nextRefreshTime = 0;
  /**
   * Distance along the whole coaster at which this segment begins. It is compared directly with
   * train positions in updateBrakes and SegmentControl.
   */
  private float offset = 0;
  private BankedBezier primaryBezier;
  /**
   * Curves that follow the primary curve, in order. The distance mapping treats primary and
   * sub-curves as one concatenated path.
   */
  private List<BankedBezier> subBeziers = new ArrayList<>();
  /**
   * Start frame, written by setStartFrame and parse and saved by toString; setStartFrame compares
   * against these values to detect changes.
   */
  private final Vector3 startPoint = new Vector3(0, 5, 0);

  private final Vector3 startDerivative = new Vector3(1, 0, 0);

  private final Vector3 startNormal = new Vector3(0, 1, 0);

  /**
   * Index into SHAPE_NAMES; the default of 2 is the "Classic" entry.
   */
  public int shape = 2;

  public float straightLength = 22f;

  public float freeformStartAngle = 0f;

  public float freeformEndAngle = 0f;

  public float maxSlope = 10;

  public float freeformStartAngleWeight = 1f;

  public float freeformEndAngleWeight = 1f;

  public float freeformManualHorizontalAngle = 0f;

  public float freeformManualVerticalAngle = 0f;

  public boolean freeformUseAdvanced = false;

  public boolean freeformKeepHorizontallyStraight = false;

  public boolean freeformKeepVerticallyStraight = false;

  public float classicYaw = 0f;

  public float classicPitch = 0f;

  public float classicLength = 1f / 0.3f;

  public float classicStartSpeed = 0f;

  public float classicEndSpeed = 0f;

  public float classicMaxSpeed = 1f / 0.3f;

  public boolean keepPrimaryBezier = false;

  public float verticalLoopLength = 5;

  public float verticalLoopHorizontalShift = 1;

  public float corkscrewLength = 3f;

  public float corkscrewHorizontalShift = 2f;

  public float corkscrewLongitudinalShift = 1f;

  public float corkscrewHeight = 1f;

  public float cobraRollLength = 5;

  public float cobraRollHorizontalShift = 2;

  public float cobraRollTopWideness = 0.5f;

  public float endBanking = 0.0f;

  public boolean continuousRoll = false;

  public boolean disableRolls = false;

  public int endBankingStrategy = 0;

  public float endRotationAngle = 0;

  public boolean rotationRelative = true;

  public boolean rotationFree = true;

  public boolean rotationReduceSpinning = false;

  /**
   * Selects per-segment behaviour in SegmentControl.update and hasBlockSection: 1 uses the chain
   * fields, 2 the launch fields, 3 the brake fields and 4 the coaster's station wait. renderDebug
   * also picks its colour from this value.
   */
  public int type = 0;

  public int colorScheme = 1;

  public float chainSpeed = 3;

  public float launchAccel = 2;

  public float launchSpeed = 10;

  /**
   * A value of -1 means no hold. SegmentControl compares against -1 exactly, while prepareLaunch
   * and updateBrakes treat any negative value as no hold.
   */
  public float launchHoldTime = -1;

  /**
   * 1 holds the train on entry and counts as a block section. 2 and 3 reverse the acceleration
   * when the train moves backwards: 2 when speed < 0, 3 when speed <= 0. Value 3 also moves the
   * hold point near the segment end.
   */
  public int launchType = 0;

  public float brakeDecel = 1;

  public float brakeSpeed = 5;

  public float brakeHoldTime = -1;

  public boolean blockSection = false;

  public boolean blockSectionChain = false;

  public boolean visualUseDefaults = true;

  public boolean visualLeftCatwalk = false;

  public boolean visualRightCatwalk = false;

	public boolean visualTunnel = false;

  public int visualDoubleSpineSpines = 2;

  public int visualGirderTubes = 3;

  public int visualIntaminBrakeType = 0;

  public int visualPremierBrakeType = 0;

  public int visualBmBrakeType = 0;

  public int visualGenericBrakeType = 0;

  public int visualGenericLaunchType = 0;

  public int visualSpineThickness012 = 0;

  public int visualSpineThickness0123 = 1;

  public int visualSkyrocketBraceType = 0;

  public int visualIntaminBraceType = 0;

  public int visualSupportOptionsMetal = 0;

  public int visualSupportOptionsWood = 0;

  /**
   * -1 is the in-memory default. parse uses -1234 to mark a missing key and then derives a value.
   */
  public int visualSegmentBrakeExtra = -1;

  public int visualSegmentLaunchExtra = -1;

  public int visualSegmentExtraOffset = 0;

  /**
   * Picks one of the repeating index patterns in hasSpineAt; 0 and values above 6 give no spines.
   */
  public int visualSegmentExtraSpacing = 0;

  /**
   * One control per travel direction, chosen by getControlState.
   */
  public final SegmentControl forwardState = new SegmentControl();
  public final SegmentControl reverseState = new SegmentControl();
  /**
   * trackInstances holds the cable clamp models created by prepareLaunch; updateBrakes places them
   * each frame and render draws them. extraInstances is cleared by prepareLaunch and drawn by
   * render.
   */
  private final List<ModelInstance> trackInstances = new ArrayList<>();
  private final List<ModelInstance> extraInstances = new ArrayList<>();
  /**
   * Becomes 1 only when prepareLaunch created clamps for this segment; updateBrakes does nothing
   * otherwise.
   */
  private int launchPhase = -1;
  /**
   * Seconds the clamp waits at rest past the slowdown point before it starts to return. It is
   * reset to 2 whenever the clamp is still moving forward or following a train.
   */
  private float holdTimer = 2;
  /**
   * NaN means the clamp is not locked to a train. Otherwise it holds the clamp position minus the
   * train position, captured when their speeds first matched.
   */
  private float lockedOffset = Float.NaN;

  public TrackSegment() {
    primaryBezier = new BankedBezier(4); // 0-3, Corresponding to Bezier
    primaryBezier.setTrack(this);
  }

  /**
   * Subtracts the stopping distance v²/(2·a), with a = deceleration·9.81, from a point
   * trackColor[0] + 1 before the segment end. For example, finalSpeed 3 and deceleration 0.5 give
   * 0.5·9/4.905 ≈ 0.92, so the point lies about 0.92 further back.
   */
  private float getBrakeHeight(float finalSpeed, float deceleration) {
    return getOffset() + getLength() - TrackPiece.byName(getTrack().type).trackColor[0] - 1f - 0.5f * finalSpeed * finalSpeed / (deceleration * 9.81f);
  }

  /**
   * render calls this while any curve is still computing, so each curve's endRebuild runs before
   * the model is rebuilt.
   */
  private void updateBezierCurves() {
    primaryBezier.endRebuild();
    for (BankedBezier bezier : subBeziers) {
      bezier.endRebuild();
    }
  }

  /**
   * Disposes the previous model before replacing it. Materials are reapplied because the new
   * model's parts carry their own materials.
   */
  private void setSupportModel(Model model) {
    if (this.supportModel != null) {
      this.supportModel.dispose();
    }
    this.supportModel = model;
    this.supportInstance = new ModelInstance(supportModel);
    updateMaterials();
  }

  /**
   * Besides swapping the model, this marks it current and recomputes the culling box from the min
   * and max of every curve.
   */
  private void setTrackModel(Model model) {
    if (trackModel != null) {
      trackModel.dispose();
    }
    trackModel = model;
    trackInstance = new ModelInstance(trackModel);

    boundsDirty = true;
    boundsMin.set(primaryBezier.getMinX(), primaryBezier.getMinY(), primaryBezier.getMinZ());
    boundsMax.set(primaryBezier.getMaxX(), primaryBezier.getMaxY(), primaryBezier.getMaxZ());
    for (BankedBezier bezier : subBeziers) {
      boundsMin.set(Math.min(boundsMin.x, bezier.getMinX()), Math.min(boundsMin.y, bezier.getMinY()), Math.min(boundsMin.z, bezier.getMinZ()));
      boundsMax.set(Math.max(boundsMax.x, bezier.getMaxX()), Math.max(boundsMax.y, bezier.getMaxY()), Math.max(boundsMax.z, bezier.getMaxZ()));
    }
    // Example: min (0,0,0) and max (10,4,2) give size (10,4,2), then boundsMin becomes the center
    // (5,2,1). Adding 5 per axis pads the size to (15,9,7).
    boundsMax.sub(boundsMin);
    GeoUtils.addScaledVector(boundsMin, boundsMax, 0.5f);
    boundsMax.add(5, 5, 5);
    updateMaterials();
  }

  /**
   * Keys read with a plain getter are required, while getXOr keys fall back to defaults. Many
   * visual defaults come from the TrackPiece named by trackID rather than from the segment's own
   * coaster, which is not set yet.
   */
  public static TrackSegment parse(String json, String trackID) {
    SaveFormat.Reader r = new SaveFormat.Reader(json);
    TrackSegment result = new TrackSegment();

    result.shape = r.getInt("shape");
    result.type = r.getInt("type");
    result.colorScheme = r.getIntOr("color_scheme", 1);
    // Replaces the bezier built by the constructor, so it must be linked to this segment again
    // with setTrack.
    result.primaryBezier = BankedBezier.fromJson(r.getString("primaryBezier"));
    result.primaryBezier.setTrack(result);
    // The start roll takes the same end_banking value that is stored in endBanking below.
    result.primaryBezier.setStartRoll(r.getFloat("end_banking"));
    result.startPoint.set(r.getVector3("startPoint"));
    result.startDerivative.set(r.getVector3("startDerivative"));
    result.startNormal.set(r.getVector3("startNormal"));
    result.straightLength = r.getFloat("straight_length");
    result.classicYaw = r.getFloat("classic_yaw");
    result.classicPitch = r.getFloat("classic_pitch");
    result.classicLength = r.getFloat("classic_len");
    result.freeformStartAngleWeight = r.getFloat("freeform_start_angle_weight");
    result.freeformEndAngleWeight = r.getFloat("freeform_end_angle_weight");
    result.freeformManualHorizontalAngle = r.getFloat("freeform_manual_horizontal_angle");
    result.freeformManualVerticalAngle = r.getFloat("freeform_manual_vertical_angle");
    result.freeformUseAdvanced = r.getBoolean("freeform_use_advanced");
    result.freeformKeepHorizontallyStraight = r.getBoolean("freeform_keep_horizontally_straight");
    result.freeformKeepVerticallyStraight = r.getBoolean("freeform_keep_vertically_straight");
    result.keepPrimaryBezier = r.getBoolean("keep_primary_bezier");
    result.verticalLoopLength = r.getFloat("vertical_loop_length");
    result.verticalLoopHorizontalShift = r.getFloat("vertical_loop_horizontal_shift");
    result.cobraRollLength = r.getFloat("cobra_roll_length");
    result.cobraRollHorizontalShift = r.getFloat("cobra_roll_horizontal_shift");
    result.cobraRollTopWideness = r.getFloat("cobra_roll_top_wideness");
    result.corkscrewHeight = r.getFloat("corkscrew_height");
    result.corkscrewLongitudinalShift = r.getFloat("corkscrew_longitudinal_shift");
    result.corkscrewHorizontalShift = r.getFloat("corkscrew_horizontal_shift");
    result.corkscrewLength = r.getFloat("corkscrew_length");
    result.endBanking = r.getFloat("end_banking");
    result.continuousRoll = r.getBoolean("continuous_roll");
    result.disableRolls = r.getBoolean("disable_rolls");
    result.endBankingStrategy = r.getInt("end_banking_strategy");
    result.blockSection = r.getBoolean("block_section");
    result.blockSectionChain = r.getBoolean("block_section_chain");
    result.rotationFree = r.getBooleanOr("rotation_free", true);
    result.rotationRelative = r.getBooleanOr("rotation_relative", true);
    result.rotationReduceSpinning = r.getBooleanOr("rotation_reduce_spinning", false);
    result.endRotationAngle = r.getFloatOr("end_rotation_angle", 0);
    result.brakeSpeed = r.getFloat("brake_speed");
    result.brakeHoldTime = r.getFloat("brake_hold_time");
    result.brakeDecel = r.getFloat("brake_decel");
    result.launchSpeed = r.getFloat("launch_speed");
    result.launchAccel = r.getFloat("launch_accel");
    result.launchHoldTime = r.getFloat("launch_hold_time");
    result.launchType = r.getInt("launch_type");
    result.chainSpeed = r.getFloat("chain_speed");
    result.visualUseDefaults = r.getBooleanOr("visual_use_defaults", true);
    // Defaults for absent visual keys come from the track piece. Several of them depend on
    // result.type, which is why type is read before them.
    result.visualDoubleSpineSpines = r.getIntOr("visual_double_spine_spines", TrackPiece.byName(trackID).getPartSpacing(result.type));
    result.visualGirderTubes = r.getIntOr("visual_girder_tubes", TrackPiece.byName(trackID).getRowSpacing(result.type));
    result.visualTunnel = r.getBooleanOr("visual_tunnel", false);
    result.visualLeftCatwalk = r.getBooleanOr("visual_left_catwalk", TrackPiece.isPoweredType(result.type));
    result.visualRightCatwalk = r.getBooleanOr("visual_right_catwalk", TrackPiece.isLimType(result.type));
    result.visualIntaminBrakeType = r.getIntOr("visual_intamin_brake_type", TrackPiece.byName(trackID).getSeatCount());
    result.visualGenericBrakeType = r.getIntOr("visual_generic_brake_type", TrackPiece.byName(trackID).getEndOffset());
    // Defaults to -1 when the generic brake type is -1; otherwise it takes the piece's catwalk
    // count.
    result.visualBmBrakeType = r.getIntOr("visual_bm_brake_type", result.visualGenericBrakeType == -1 ? -1 : TrackPiece.byName(trackID).getCatwalkCount());
    result.visualPremierBrakeType = r.getIntOr("visual_premier_brake_type", TrackPiece.byName(trackID).getBrakeCount());
    result.visualGenericLaunchType = r.getIntOr("visual_generic_launch_type", TrackPiece.byName(trackID).getEndOffset());
    result.visualSpineThickness012 = r.getIntOr("visual_spine_thickness_012", TrackPiece.byName(trackID).getTrainRows(result.type));
    result.visualSpineThickness0123 = r.getIntOr("visual_spine_thickness_0123", TrackPiece.byName(trackID).getTrackLayers(result.type));
    result.visualSkyrocketBraceType = r.getIntOr("visual_skyrocket_brace_type", TrackPiece.byName(trackID).getLaunchSeats(result.type));
    result.visualIntaminBraceType = r.getIntOr("visual_intamin_brace_type", TrackPiece.byName(trackID).getBraceCount(result.type));
    result.visualSupportOptionsMetal = r.getIntOr("visual_support_options_metal", 0);
    result.visualSupportOptionsWood = r.getIntOr("visual_support_options_wood", 0);
    result.visualSegmentExtraOffset = r.getIntOr("visual_segment_extra_offset", 0);
    result.visualSegmentExtraSpacing = r.getIntOr("visual_segment_extra_spacing", 0);
    // -1234 marks an absent key; both brake and launch extras are resolved below when they still
    // hold it.
    result.visualSegmentBrakeExtra = r.getIntOr("visual_segment_brake_extra", -1234);

    result.visualSegmentLaunchExtra = r.getIntOr("visual_segment_launch_extra", -1234);
    // With visualUseDefaults the piece's primary type is used. Otherwise the brake family is
    // checked in the order intamin, bm, premier, generic. Example: a piece with usesBmBrakes and
    // visualBmBrakeType 1 yields BROAD_MAGNETIC_FINS.index.
    if (result.visualSegmentBrakeExtra == -1234) {
      TrackPiece trackPiece = TrackPiece.byName(trackID);
      PartEffect.PartType brakeType = null;
      if (result.visualUseDefaults) {
        brakeType = trackPiece.getPrimaryType();
      } else if (trackPiece.usesIntaminBrakes) {
        switch (result.visualIntaminBrakeType) {
          case -1: brakeType = PartEffect.PartType.NONE; break;
          case 0: brakeType = PartEffect.PartType.FRICTION_BRAKE; break;
          case 1: brakeType = PartEffect.PartType.MAGNETIC_FIN; break;
          case 2: brakeType = PartEffect.PartType.SIDE_FIN_BRAKE; break;
          case 3: brakeType = PartEffect.PartType.CHAIN; break;
          default: break;
        }
      } else if (trackPiece.usesBmBrakes) {
        switch (result.visualBmBrakeType) {
          case -1: brakeType = PartEffect.PartType.NONE; break;
          case 0: brakeType = PartEffect.PartType.FRICTION_BRAKE; break;
          case 1: brakeType = PartEffect.PartType.BROAD_MAGNETIC_FINS; break;
          case 2: brakeType = PartEffect.PartType.CHAIN; break;
          default: break;
        }
      } else if (trackPiece.usesPremierBrakes) {
        switch (result.visualPremierBrakeType) {
          case -1: brakeType = PartEffect.PartType.NONE; break;
          case 0: brakeType = PartEffect.PartType.FRICTION_BRAKE; break;
          case 1: brakeType = PartEffect.PartType.NARROW_MAGNETIC_FINS; break;
          case 2: brakeType = PartEffect.PartType.CHAIN; break;
          default: break;
        }
      } else {
        switch (result.visualGenericBrakeType) {
          case -1: brakeType = PartEffect.PartType.NONE; break;
          case 0: brakeType = PartEffect.PartType.FRICTION_BRAKE; break;
          case 1: brakeType = PartEffect.PartType.CHAIN; break;
          default: break;
        }
      }
      // An unknown brake type index keeps the placeholder value
      if (brakeType != null) {
        result.visualSegmentBrakeExtra = brakeType.index;
      }
    }

    // Without a saved value, the launch extra becomes the piece's fin type index.
    if (result.visualSegmentLaunchExtra == -1234) {
      result.visualSegmentLaunchExtra = TrackPiece.byName(trackID).getFinType().index;
    }

    return result;
  }

  /**
   * Sums the primary and sub-curve lengths; the distance mapping and getBrakeHeight both rely on
   * this total.
   */
  public float getLength() {
    float length = primaryBezier.getLength();
    for (int i = 0; i < subBeziers.size(); i++) {
      length += subBeziers.get(i).getLength();
    }
    return length;
  }

  public TrackSegment getNextSegment() {
    if (track == null) {
      return null;
    }
    return track.getNextSegment(this);
  }

  public TrackSegment getPreviousSegment() {
    if (track == null) {
      return null;
    }
    return track.getPreviousSegment(this);
  }

  public BankedBezier getPrimaryBezier() {
    return primaryBezier;
  }

  /**
   * Returns the live list, so changes made through it change this segment's curves.
   */
  public List<BankedBezier> getSubBeziers() {
    return subBeziers;
  }

  public SegmentControl getControlState(boolean reversed) {
    return reversed ? reverseState : forwardState;
  }

  public Vector3 getStartDerivative() {
    return startDerivative;
  }

  /**
   * Transforms the start point and the point one derivative ahead by the world matrix and returns
   * their difference. The result is the start tangent in world space, including the matrix's
   * scale.
   */
  public Vector3 getEntryPoint(Vector3 outEntry, Game app) {
    scratchStart.set(startPoint).mul(track.getWorld().getWorldMatrix());
    scratchEnd.set(startPoint).add(startDerivative).mul(track.getWorld().getWorldMatrix());
    outEntry.set(scratchEnd.sub(scratchStart));
    return outEntry;
  }

  public Vector3 getStartNormal() {
    return startNormal;
  }

  public Vector3 getStartPoint() {
    return startPoint;
  }

  /**
   * Setting the flag false makes the next render start a new model build.
   */
  public void invalidateBounds() {
    boundsDirty = false;
  }

  /**
   * Counts as a block section when any of these holds: a brake (type 3) with blockSection, a chain
   * (type 1) with blockSectionChain, any type 4, or a launch (type 2) with launchType 1.
   */
  public boolean hasBlockSection() {
    if (this.type == 3 && this.blockSection) {
      return true;
    }
    if (this.type == 1 && this.blockSectionChain) {
      return true;
    }
    if (this.type == 4) {
      return true;
    }
    if (this.type == 2 && this.launchType == 1) {
      return true;
    }
    return false;
  }

  /**
   * True only when there are no sub-curves and the primary curve reports itself linear.
   */
  public boolean isSingleBezier() {
    if (subBeziers.size() > 0) {
      return false;
    }
    if (!primaryBezier.isLinear()) {
      return false;
    }
    return true;
  }

  /**
   * Distances within the primary curve, or any distance when there are no sub-curves, sample the
   * primary curve at position/length. Later distances walk the sub-curves. Example: primary 10
   * with sub-curves 5 and 8: position 17 leaves 7, which passes the first sub-curve and gives 2/8
   * = 0.25 on the second. Position 30 falls past the end and samples the last curve at 1.
   */
  public Vector3 getLeftAt(Vector3 out, float position) {
    if (position <= primaryBezier.getLength() || subBeziers.isEmpty()) {
      return primaryBezier.getBinormal(out, position / primaryBezier.getLength());
    } else {
      position -= primaryBezier.getLength();
      for (int i = 0; i < subBeziers.size(); i++) {
        BankedBezier b = subBeziers.get(i);
        if (position <= b.getLength()) {
          return b.getBinormal(out, position / b.getLength());
        }
        position -= b.getLength();
      }

      return subBeziers.get(subBeziers.size() - 1).getBinormal(out, 1);
    }
  }

  /**
   * Same distance-to-bezier mapping as getLeftAt, but samples the bezier normal.
   */
  public Vector3 getNormalAt(Vector3 out, float position) {
    if (position <= primaryBezier.getLength() || subBeziers.isEmpty()) {
      return primaryBezier.getNormal(out, position / primaryBezier.getLength());
    } else {
      position -= primaryBezier.getLength();
      for (int i = 0; i < subBeziers.size(); i++) {
        BankedBezier b = subBeziers.get(i);
        if (position <= b.getLength()) {
          return b.getNormal(out, position / b.getLength());
        }
        position -= b.getLength();
      }

      return subBeziers.get(subBeziers.size() - 1).getNormal(out, 1);
    }
  }

  /**
   * Includes the primary curve, so the count is always at least 1; getBezier accepts indexes from
   * 0 to count - 1.
   */
  public int getBezierCount() {
    return subBeziers.size() + 1;
  }

  /**
   * Same distance-to-bezier mapping as getLeftAt, but samples the bezier position.
   */
  public Vector3 getPositionAt(Vector3 out, float position) {
    if (position <= primaryBezier.getLength() || subBeziers.isEmpty()) {
      return primaryBezier.getPosition(out, position / primaryBezier.getLength());
    } else {
      position -= primaryBezier.getLength();
      for (int i = 0; i < subBeziers.size(); i++) {
        BankedBezier b = subBeziers.get(i);
        if (position <= b.getLength()) {
          return b.getPosition(out, position / b.getLength());
        }
        position -= b.getLength();
      }

      return subBeziers.get(subBeziers.size() - 1).getPosition(out, 1);
    }
  }

  /**
   * Runs each frame from render, after prepareLaunch. It moves the clamp between minPosition and
   * maxPosition and then places every clamp model on the track.
   */
  public void updateBrakes(Game context) {
    if (this.launchPhase == 1) {
      PartEffect.PartType partType = getLaunchSetting().type;
      this.minPosition = getOffset();
      // With a block section or a hold, the start point moves forward by the first secondary
      // train's length less 0.4. Otherwise it starts 2 units before the segment, clamped at 0.
      if (hasBlockSection() || launchHoldTime >= 0) {
        this.minPosition += track.getSecondaryTrain(0).getLength() - 0.4f;
      } else {
        this.minPosition -= 2f;
        if (this.minPosition < 0) {
          this.minPosition = 0;
        }
      }
      if (this.currentPosition < this.minPosition) {
        this.currentPosition = minPosition;
      }
      // A cable launch slows at 80% of the run, for example min 10 and max 40 give 34. Otherwise
      // it slows 2 units before the end, which would be 38 in the same case.
      this.slowdownPosition = (partType == PartEffect.PartType.CABLE_LAUNCH) ? (this.maxPosition - this.minPosition) * 0.8f + this.minPosition : this.maxPosition - 2f;
      WheelSet trainInLsm = null;
      // Picks the first secondary train strictly inside the run; if none is inside, the clamp
      // moves on its own.
      for (int i = 0; i < track.getSecondaryTrainCount(); i++) {
        WheelSet train = track.getSecondaryTrain(i);
        if (train.getPosition() > minPosition && train.getPosition() < maxPosition) {
          trainInLsm = train;
          break;
        }
      }
      // Past the slowdown point the clamp slows down; before it, the clamp follows the train
      if (this.currentPosition > this.slowdownPosition) {
        // Within 3 units of the end the clamp brakes to 0 at 45 per second. Before that its speed
        // is capped toward 3 at 25 per second.
        if (this.currentSpeed > 0) {
          holdTimer = 2;
          if (this.currentPosition > this.maxPosition - 3) {
            this.currentSpeed = GeoUtils.moveTowards(this.currentSpeed, 0, 45f * context.deltaTime);
          } else {
            this.currentSpeed = GeoUtils.moveTowards(this.currentSpeed, Math.min(this.currentSpeed, 3), 25f * context.deltaTime);
          }
        } else if (this.currentSpeed == 0) {
          holdTimer -= context.deltaTime;
        }
      } else if (trainInLsm != null && !trainInLsm.isOnSurface()) {
        holdTimer = 2;
        this.currentSpeed = trainInLsm.getSpeed();
      }
      // On return, the clamp runs back at -10, slows to -2 within 6 units of the start, and creeps
      // at -0.2 within 1.2 units before snapping to minPosition.
      if (this.holdTimer <= 0) {
        if (this.currentPosition < this.minPosition + 1.2f) {
          if (this.currentPosition <= this.minPosition) {
            this.currentPosition = this.minPosition;
          } else {
            this.currentSpeed = GeoUtils.moveTowards(this.currentSpeed, -0.2f, 2f * context.deltaTime);
          }
        } else if (this.currentPosition < this.minPosition + 6) {
          this.currentSpeed = GeoUtils.moveTowards(this.currentSpeed, -2f, 15f * context.deltaTime);
        } else {
          this.currentSpeed = GeoUtils.moveTowards(this.currentSpeed, -10f, 15f * context.deltaTime);
        }
      }

      TrackPiece trackPiece = TrackPiece.byName(track.type);

      // Lock the clamp to the train once their speeds match
      if ((trainInLsm != null && this.currentSpeed == trainInLsm.getSpeed())) {
        if (Float.isNaN(this.lockedOffset)) {
          this.lockedOffset = this.currentPosition - trainInLsm.getPosition();
        }
      } else {
        this.lockedOffset = Float.NaN;
      }
      // A locked clamp is placed at the train position plus the stored offset. An unlocked one
      // integrates its own speed, so a clamp going back (negative speed) moves toward minPosition.
      if (!Float.isNaN(this.lockedOffset) &&
          trainInLsm != null) {
        this.currentPosition = GeoUtils.clamp(this.lockedOffset + trainInLsm.getPosition(), this.minPosition, this.maxPosition);
      } else {
        this.currentPosition = GeoUtils.clamp(this.currentPosition + context.deltaTime *
            this.currentSpeed, this.minPosition, this.maxPosition);
      }

      // Every vector taken from the pool here is freed at the end; any early return added in
      // between must free them too.
      Vector3 offset = VectorPool.Vector3Pool.obtain();
      float clampOffet = 0;
      float clampSpacing = 0;
      // The lift and launch use different dimension sets from the track piece for the clamp's
      // scale, height above the track and spacing.
      if (partType == PartEffect.PartType.CABLE_LIFT) {
        offset.set(trackPiece.tireScaleFactor, trackPiece.tireWidth, trackPiece.tireDepth);
        clampOffet = (-trackPiece.liftY) + trackPiece.tireWidth * 0.7f;
        clampSpacing = trackPiece.tireScaleFactor;
      } else {
        offset.set(trackPiece.tireLength, trackPiece.tireHeight, trackPiece.tireInset);
        clampOffet = (-trackPiece.cableLaunchY) + trackPiece.tireHeight * 0.7f;
        clampSpacing = trackPiece.tireLength;
      }
      Vector3 position = VectorPool.Vector3Pool.obtain(), direction = VectorPool.Vector3Pool.obtain();
      Vector3 up = VectorPool.Vector3Pool.obtain(), right = VectorPool.Vector3Pool.obtain();
      float largeOffset = 0.8f;
      // A single clamp is shifted 0.8 further forward. With several clamps, each next one sits
      // spacing - 0.04 further along.
      float increment = this.trackInstances.size() == 1 ? largeOffset : 0;
      float pos = this.currentPosition + clampSpacing / 2f + increment;
      for (int i = 0; i < trackInstances.size(); i++) {
        track.getTrackPosition(position, pos);
        track.getDirectionAt(direction, pos);
        track.getNormalAt(up, pos);
        track.getLeftAt(right, pos);
        // The clamp is lowered by the piece's base height, moved up or down by clampOffet
        // depending on invertedTrack, and shifted sideways by the value getBrakeForce returns.
        position.mulAdd(up, -trackPiece.baseHeight + (trackPiece.invertedTrack ? -1 : 1) * clampOffet);
        position.mulAdd(right, -trackPiece.getBrakeForce(this));
        ModelInstance comp = trackInstances.get(i);
        ((ColorAttribute) comp.materials.get(0).get(ColorAttribute.Diffuse)).color.set(((ColorMaskAttribute) track.getMaterial("track").get(ColorMaskAttribute.typeId)).secondColor);
        ShapeDrawer.placeModelScaled(comp, offset, position, direction, up, right);
        pos += clampSpacing - 0.04f;
      }
      VectorPool.Vector3Pool.free(offset);
      VectorPool.Vector3Pool.free(position);
      VectorPool.Vector3Pool.free(direction);
      VectorPool.Vector3Pool.free(up);
      VectorPool.Vector3Pool.free(right);
    }
  }

  /**
   * Resets the clamp state and creates clamps only when this launch segment (type 2) uses a cable
   * launch or cable lift. It must run before updateBrakes, which is inactive until launchPhase
   * becomes 1.
   */
  public void prepareLaunch(Game context) {
    launchPhase = -1;
    trackInstances.clear();
    extraInstances.clear();
    TrackSegment prev = track.getPreviousSegment(this);
    PartEffect launchSetting = getLaunchSetting();
    if (this.type == 2 && launchSetting != null) {
      if (launchSetting.type == PartEffect.PartType.CABLE_LAUNCH || launchSetting.type ==
          PartEffect.PartType.CABLE_LIFT) {
        TrackPiece trackPiece = TrackPiece.byName(track.type);
        // A continuation of the previous segment's cable shares its clamps
        if (this.hasBlockSection() || !(this.launchHoldTime < 0) || prev == null || prev.type != 2 || prev.getLaunchSetting()
            .type != launchSetting.type) {
          // A cable launch uses one clamp, while a lift uses the piece's tireSegments clamps.
          int count = (launchSetting.type == PartEffect.PartType.CABLE_LAUNCH) ? 1 : trackPiece.tireSegments;
          for (int i = 0; i < count; i++) {
            ModelInstance comp = context.getAssets().createSkybox();
            trackInstances.add(comp);
            comp.materials.get(0).set(ColorAttribute.createDiffuse(new Color()), ColorAttribute.createSpecular(Color.WHITE));
          }
          launchPhase = 1;
          this.minPosition = getOffset();
          currentSpeed = 0;
          this.currentPosition = this.minPosition;
          TrackSegment current = this;
          // Walks forward over following segments that continue the same cable without a block or
          // hold, so maxPosition ends at the run's last segment.
          while (true) {
            TrackSegment next = track.getNextSegment(current);
            if (next == null) {
              break;
            }
            if (next.type != 2 || next.getLaunchSetting()
                .type != launchSetting.type) {
              break;
            }
            if (next.hasBlockSection() || next.launchHoldTime >= 0) {
              break;
            }
            current = next;
          }
          // Example: a lift with tireScaleFactor 1 and 3 segments pads 0.96·3 = 2.88. If the run
          // ends at 50, maxPosition is 50 - 1 - 2.88 = 46.12.
          float padTotalLength = (launchSetting.type == PartEffect.PartType.CABLE_LAUNCH) ?
              trackPiece.tireLength : (trackPiece.tireScaleFactor - 0.04f) * trackPiece.tireSegments;
          this.maxPosition = current.getOffset() + current.getLength() - 1f - padTotalLength;
        }
      }
    }
  }

  /**
   * While the model is stale, starts both builds; once it is current, draws it. proxyPass draws
   * only trackInstance for the light camera, while the main pass also moves and draws the clamps.
   */
  public void render(Renderer renderer, boolean proxyPass) {
    if (isAnyBezierComputing()) {
      boundsDirty = false;
      updateBezierCurves();
    }
    // While this segment is being edited in EDIT mode nothing is drawn here; renderDebug shows the
    // curves instead.
    if (editState != null && editState.getMode() == World.Mode.EDIT && editing) {
      return;
    }
    Coaster c = getTrack();
    if (trackInstance == null) {
      boundsDirty = false;
    }
    if (!boundsDirty) {
      // A new build starts only when neither builder is busy and the two-second wait after the
      // last build has passed.
      if (!forwardSolver.isBuilding() && !reverseSolver.isBuilding() && renderer.getTime() > nextRefreshTime) {
        forwardSolver.buildAsync(renderer.getContext(), new ModelBuilderBase.ModelCallback() {
          @Override
          public void onModelBuilt(Model model) {
            // A result is thrown away if the edited coaster or its track type changed during the
            // build, so a late model never lands on another track.
            if (editState.coaster != c || (!forwardSolver.getTrackId().equals(c.type))) {
              model.dispose();
            } else {
              setTrackModel(model);
            }
            nextRefreshTime = renderer.getTime() + 2f;
          }
        });
        reverseSolver.buildAsync(renderer.getContext(), new ModelBuilderBase.ModelCallback() {
          @Override
          public void onModelBuilt(Model model) {
            if (editState.coaster != c || (!reverseSolver.getTrackId().equals(c.type))) {
              model.dispose();
            } else {
              setSupportModel(model);
            }
            nextRefreshTime = renderer.getTime() + 2f;
          }
        });
      }
    } else {
      if (proxyPass) {
        if (renderer.getShadowMap().getLightCamera().frustum.boundsInFrustum(boundsMin, boundsMax)) {
          renderer.render(trackInstance);
        }
      } else {
        this.updateBrakes(c.getWorld().context);
        for (int i = 0; i < this.trackInstances.size(); i++) {
          renderer.render(this.trackInstances.get(i));
        }
        for (int i = 0; i < this.extraInstances.size(); i++) {
          renderer.render(this.extraInstances.get(i));
        }
        float dMultiplier = 1;
        Vector3 tmpMin = VectorPool.Vector3Pool.obtain().set(boundsMin);
        Vector3 tmpMax = VectorPool.Vector3Pool.obtain().set(boundsMax);
        boolean applyTrans = false;
        // With terrain shown, the culling center is transformed by the world matrix (traMul) and
        // the size and draw distance are scaled by the smallest axis scale.
        if (this.editState.isShowTerrain()) {
          applyTrans = true;
          tmpMin.traMul(this.editState.getWorldMatrix());
          Vector3 scaleVec = VectorPool.Vector3Pool.obtain();
          this.editState.getWorldMatrix().getScale(scaleVec);
          dMultiplier = GeoUtils.minOf3(scaleVec.x, scaleVec.y, scaleVec.z);
          tmpMax.scl(GeoUtils.minOf3(scaleVec.x, scaleVec.y, scaleVec.z));
          VectorPool.Vector3Pool.free(scaleVec);
        }
        // Station segments (type 4) and terrain view skip the frustum test and always reach the
        // distance check.
        if (renderer.getCamera().frustum.boundsInFrustum(tmpMin, tmpMax) || type == 4 || applyTrans) {
          float maxDistFromCam = 9999;
          switch (renderer.getContext().getSettings().getInt("drawdistance", 1)) {
            case 0:
              maxDistFromCam = 50f;
              break;
            case 1:
              maxDistFromCam = 100f;
              break;
            case 2:
              maxDistFromCam = 200f;
              break;
          }
          if (editState.isShowTerrain()) {
            maxDistFromCam *= dMultiplier;
          }
          // Compares squared distances, adding the squared half-diagonal of the box. Example: draw
          // distance setting 1 gives 100, and size (15,9,7) adds (225+81+49)/4 = 88.75, so the
          // threshold is 10088.75.
          boolean renderHi = tmpMin.dst2(renderer.getCamera().position) < maxDistFromCam * maxDistFromCam + tmpMax.len2() / 4f;
          ModelInstance instToRender;
          // The support model is drawn only beyond that distance and outside terrain view;
          // otherwise the track model is drawn.
          if (this.supportInstance != null && !renderHi &&
              !applyTrans) {
            if (editState.isShowTerrain()) {
              supportInstance.transform.set(editState.getWorldMatrix());
            } else {
              supportInstance.transform.idt();
            }
            instToRender = supportInstance;
          } else {
            if (editState.isShowTerrain()) {
              trackInstance.transform.set(editState.getWorldMatrix());
            } else {
              trackInstance.transform.idt();
            }
            instToRender = trackInstance;
          }
          renderer.render(instToRender);
        }
        VectorPool.Vector3Pool.free(tmpMin);
        VectorPool.Vector3Pool.free(tmpMax);
      }
    }
  }

  /**
   * Draws only while this segment is being edited in EDIT mode, coloured by type, with unknown
   * types drawn blue.
   */
  public void renderDebug(Renderer renderer) {
    if (editState != null && editState.getMode() == World.Mode.EDIT && editing) {
      Color bezColor;
      switch (type) {
        case 0:
          bezColor = Color.BLUE;
          break;
        case 1:
          bezColor = Color.GREEN;
          break;
        case 3:
          bezColor = Color.PURPLE;
          break;
        case 2:
          bezColor = Color.PINK;
          break;
        case 4:
          bezColor = Color.LIGHT_GRAY;
          break;
        default:
          bezColor = Color.BLUE;
          break;
      }
      // The third argument is true only for the primary curve. The last argument marks the final
      // curve, which is the primary curve when there are no sub-curves.
      primaryBezier.debugDraw(renderer, bezColor, true, this.subBeziers.isEmpty());
      for (int i = 0; i < subBeziers.size(); i++) {
        BankedBezier b = subBeziers.get(i);
        b.debugDraw(renderer, bezColor, false, i == subBeziers.size() - 1);
      }
    }
  }

  /**
   * Stores the argument in endBankingStrategy, forces the primary curve to recompute, and returns
   * true only when the stored value changed.
   */
  public boolean setColorScheme(final int colorScheme) {
    boolean result = endBankingStrategy != colorScheme;
    this.endBankingStrategy = colorScheme;
    primaryBezier.recompute(true);
    return result;
  }

  public void setTrack(Coaster track) {
    this.track = track;
  }

  /**
   * The roll flag goes to the last curve; only when that curve reports a change is the following
   * curve invalidated.
   */
  public boolean setContinuousRoll(final boolean continuousRoll) {
    this.continuousRoll = continuousRoll;
    boolean r = getLastBezier().setRollEnabled(continuousRoll);
    if (r) {
      getLastBezier().invalidateNext();
    }
    return r;
  }

  /**
   * The comparison must run before the field is overwritten, or the last curve would never be
   * invalidated.
   */
  public void setEndBanking(final float endBanking) {
    if (this.endBanking != endBanking) {
      getLastBezier().invalidatePrevious();
    }
    this.endBanking = endBanking;
  }

  /**
   * Starts at the curve position and adds offsets along the three sampled axes; getLeftAt,
   * getNormalAt and getDirectionAt supply those axes, in that order.
   */
  public Vector3 getBankedPointAt(Vector3 out, float position, float binormalComponent, float normalComponent, float tangentComponent) {
    Vector3 tmp = VectorPool.Vector3Pool.obtain();
    getPositionAt(out, position);
    getLeftAt(tmp, position);
    GeoUtils.addScaledVector(out, tmp, binormalComponent);
    getNormalAt(tmp, position);
    GeoUtils.addScaledVector(out, tmp, normalComponent);
    getDirectionAt(tmp, position);
    GeoUtils.addScaledVector(out, tmp, tangentComponent);
    VectorPool.Vector3Pool.free(tmp);
    return out;
  }

  /**
   * Set from outside through setOffset; train positions are compared against offset + getLength().
   */
  public float getOffset() {
    return offset;
  }

  public void setOffset(float offset) {
    this.offset = offset;
  }

  /**
   * Same effect as invalidateBounds: the next render starts a rebuild.
   */
  public void invalidate() {
    boundsDirty = false;
  }

  public void setEditing(boolean editing) {
    this.editing = editing;
  }

  /**
   * Copies each frame part only when it differs, and a new normal is also pushed into the primary
   * curve's start up. Copying happens before the control points are read, because callers pass
   * scratchStart and scratchEnd, which are overwritten below.
   */
  public boolean setStartFrame(Vector3 newPosition, Vector3 newDerivative, Vector3 newNormal) {
    boolean changed = false;
    if (!this.startPoint.equals(newPosition)) {
      this.startPoint.set(newPosition);
      changed = true;
    }
    if (!this.startDerivative.equals(newDerivative)) {
      this.startDerivative.set(newDerivative);
      changed = true;
    }
    if (!this.startNormal.equals(newNormal)) {
      this.primaryBezier.setStartUp(this.startNormal.set(newNormal));
      changed = true;
    }
    // Keeps the existing gap between control points 0 and 1 and lines point 1 up with the new
    // derivative. Example: a gap of 5, start (0,5,0) and derivative (1,0,0) give point 1 at
    // (5,5,0).
    if (this.primaryBezier.getControlPointCount() > 1) {
      this.primaryBezier.getControlPoint(this.scratchStart, 0);
      this.primaryBezier.getControlPoint(this.scratchEnd, 1);
      float dist = this.scratchStart.dst(this.scratchEnd);
      changed |= this.primaryBezier.setControlPointXyz(0, this.startPoint.x, this.startPoint.y, this.startPoint.z);
      changed |= this.primaryBezier.setControlPointXyz(1, this.startPoint.x + this.startDerivative.x * dist, this.startPoint.y + this.startDerivative.y * dist, this.startPoint.z + this.startDerivative.z * dist);
    }
    // Any change clears the straight-keeping flags and marks the model for rebuild.
    if (changed) {
      this.freeformKeepHorizontallyStraight = false;
      this.freeformKeepVerticallyStraight = false;
      this.boundsDirty = false;
    }
    return changed;
  }

  /**
   * Attaches this segment's start to the previous segment's end point, tangent and normal, and
   * returns whether anything changed.
   */
  public boolean connectFrom(TrackSegment previous) {
    previous.getEndPoint(this.scratchStart);
    return setStartFrame(this.scratchStart, previous.getEndDerivative(this.scratchEnd), previous.getEndNormal(this.scratchNormal));
  }

  public boolean connectFromAndRelink(TrackSegment previous) {
    previous.getEndPoint(this.scratchStart);
    boolean r = setStartFrame(this.scratchStart, previous.getEndDerivative(this.scratchEnd), previous.getEndNormal(this.scratchNormal));
    // Also lays control points 1 to 3 along the start derivative at 4.995, 10.005 and 15 units.
    // Example: start (0,5,0) and derivative (1,0,0) give (4.995,5,0), (10.005,5,0) and (15,5,0), a
    // straight run.
    primaryBezier.setControlPointXyz(1, getStartPoint().x + getStartDerivative().x * 4.995f, getStartPoint().y + getStartDerivative().y * 4.995f, getStartPoint().z + getStartDerivative().z * 4.995f);
    primaryBezier.setControlPointXyz(2, getStartPoint().x + getStartDerivative().x * 10.005f, getStartPoint().y + getStartDerivative().y * 10.005f, getStartPoint().z + getStartDerivative().z * 10.005f);
    primaryBezier.setControlPointXyz(3, getStartPoint().x + getStartDerivative().x * 15f, getStartPoint().y + getStartDerivative().y * 15f, getStartPoint().z + getStartDerivative().z * 15f);
    return r;
  }

  public void setEditState(World editState) {
    this.editState = editState;
  }

  /**
   * Treats the call as a user edit, so the primary curve is regenerated, and then asks the coaster
   * to recompute its statistics.
   */
  public void refresh() {
    updateState(true);
    track.requestStats();
  }

  /**
   * Returns false whenever defaults are used. Otherwise the pattern repeats every 2, 3 or 4
   * indexes; for example, spacing 2 gives true for indexes 1, 2, 4 and 5 and false for 0, 3 and 6.
   */
  public final boolean hasSpineAt(int index) {
    if (visualUseDefaults) {
      return false;
    }
    switch (visualSegmentExtraSpacing) {
      case 1: return index % 2 == 1;
      case 2: return index % 3 != 0;
      case 3: return index % 3 == 2;
      case 4: return index % 4 != 0;
      case 5: return index % 4 >= 2;
      case 6:return index % 4 == 3;
      default: return false;
    }
  }

  /**
   * A user edit always regenerates the primary curve. Otherwise a kept curve only has its start
   * frame, roll and roll flag resynced before the pose is solved.
   */
  public void updateState(boolean userEdited) {
    if (userEdited) {
      keepPrimaryBezier = false;
    }
    if (!keepPrimaryBezier) {
      SplineBuilder.build(this, primaryBezier);
    } else {
      primaryBezier.setStartUp(getStartNormal());
      primaryBezier.setControlPointXyz(0, startPoint.x, startPoint.y, startPoint.z);
      primaryBezier.setStartRoll(endBanking);
      primaryBezier.setDisableRolls(disableRolls);
    }
    PoseSolver.updatePose(this);
    // Any curve that is not up to date marks the model for rebuild.
    if (!primaryBezier.isUpToDate()) {
      boundsDirty = false;
    }
    for (BankedBezier bezier : this.subBeziers) {
      if (!bezier.isUpToDate()) {
        boundsDirty = false;
      }
    }
    // Only the next segment's start is reattached here; its own updateState is not called. After a
    // user edit it keeps its primary curve, so only its start moves.
    TrackSegment nextSegment = track.getNextSegment(this);
    if (nextSegment != null) {
      if (nextSegment.connectFrom(this)) {
        if (userEdited) {
          nextSegment.keepPrimaryBezier = true;
        }
      }
    }
  }

  /**
   * Matches each material key against mesh part ids in both instances. A "track" part takes the
   * suffix ":N" when colorScheme is above 1; for example, scheme 3 matches the key "track:3",
   * while schemes 0 and 1 match plain "track".
   */
  public void updateMaterials() {
    for (String mKey : track.getMaterials().keySet()) {
      if (trackInstance != null) {
        for (Node n : trackInstance.nodes) {
          for (NodePart part : n.parts) {
            String meshPartId = part.meshPart.id;
            if (meshPartId.equals("track") && colorScheme > 1) {
              meshPartId = meshPartId + ":" + colorScheme;
            }
            if (meshPartId.equals(mKey)) {
              part.material = track.getMaterial(mKey);
            }
          }
        }
      }
      if (supportInstance != null) {
        for (Node n : supportInstance.nodes) {
          for (NodePart part : n.parts) {
            String meshPartId = part.meshPart.id;
            if (meshPartId.equals("track") && colorScheme > 1) {
              meshPartId = meshPartId + ":" + colorScheme;
            }
            if (meshPartId.equals(mKey)) {
              part.material = track.getMaterial(mKey);
            }
          }
        }
      }
    }
  }

  /**
   * Same distance mapping as getLeftAt, but samples the tangent; getEndDerivative reads the same
   * tangent at 1 on the last curve.
   */
  public Vector3 getDirectionAt(Vector3 out, float position) {
    if (position <= primaryBezier.getLength() || subBeziers.isEmpty()) {
      return primaryBezier.getTangent(out, position / primaryBezier.getLength());
    } else {
      position -= primaryBezier.getLength();
      for (int i = 0; i < subBeziers.size(); i++) {
        BankedBezier b = subBeziers.get(i);
        if (position <= b.getLength()) {
          return b.getTangent(out, position / b.getLength());
        }
        position -= b.getLength();
      }

      return subBeziers.get(subBeziers.size() - 1).getTangent(out, 1);
    }
  }

  public boolean isAnyBezierComputing() {
    if (primaryBezier.isComputing()) {
      return true;
    }
    for (int i = 0; i < subBeziers.size(); i++) {
      if (subBeziers.get(i).isComputing()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Nulls the fields after disposing them so that later setTrackModel or setSupportModel calls do
   * not dispose the models a second time.
   */
  public void disposeModels() {
    if (supportModel != null) {
      supportModel.dispose();
      supportModel = null;
    }
    if (trackModel != null) {
      trackModel.dispose();
      trackModel = null;
    }
  }

  /**
   * Spine count 4 is turned into 6 for every type except 1 and 2. Staleness is checked before
   * ensureComputed, so statistics are requested only when some curve was out of date.
   */
  public void refreshAll() {
    if (type != 1 && type != 2 && visualDoubleSpineSpines == 4) {
      visualDoubleSpineSpines = 6;
    }
    boolean dirty = false;
    for (int b = 0; b < getBezierCount(); b++) {
      BankedBezier bezier = getBezier(b);
      if (!bezier.isUpToDate()) {
        dirty = true;
      }
      bezier.ensureComputed();
    }
    if (dirty) {
      track.requestStats();
    }
  }

  /**
   * Index 0 is the primary curve, 1 and above are sub-curves, and an index past the end returns
   * null.
   */
  public BankedBezier getBezier(int index) {
    if (index == 0) {
      return primaryBezier;
    } else {
      index--;
      if (index < subBeziers.size()) {
        return subBeziers.get(index);
      } else {
        return null;
      }
    }
  }

  public Coaster getTrack() {
    return track;
  }

  /**
   * The end frame comes from the last curve at parameter 1; connectFrom on the next segment reads
   * these three methods.
   */
  public Vector3 getEndDerivative(Vector3 out) {
    BankedBezier bezier = subBeziers.isEmpty() ? primaryBezier : subBeziers.get(subBeziers.size() - 1);
    return bezier.getTangent(out, 1);
  }

  public Vector3 getEndNormal(Vector3 out) {
    BankedBezier bezier = subBeziers.isEmpty() ? primaryBezier : subBeziers.get(subBeziers.size() - 1);
    return bezier.getNormal(out, 1);
  }

  public Vector3 getEndPoint(Vector3 out) {
    BankedBezier bezier = subBeziers.isEmpty() ? primaryBezier : subBeziers.get(subBeziers.size() - 1);
    bezier.getControlPoint(out, -1);
    return out;
  }

  /**
   * The segment's own brake extra is used only when defaults are off, the piece has an effect for
   * that index, and its part type is one of the piece's front types. Otherwise the piece's primary
   * type is used.
   */
  public PartEffect getBrakeSetting() {
    TrackPiece piece = TrackPiece.byName(track.type);
    if (!visualUseDefaults && piece.partEffects.containsKey(this.visualSegmentBrakeExtra) && piece.frontTypes.contains(PartEffect.PartType.fromIndex(this.visualSegmentBrakeExtra), true)) {
      return piece.partEffects.get(this.visualSegmentBrakeExtra);
    } else {
      return piece.partEffects.get(piece.getPrimaryType().index);
    }
  }

  /**
   * Same rule as getBrakeSetting, but it checks rearTypes and falls back to the piece's fin type.
   */
  public PartEffect getLaunchSetting() {
    TrackPiece piece = TrackPiece.byName(track.type);
    if (!visualUseDefaults && piece.partEffects.containsKey(this.visualSegmentLaunchExtra) && piece.rearTypes.contains(PartEffect.PartType.fromIndex(this.visualSegmentLaunchExtra), true)) {
      return piece.partEffects.get(this.visualSegmentLaunchExtra);
    } else {
      return piece.partEffects.get(piece.getFinType().index);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = SaveFormat.beginObject("segment");
    SaveFormat.appendValue(sb, "startPoint", startPoint);
    SaveFormat.appendValue(sb, "startDerivative", startDerivative);
    SaveFormat.appendValue(sb, "startNormal", startNormal);
    SaveFormat.appendString(sb, "primaryBezier", primaryBezier.toString());
    SaveFormat.appendInt(sb, "shape", shape);
    SaveFormat.appendInt(sb, "type", type);
    SaveFormat.appendInt(sb, "color_scheme", colorScheme);
    SaveFormat.appendFloat(sb, "straight_length", straightLength);
    SaveFormat.appendFloat(sb, "classic_yaw", classicYaw);
    SaveFormat.appendFloat(sb, "classic_pitch", classicPitch);
    SaveFormat.appendFloat(sb, "classic_len", classicLength);
    SaveFormat.appendFloat(sb, "freeform_start_angle_weight", freeformStartAngleWeight);
    SaveFormat.appendFloat(sb, "freeform_end_angle_weight", freeformEndAngleWeight);
    SaveFormat.appendFloat(sb, "freeform_manual_horizontal_angle", freeformManualHorizontalAngle);
    SaveFormat.appendFloat(sb, "freeform_manual_vertical_angle", freeformManualVerticalAngle);
    SaveFormat.appendBoolean(sb, "freeform_use_advanced", freeformUseAdvanced);
    SaveFormat.appendBoolean(sb, "freeform_keep_horizontally_straight", freeformKeepHorizontallyStraight);
    SaveFormat.appendBoolean(sb, "freeform_keep_vertically_straight", freeformKeepVerticallyStraight);
    SaveFormat.appendBoolean(sb, "keep_primary_bezier", keepPrimaryBezier);
    SaveFormat.appendFloat(sb, "vertical_loop_length", verticalLoopLength);
    SaveFormat.appendFloat(sb, "vertical_loop_horizontal_shift", verticalLoopHorizontalShift);
    SaveFormat.appendFloat(sb, "cobra_roll_length", cobraRollLength);
    SaveFormat.appendFloat(sb, "cobra_roll_horizontal_shift", cobraRollHorizontalShift);
    SaveFormat.appendFloat(sb, "cobra_roll_top_wideness", cobraRollTopWideness);
    SaveFormat.appendFloat(sb, "corkscrew_height", corkscrewHeight);
    SaveFormat.appendFloat(sb, "corkscrew_horizontal_shift", corkscrewHorizontalShift);
    SaveFormat.appendFloat(sb, "corkscrew_length", corkscrewLength);
    SaveFormat.appendFloat(sb, "corkscrew_longitudinal_shift", corkscrewLongitudinalShift);
    SaveFormat.appendFloat(sb, "end_banking", endBanking);
    SaveFormat.appendBoolean(sb, "continuous_roll", continuousRoll);
    SaveFormat.appendBoolean(sb, "disable_rolls", disableRolls);
    SaveFormat.appendInt(sb, "end_banking_strategy", endBankingStrategy);
    SaveFormat.appendFloat(sb, "chain_speed", chainSpeed);
    SaveFormat.appendFloat(sb, "brake_decel", brakeDecel);
    SaveFormat.appendFloat(sb, "brake_hold_time", brakeHoldTime);
    SaveFormat.appendFloat(sb, "brake_speed", brakeSpeed);
    SaveFormat.appendFloat(sb, "launch_accel", launchAccel);
    SaveFormat.appendFloat(sb, "launch_hold_time", launchHoldTime);
    SaveFormat.appendInt(sb, "launch_type", launchType);
    SaveFormat.appendFloat(sb, "launch_speed", launchSpeed);
    SaveFormat.appendBoolean(sb, "block_section", blockSection);
    SaveFormat.appendBoolean(sb, "block_section_chain", blockSectionChain);
    SaveFormat.appendBoolean(sb, "rotation_free", rotationFree);
    SaveFormat.appendBoolean(sb, "rotation_relative", rotationRelative);
    SaveFormat.appendBoolean(sb, "rotation_reduce_spinning", rotationReduceSpinning);
    SaveFormat.appendFloat(sb, "end_rotation_angle", endRotationAngle);
    SaveFormat.appendBoolean(sb, "visual_use_defaults", visualUseDefaults);
    SaveFormat.appendInt(sb, "visual_double_spine_spines", visualDoubleSpineSpines);
    SaveFormat.appendInt(sb, "visual_girder_tubes", visualGirderTubes);
    SaveFormat.appendBoolean(sb, "visual_tunnel", visualTunnel);
    SaveFormat.appendBoolean(sb, "visual_left_catwalk", visualLeftCatwalk);
    SaveFormat.appendBoolean(sb, "visual_right_catwalk", visualRightCatwalk);
    SaveFormat.appendInt(sb, "visual_intamin_brake_type", visualIntaminBrakeType);
    SaveFormat.appendInt(sb, "visual_premier_brake_type", visualPremierBrakeType);
    SaveFormat.appendInt(sb, "visual_bm_brake_type", visualBmBrakeType);
    SaveFormat.appendInt(sb, "visual_generic_brake_type", visualGenericBrakeType);
    SaveFormat.appendInt(sb, "visual_generic_launch_type", visualGenericLaunchType);
    SaveFormat.appendInt(sb, "visual_spine_thickness_012", visualSpineThickness012);
    SaveFormat.appendInt(sb, "visual_spine_thickness_0123", visualSpineThickness0123);
    SaveFormat.appendInt(sb, "visual_skyrocket_brace_type", visualSkyrocketBraceType);
    SaveFormat.appendInt(sb, "visual_intamin_brace_type", visualIntaminBraceType);
    SaveFormat.appendInt(sb, "visual_support_options_metal", visualSupportOptionsMetal);
    SaveFormat.appendInt(sb, "visual_support_options_wood", visualSupportOptionsWood);
    SaveFormat.appendInt(sb, "visual_segment_brake_extra", visualSegmentBrakeExtra);
    SaveFormat.appendInt(sb, "visual_segment_launch_extra", visualSegmentLaunchExtra);
    SaveFormat.appendInt(sb, "visual_segment_extra_offset", visualSegmentExtraOffset);
    SaveFormat.appendInt(sb, "visual_segment_extra_spacing", visualSegmentExtraSpacing);

    return SaveFormat.finish(sb);
  }

  /**
   * Returns the last sub-curve, or the primary curve when there are none.
   */
  public BankedBezier getLastBezier() {
    return getBezier(getBezierCount() - 1);
  }

  /**
   * Per-direction ride control for the train in this segment. It reads and sometimes writes the
   * outer segment's settings, and update must be called after setSection on every frame, because
   * update clears section at its end.
   */
  public class SegmentControl {
    public float targetSpeed = -1, acceleration = -1, deceleration = 0.2f;
    public float brakeForce = -1;
    public boolean entered = false, holding = false;
    public float holdUntil = -1, pendingHold = -1;
    public WheelSet section = null, lastSection = null;

    /**
     * Returns the stage stored for this segment in the section's segmentCounts: update writes 1 on
     * release and 2 once the train has left. It returns 0 when the train has no entry yet and -1
     * when there is no train.
     */
    private int getSectionIndex() {
      if (this.section != null && this.section.segmentCounts.containsKey(TrackSegment.this)) {
        return this.section.segmentCounts.get(TrackSegment.this);
      } else {
        return this.section == null ? -1 : 0;
      }
    }

    /**
     * Leaves deceleration at 0.2 after the chained assignment; entered is not touched.
     */
    public void reset() {
      pendingHold = -1;
      holdUntil = -1;
      section = null;
      lastSection = null;
      holding = false;
      acceleration = targetSpeed = deceleration = -1;
      this.deceleration = 1 / 5f;
      brakeForce = -1;
    }

    public void setSection(final WheelSet section) {
      this.section = section;
    }

    /**
     * Does nothing while a hold is already set. Launch, brake and station segments hold for their
     * own durations, and the station also marks the train moving and releases its throttle.
     */
    public void startHold(Game game, float currTime) {
      if (this.holdUntil != -1) {
        return;
      }
      switch (type) {
        case 2:
          this.holdUntil = currTime + launchHoldTime;
          break;
        case 3:
          this.holdUntil = currTime + brakeHoldTime;
          break;
        case 4:
          this.holdUntil = currTime + track.stationWaitTime;
          if (this.section != null) {
            this.section.moving = true;
            this.section.pressThrottle(false);
          }
          break;
      }
    }

    public void update(Game game, float currTime, float delta) {
      // A pending hold is a duration; here it becomes an absolute end time and is then cleared.
      if (pendingHold >= 0) {
        holdUntil = pendingHold + currTime;
      }
      pendingHold = -1;
      // With no train this frame, the previous train is recorded as having left (stage 2) and any
      // hold is dropped.
      if (section == null) {
        if (this.lastSection != null) {
          this.lastSection.segmentCounts.put(TrackSegment.this, 2);
        }
        holdUntil = -1;
      }
      boolean didRelease = false;
      // An expired hold on an entered block section is pushed to the current time, so it stays set
      // and is checked again each frame.
      if (holdUntil != -1 && currTime > holdUntil) {
        if (hasBlockSection() && entered) {
          holdUntil = currTime;
        } else {
          // The station releases only once every wheel is raised; a release clears earlier stage
          // records so the next cycle starts fresh.
          if (type == 4 && section != null && !section.allRaised()) {
            section.pressBrake(false);
          } else {
            if (section != null) {
              if (type == 4) {
                section.segmentCounts.clear();
              }
              section.segmentCounts.put(TrackSegment.this, 1);
            }
            holdUntil = -1;
          }
        }
      }
      // Outputs start from -1 each update, with deceleration taken from brakeDecel, and each type
      // branch overrides what it controls.
      brakeForce = -1;
      deceleration = brakeDecel;
      targetSpeed = -1;
      switch (type) {
        case 1:
          // Sets holding once the train passes the stopping point for chainSpeed.
          if (blockSectionChain && entered && section != null) {
            float brakeHeight = getBrakeHeight(chainSpeed, 0.71355754f);
            if (section.getPosition() > brakeHeight) {
              didRelease = true;
            }
          }
          this.holding = didRelease;
          break;
        case 3:
          brakeForce = brakeSpeed;
          // With a brake hold time, a released train (stage 1) gets no brake force, while any
          // other train is held at force 0.
          if (brakeHoldTime != -1) {
            if (getSectionIndex() == 1) {
              brakeForce = -1;
            } else {
              brakeForce = 0;
            }
          }
          if (blockSection) {
            if (section != null && entered && deceleration != 0) {
              float brakeHeight = getBrakeHeight(brakeForce, deceleration);
              if (section.getPosition() > brakeHeight) {
                // A holdUntil of 0 is a hold that has already expired, so the next update goes
                // straight to the release check above.
                brakeForce = 0;
                holdUntil = 0;
              }
            }
          } else {
            // Without a block section, a train that has left (stage 2) gets no brake force.
            if (getSectionIndex() == 2) {
              brakeForce = -1;
            }
          }
          break;
        case 4:
          // The station overwrites the segment's launch fields with the coaster wait and the
          // default acceleration on every update.
          launchHoldTime = track.stationWaitTime;
          deceleration = DEFAULT_DECELERATION;
          launchAccel = DEFAULT_ACCELERATION;
          acceleration = launchAccel;
          if (launchHoldTime == -1 || getSectionIndex() == 1) {
            targetSpeed = DEFAULT_TARGET_SPEED;
            if (section != null) {
              section.moving = false;
            }
          } else {
            if (launchHoldTime != -1 && section != null) {
              // Before a point trackColor[0] + 1 short of the segment end, brake force 2 holds the
              // train; past that point it stops at force 0.
              final float brakeHeight = getOffset() + getLength() - 1f - TrackPiece.byName(getTrack().type).trackColor[0];
              if (section.getPosition() > brakeHeight) {
                brakeForce = 0;
              } else {
                brakeForce = DEFAULT_BRAKE_FORCE;
              }
            }
          }
          break;
        case 2: {
          boolean entryBlock = (launchType == 1 && entered);
          // The train launches when there is no hold and no entry block, or once released (stage 1
          // or later). Otherwise it is braked toward a hold point one unit short of offset + train
          // length, or 3 + trackColor[0] short of the segment end for launchType 3.
          if (launchHoldTime == -1 && !entryBlock || getSectionIndex() >= 1) {
            targetSpeed = launchSpeed;
            acceleration = launchAccel;
            if (section != null) {
              float sectionSpeed = section.getSpeed();
              if ((launchType == 2 && sectionSpeed < 0) || (launchType == 3 && sectionSpeed <= 0)) {
                acceleration *= -1;
              }
            }
          } else if (launchHoldTime != -1 || entryBlock) {
            if (section != null) {
              float brakeHeight = getOffset() + section.getLength() - 1f;
              if (launchType == 3) {
                brakeHeight = getOffset() + getLength() - 3f - TrackPiece.byName(getTrack().type).trackColor[0];
              }
              deceleration = 0.3f;
              if (!(section.getPosition() > brakeHeight)) {
                deceleration = 1f;
                brakeForce = 2f;
              } else {
                brakeForce = 0;
              }
            }
          }
          break;
        }
      }
      // Any active hold ends the update with brake force 0, whatever the branch set.
      if (holdUntil != -1) {
        brakeForce = 0; // Hold
      }
      // Clearing section means a train not passed to setSection before the next update counts as
      // having left.
      lastSection = section;
      section = null;
    }
  }
}
