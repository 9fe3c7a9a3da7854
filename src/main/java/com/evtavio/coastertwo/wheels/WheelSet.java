/*
 * Moves a train of wheels along a looping track and works out its speed each frame. createWheels
 * builds the wheels and sums their lengths. update advances and wraps the position, then places
 * each wheel further back by its spacing and radius, moves and updates it, and gathers the segment
 * types under it. Speed then comes from average slope under gravity, world friction, and one of
 * the drive, chain or brake rules, followed by looped and one-shot audio and the countdown timers.
 * pressBrake and pressThrottle raise or lower every wheel and queue a sound that the next update
 * plays.
 */
package com.evtavio.coastertwo.wheels;

import app.Game;
import app.camera.Renderer;
import app.geometry.GeoUtils;

import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.rig.TrackSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WheelSet {

  private final List<Wheel> wheels = new ArrayList<>();
  private float position = 0;
  private float length = 0;
  private float speed = 1f;
  private String soundEvent = null;
  /**
   * The timers count down by slt each update; a press only queues its sound when its timer is at
   * or below 0 and then sets it to 10, so repeated presses within that time stay silent.
   */
  private float brakeTimer = 0;
  private float throttleTimer = 0;
  private float alertTimer = 0;
  private TrackPiece spec;
  public boolean moving;
  public Map<TrackSegment, Integer> segmentCounts = new HashMap<>();
  private boolean onSurface = false;
  private final boolean simplified;
  public final Coaster world;

  public WheelSet(Coaster world, boolean simplified) {
    this.world = world;
    this.simplified = simplified;
    setSpec(TrackPiece.byName(world.type));
  }

  /**
   * Wraps any index, for example index -1 with 5 wheels gives 4; the set needs at least one wheel.
   */
  public Wheel getWheel(int index) {
    while (index < 0) {
      index += this.wheels.size();
    }
    return this.wheels.get(index % this.wheels.size());
  }

  /**
   * position is the train's centre, so the start is half the length behind it.
   */
  public float getStartPosition() {
    return this.position - length / 2f;
  }

  public float getPosition() {
    return this.position;
  }

  public float getLength() {
    return this.length;
  }

  public float getSpeed() {
    return this.speed;
  }

  public boolean isOnSurface() {
    return this.onSurface;
  }

  public boolean pressBrake(boolean instant) {
    if (this.brakeTimer <= 0) {
      if (!instant) {
        this.soundEvent = this.spec.supportMaterial;
      }
      this.brakeTimer = 10;
    }
    for (int i = 0; i < this.wheels.size(); i++) {
      wheels.get(i).raise(instant);
    }
    return false;
  }

  public boolean pressThrottle(boolean instant) {
    if (this.throttleTimer <= 0) {
      if (!instant) {
        this.soundEvent = this.spec.secondaryMaterial;
      }
      this.throttleTimer = 10;
    }
    for (int i = 0; i < this.wheels.size(); i++) {
      wheels.get(i).lower(instant);
    }
    return false;
  }

  public boolean allRaised() {
    for (int i = 0; i < this.wheels.size(); i++) {
      if (!wheels.get(i).isRaised()) {
        return false;
      }
    }
    return true;
  }

  public void render(Renderer renderer) {
    for (int i = 0; i < this.wheels.size(); i++) {
      wheels.get(i).render(renderer);
    }
  }

  public void reset() {
    this.brakeTimer = 0;
    this.throttleTimer = 0;
    this.alertTimer = 0;
    segmentCounts.clear();
  }

  /**
   * One wheel per car, plus one more for each end whose spec has no hub; for example, 3 cars with
   * no front hub but a rear hub give 4 wheels. The first wheel is front and the last is rear, so a
   * single wheel is both.
   */
  public void createWheels(int length) {
    this.wheels.clear();
    int numWheels = this.spec.frontHasHub ? length : length + 1;
    numWheels = this.spec.rearHasHub ? numWheels : numWheels + 1;
    this.length = 0;
    boolean isFront = true;
    boolean isRear;
    for (int i = 0; numWheels > 0; i++) {
      isRear = --numWheels == 0;
      Wheel wheel = new Wheel(this, i, isFront, isRear, simplified);
      this.wheels.add(wheel);
      this.length += Math.abs(wheel.getRadius()) + Math.abs(wheel.getSpacing());
      isFront = false;
    }
  }

  public void setPosition(float position1) {
    this.position = position1;
  }

  public void setSpeed(float distance) {
    this.speed = distance;
  }

  /**
   * slt scales movement, forces and timers; sbt only reaches startHold.
   */
  public void update(Game game, float sbt, float slt) {
    this.position += this.speed * slt;
    this.position = world.wrapLength(this.position);
    this.onSurface = false;
    if (this.speed != 0) {
      this.moving = false;
    }
    world.segmentAt(this.position);

    // Tracks the running offset: with spacing 0.5 and radius 0.5, wheel 0 sits at offset 0 and
    // wheel 1 at -1.0.
    float trackSpacing = this.wheels.get(0).getSpacing();
    float cameraHeightVec = 0;
    float maxSpeed = -1;
    float chainSpeed = -1;
    float surfaceFriction = -1;
    float acceleration = 0;
    float friction = -1;
    // Once a type 2 segment is seen before any friction, type 4 segments are ignored.
    boolean skipType4 = false;
    boolean hasFriction = false;
    boolean onChain = false;

    for (int i = 0; i < this.wheels.size(); i++) {
      final Wheel w = this.wheels.get(i);
      trackSpacing -= w.getSpacing();
      final float relative = world.wrapLength(this.position + trackSpacing);
      w.moveTo(relative);
      final TrackSegment overlap = world.segmentAt(relative);
      // Every segment under a wheel is linked to this set on each frame.
      overlap.getControlState(simplified).setSection(this);
      // On entering a new segment, the wheel's start values and angles are recorded (normalized
      // when the segment has rotationReduceSpinning) before saveState runs.
      if (overlap != w.segment) {
        w.sampleX = w.startPos = w.initialPos;
        w.startLift = overlap.rotationReduceSpinning ? GeoUtils.normalizeDegrees(w.heightB) : w.heightB;
        w.startDrop = overlap.rotationReduceSpinning ? GeoUtils.normalizeDegrees(w.targetB) : w.targetB;
        w.height = overlap.rotationReduceSpinning ? GeoUtils.normalizeDegrees(w.height) : w.height;
        w.saveState();
      } // change in segment
      w.segment = overlap;
      w.trackPosition = relative;
      w.update(game);
      // forward.y is negative downhill, so the sum grows when the train points down and speeds it
      // up.
      cameraHeightVec -= w.getForward().y;
      trackSpacing -= w.getRadius();

      // Type 2 and 4 add drive acceleration and target speed, each kept by larger magnitude, until
      // friction is found; they then fall into type 3, which overwrites the friction values. Type
      // 1 is chain or hold, and later wheels override earlier friction values.
      int overlapType = overlap.type;
      if (overlapType == 4 && skipType4) {
        continue;
      }
      switch (overlapType) {
        case 2:
          if (!hasFriction) {
            skipType4 = true;
          }
          // fall through
        case 4:
          if (!hasFriction) {
            acceleration = GeoUtils.maxAbs(overlap.getControlState(simplified).acceleration, acceleration);
            maxSpeed = GeoUtils.maxAbs(overlap.getControlState(simplified).targetSpeed, maxSpeed);
          }
          // fall through
        case 3:
          friction = overlap.getControlState(simplified).deceleration;
          surfaceFriction = overlap.getControlState(simplified).brakeForce;
          if (friction != -1) {
            hasFriction = true;
          }
          break;

        case 1:
          if (overlap.getControlState(simplified).holding) {
            friction = 0.71355754f;
            surfaceFriction = 0;
          } else {
            chainSpeed = overlap.chainSpeed;
          }
          onChain = true;
          break;
        default:
          break;
      }
    }
    // Averages over the wheels: a forward.y sum of -0.4 over 4 wheels with gravity 9.81 gives
    // 0.981.
    cameraHeightVec *= (world.gravity / this.wheels.size());
    float nextSpeed = this.speed;
    nextSpeed += cameraHeightVec * slt;
    // World friction is per thousand and the factor is clamped at 0; friction 10 with slt 0.1
    // keeps 0.999 of the speed.
    nextSpeed *= Math.max(0, 1 - world.friction * slt / 1000);
    // When drive and chain both apply, the higher one wins; on a tie the drive is kept.
    if (maxSpeed != -1 && chainSpeed != -1) {
      if (maxSpeed >= chainSpeed) {
        chainSpeed = -1;
      } else {
        maxSpeed = -1;
      }
    }
    // Example: speed 2, slt 0.5, acceleration 1 and maxSpeed 10 give min(6.905, 10), and the
    // gravity result is kept if it is larger.
    if (maxSpeed != -1) {
      if (acceleration >= 0) {
        nextSpeed = Math.max(nextSpeed, Math.min(this.speed + slt * acceleration * 9.81f, maxSpeed));
      } else {
        nextSpeed = Math.min(nextSpeed, Math.max(this.speed + slt * acceleration * 9.81f, -maxSpeed));
      }
      this.speed = nextSpeed;
    } else if (chainSpeed != -1) {
      // A chain only pulls a train at or under its speed, adding 3 per unit up to chainSpeed;
      // faster trains keep the gravity result.
      if (this.speed <= chainSpeed && nextSpeed <= chainSpeed) {
        nextSpeed = Math.min(chainSpeed, this.speed + 3 * slt);
      }
      this.speed = nextSpeed;
    } else if (surfaceFriction != -1) {
      this.onSurface = true;
      // Brakes ignore the gravity result at or above brakeForce and slow by friction × 9.81 per
      // unit, never going below brakeForce.
      if (this.speed >= surfaceFriction) {
        // Braking stops at brakeForce; when it reaches 0, every wheel's segment is told the train
        // stopped.
        this.speed = Math.max(surfaceFriction, this.speed - slt * friction * 9.81f);
        if (this.speed <= 0) {
          this.speed = 0;
          for (int i = 0; i < this.wheels.size(); i++) {
            world.segmentAt(this.wheels.get(i).getDistance()).getControlState(simplified).startHold(game, sbt);
          }
        }
      } else {
        nextSpeed = Math.min(nextSpeed, surfaceFriction);
        this.speed = nextSpeed;
      }
    } else {
      // Nothing special.
      this.speed = nextSpeed;
    }

    // Speed above 0.2 keeps refreshing the timer, so the release sound fires only after it runs
    // out while the train still moves or starts moving again.
    if (Math.abs(this.speed) > .2f) {
      this.alertTimer = 10;
    }
    if (Math.abs(this.speed) > 0 && alertTimer >= 0) {
      alertTimer = Math.max(alertTimer, 0.01f);
    }
    if (alertTimer <= 0 && Math.abs(this.speed) > 0) {
      soundEvent = spec.releaseSound;
      alertTimer = 10;
    }

    if (!game.getAudio()
             .isDisabled() && !simplified) {
      // Sounds play from the middle wheel, index 2 of 5.
      Wheel wheel = this.wheels.get(this.wheels.size() / 2);
      int frame = game.frameCount;
      game.getAudio().isDisabled();
      // The looped sounds are refreshed every fifth frame; speed 16 gives click pitch 1.1 and
      // volume 0.4096.
      if (frame % 5 == 0) {
        float clickPitch = GeoUtils.clamp((float) (Math.abs(this.speed) / 32) + 0.6f, 0.3f, 3.1f);
        float clickVolume = GeoUtils.clamp((float) Math.pow(Math.abs(this.speed) / 50, 2) * 4f, 0f,
                                           1f);
        game.getAudio()
            .playLooped(this, spec.trackMaterial, wheel.getPosition(),
                              clickVolume, clickPitch);
        if (onChain) {
          float windPitch = GeoUtils.clamp((float) (Math.abs(this.speed) / 20) + 0.9f, 0.30f, 2.10f);
          // The chain volume peaks at 0.5 at speed 5 and falls to 0 at 0 and 10; above speed 5 it
          // never drops below 0.05.
          float windVolume = GeoUtils.clamp((1f - Math.abs(Math.abs(this.speed) - 5f) / 5f) * 0.5f, 0f,
                                            0.5f);
          if (this.speed > 5 && windVolume < 0.05f) {
            windVolume = 0.05f;
          }
          game.getAudio()
              .playLooped(this, spec.chainMaterial, wheel.getPosition(),
                                windVolume, windPitch);
        }
      }
      // The queued one-shot plays once and is cleared; with audio disabled or a simplified set it
      // stays queued.
      if (soundEvent != null) {
        game.getAudio()
            .play(this, soundEvent, wheel.getPosition(),
                                   1f, 1f, false);
        soundEvent = null;
      }
    }

    brakeTimer -= slt;
    throttleTimer -= slt;
    alertTimer -= slt;
  }

  /**
   * Rebuilds the wheels for world.numCars; each wheel loads its models from world.type instead of
   * the spec passed here.
   */
  public void setSpec(TrackPiece spec) {
    this.spec = spec;
    createWheels(world.numCars);
  }
}
