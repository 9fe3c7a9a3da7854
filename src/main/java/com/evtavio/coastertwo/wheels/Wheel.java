/*
 * Moves one wheel along the track and animates the angle of its hub model. moveTo keeps the
 * previous frame's position and axes, then samples new ones from the owning set's track at a given
 * distance. update must run after moveTo: it lets the spec react, places the wheel model, picks
 * angle targets, and animates the angle with either a timed gesture or per-frame easing. It then
 * writes the result into one of two channels and places the hub from both. raise and lower set a
 * target angle and either jump to it or queue a gesture that the next update starts.
 */
package com.evtavio.coastertwo.wheels;

import app.Game;
import app.camera.Renderer;
import app.camera.ShapeDrawer;
import app.geometry.GeoUtils;

import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.rig.TrackSegment;

public class Wheel {

  private TrackPiece spec;
  /**
   * spacing and radius are replaced in setSpec by index 0 (front), 2 (rear) or 1 (middle) of the
   * spec's trackColor and supportColor arrays.
   */
  private float spacing = 0.5f;
  private float radius = 0.5f;
  private ModelInstance wheelModel;
  private ModelInstance hubModel;
  /**
   * Last distance given to moveTo; WheelSet looks up this wheel's segment from it when the train
   * stops on a brake.
   */
  private float distance;
  public float trackPosition;
  public float initialPos;
  public float startPos;
  public float sampleX;
  public float velocity;
  public float height = 0f;
  public float targetHeight = 0f;
  public float lift = 0f;
  public float target = 0f;
  public float lastHeight = 0;
  public float lastLift = 0;
  public float heightB = 0;
  public float targetB = 0;
  public float liftB = 0;
  public float targetLiftB = 0;
  public float startLift;
  public float startDrop;
  public TrackSegment segment;
  /**
   * A value of -1 in endTime means no gesture is running; update checks it both to block new
   * gestures and to choose between timed animation and easing.
   */
  public float startTime = -1;
  public float endTime = -1;
  /**
   * Height when the current gesture began, the base the timed interpolation starts from.
   */
  public float startHeight = Float.NaN;

  private Vector3 position = new Vector3();
  private Vector3 up = new Vector3();
  private Vector3 forward = new Vector3();
  private Vector3 right = new Vector3();
  private Vector3 prevPosition = new Vector3();
  private Vector3 prevUp = new Vector3();
  private Vector3 prevForward = new Vector3();
  private Vector3 prevRight = new Vector3();
  private Vector3 prevContactA = new Vector3();
  private Vector3 contactA = new Vector3();
  private Vector3 prevContactB = new Vector3();
  private Vector3 contactB = new Vector3();

  /**
   * Set by raise or lower when not instant; cleared only when update starts a gesture, so a
   * request made during a running gesture starts a new one after it ends.
   */
  private boolean pendingRaise = false;
  private boolean pendingLower = false;
  /**
   * Guards render so the world matrix is multiplied into the transforms once per placement; update
   * clears it after re-placing the wheel model.
   */
  private boolean worldApplied = false;

  private final WheelSet owner;
  private boolean isFront;
  private boolean isRear;
  private final boolean ignoreModels;

  /**
   * Resolves the spec from the owner's world type, so owner.world must already be assigned when a
   * wheel is built.
   */
  public Wheel(WheelSet owner, int index, boolean isFront, boolean isRear, boolean ignoreModels) {
    this.owner = owner;
    this.isFront = isFront;
    this.isRear = isRear;
    this.ignoreModels = ignoreModels;
    this.setSpec(TrackPiece.byName(owner.world.type));
  }

  public float getRadius() {
    return this.radius;
  }

  public Vector3 getForward() {
    return this.forward;
  }

  public Vector3 getPrevForward() {
    return this.prevForward;
  }

  public Vector3 getContactA() {
    return this.contactA;
  }

  public Vector3 getPrevContactA() {
    return this.prevContactA;
  }

  public float getSpacing() {
    return this.spacing;
  }

  public Vector3 getRight() {
    return this.right;
  }

  public float getDistance() {
    return this.distance;
  }

  public Vector3 getUp() {
    return this.up;
  }

  public Vector3 getPosition() {
    return this.position;
  }

  /**
   * Normalizes height before comparing so the check uses the same degree range as the target; when
   * the wheel is already raised nothing is queued.
   */
  public void raise(boolean instant) {
    this.targetHeight = this.spec.raisedAngle;
    this.height = GeoUtils.normalizeDegrees(this.height);
    this.target = this.targetHeight;
    if (this.targetHeight == this.height) {
      return;
    }
    if (instant) {
      this.height = this.targetHeight;
    } else {
      this.pendingRaise = true;
    }
  }

  /**
   * Mirrors raise but targets the spec's loweredAngle.
   */
  public void lower(boolean instant) {
    this.targetHeight = this.spec.loweredAngle;
    this.height = GeoUtils.normalizeDegrees(this.height);
    this.target = this.targetHeight;
    if (this.targetHeight == this.height) {
      return;
    }
    if (instant) {
      this.height = this.targetHeight;
    } else {
      this.pendingLower = true;
    }
  }

  public boolean isRaised() {
    // Without a hub, or when both angles match, there is nothing to animate, so the wheel counts
    // as raised.
    return this.hubModel == null || this.spec.raisedAngle == this.spec.loweredAngle || this.height == this.spec.raisedAngle;
  }

  public void render(Renderer renderer) {
    if (this.wheelModel == null) {
      return;
    }
    // Without the flag, every frame would multiply the world matrix into the transform again and
    // compound it.
    if (owner.world.getWorld().isShowTerrain() && !this.worldApplied) {
      this.wheelModel.transform.mulLeft(owner.world.getWorld().getWorldMatrix());
      if (this.hubModel != null) {
        this.hubModel.transform.mulLeft(owner.world.getWorld().getWorldMatrix());
      }
      this.worldApplied = true;
    }
    renderer.render(this.wheelModel);
    if (this.hubModel != null) {
      renderer.render(this.hubModel);
    }
  }

  /**
   * With ignoreModels set, both models stay null, so render does nothing, hub logic is skipped and
   * isRaised reports true.
   */
  public void setWheelModel(ModelInstance model) {
    if (!this.ignoreModels) {
      this.wheelModel = model;
    }
  }

  public void setHubModel(ModelInstance model) {
    if (!this.ignoreModels) {
      this.hubModel = model;
    }
  }

  /**
   * Called by WheelSet when the wheel enters a new segment: it copies the current angles,
   * normalized, into the lift and target fields and clears sampleX to NaN.
   */
  public void saveState() {
    this.target = GeoUtils.normalizeDegrees(this.targetHeight);
    this.lift = GeoUtils.normalizeDegrees(this.height);
    this.sampleX = Float.NaN;
    this.liftB = GeoUtils.normalizeDegrees(this.heightB);
    this.targetLiftB = GeoUtils.normalizeDegrees(this.targetB);
  }

  /**
   * Order matters: onWheel, place the wheel, pick targets, animate, copy to a channel, place the
   * hub, then the velocity.
   */
  public void update(Game game) {
    // The spec hook runs first so it can change wheel state before anything is placed or animated.
    this.spec.onWheel(this);

    // Place the wheel model.
    if (this.wheelModel != null) {
      // Placing overwrites the transform, so the world matrix has to be applied again on the next
      // render.
      this.worldApplied = false;
      ShapeDrawer.placeModel(this.wheelModel, 1f, this.position, this.forward, this.up, this.right, -this.spec.baseHeight, 0f);
    }

    // Decide if a rotation gesture should start.
    boolean hasLift = false;
    // Targets are chosen only while the train moves faster than 0.2 in either direction and no
    // gesture is running.
    if (Math.abs(this.owner.getSpeed()) > .2f && this.endTime == -1f) {
      // hasLift becomes true only when the target actually changes to the forced angle, so the
      // forced angle starts one gesture rather than one every frame.
      if (this.spec.hasForcedAngle && this.targetHeight != this.spec.forcedAngle) {
        hasLift = true;
        this.targetHeight = this.spec.forcedAngle;
        this.target = this.targetHeight;
      } else if (this.hubModel != null && this.segment != null && this.segment.type != 4) {
        float seg_target = this.spec.getMidHeight(this.owner.world, this);
        if (!Float.isNaN(seg_target)) {
          this.target = seg_target;
        }
        float seg_lift = this.spec.getLeadHeight(this.owner.world, this);
        if (!Float.isNaN(seg_lift)) {
          this.targetHeight = seg_lift;
        }
      }
    }
    // Save previous values.
    this.lastHeight = this.height;
    this.lastLift = this.lift;

    if (this.hubModel != null) {

      // Start drive sequence if needed, consuming pending inputs.
      if ((this.pendingLower || this.pendingRaise || hasLift) && this.endTime == -1f) {
        this.startTime = game.time;
        // A gesture lasts 4 units of game.time.
        this.endTime = this.startTime + 4f;
        this.pendingLower = false;
        this.pendingRaise = false;
        this.startHeight = this.height;
      }

      if (this.endTime != -1f) {
        // Animate over the set duration.
        if (game.time >= this.endTime) {
          // Finish and settle.
          this.height = this.targetHeight;
          this.lift = this.height;
          this.startTime = -1f;
          this.endTime = -1f;
        } else {
          // Phase in [0..1] for the gesture window.
          float gesture_phase = (game.time - this.startTime) / (this.endTime - this.startTime);
          float eased        = GeoUtils.bernsteinSum(2, gesture_phase);
          this.height = this.startHeight + eased * (this.targetHeight - this.startHeight);
          this.lift   = this.height;
          this.target = this.height;
        }
      } else {
        // No active gesture: ease toward the targets.
        this.height += GeoUtils.normalizeDegrees(this.targetHeight - this.height) * Math.min(1, game.deltaTime * this.spec.angleSpeed);
        // Snapping within 0.001 makes height hit the target exactly, which isRaised compares with
        // ==.
        if (Math.abs(this.targetHeight - this.height) < .001f) {
          this.height = this.targetHeight;
        }
        this.lift += GeoUtils.normalizeDegrees(this.target - this.lift) * Math.min(1, game.deltaTime * this.spec.angleSpeed);
      }

      // Write the result to one of the two channels.
      if (this.spec.swapChannels) {
        this.targetB = this.height;
        this.targetLiftB = this.lift;
      } else {
        this.heightB = this.height;
        this.liftB = this.lift;
      }
    }

    // Place the hub model for both channels.
    if (this.hubModel != null) {
      // The old contact points are kept before both placements write new ones into contactA and
      // contactB.
      this.prevContactA.set(this.contactA);
      this.prevContactB.set(this.contactB);

      ShapeDrawer.placeModelWithRotation(
        this.hubModel, 1f,
        this.position, this.forward, this.up, this.right,
        this.spec.hubForwardOffset, -this.spec.baseHeight + this.spec.hubUpOffset,
        this.liftB, this.targetLiftB, this.contactB
      );
      // Both calls place the same hubModel; the first passes the targetLiftB pair with contactB,
      // and the second passes the heightB pair with contactA.
      ShapeDrawer.placeModelWithRotation(
        this.hubModel, 1f,
        this.position, this.forward, this.up, this.right,
        this.spec.hubForwardOffset, -this.spec.baseHeight + this.spec.hubUpOffset,
        this.heightB, this.targetB, this.contactA
      );
    }

    // Rate of change of height.
    this.velocity = (this.height - this.lastHeight) / game.deltaTime;
  }

  /**
   * A wheel that is both front and rear takes the front branch; middle wheels always get a hub,
   * while end wheels get one only when the spec's flag allows it.
   */
  public void setSpec(TrackPiece spec) {
    this.spec = spec;
    if (this.isFront) {
      this.setWheelModel(spec.getModelA().createInstance());
      if (this.spec.frontHasHub) {
        this.setHubModel(spec.getEmptyModel().createInstance());
      } else {
        this.setHubModel(null);
      }
      this.spacing = spec.trackColor[0];
      this.radius = spec.supportColor[0];
    } else if (this.isRear) {
      this.setWheelModel(spec.getModelC().createInstance());
      if (this.spec.rearHasHub) {
        this.setHubModel(spec.getEmptyModel().createInstance());
      } else {
        this.setHubModel(null);
      }
      this.spacing = spec.trackColor[2];
      this.radius = spec.supportColor[2];
    } else {
      this.setWheelModel(spec.getModelB().createInstance());
      this.setHubModel(spec.getEmptyModel().createInstance());
      this.spacing = spec.trackColor[1];
      this.radius = spec.supportColor[1];
    }
  }

  /**
   * The previous position and axes are copied before sampling, so the prev getters return the last
   * frame's values; right is filled from getLeftAt.
   */
  public void moveTo(float distance) {
    this.distance = distance;
    this.prevPosition.set(this.position);
    this.prevUp.set(this.up);
    this.prevRight.set(this.right);
    this.prevForward.set(this.forward);
    this.owner.world.getTrackPosition(this.position, distance);
    this.owner.world.getNormalAt(this.up, distance);
    this.owner.world.getLeftAt(this.right, distance);
    this.owner.world.getDirectionAt(this.forward, distance);
  }

  public boolean hasHubModel() {
    return this.hubModel != null;
  }
}
