/*
 * Builds the meshes for one coaster track style: rails, sleepers, a spine whose depth can taper,
 * catwalks, tunnels, a station profile and brake fins. It also places supports and braces against
 * the terrain. The TrackMeshBuilder callbacks (addSides, addSleepers, addMeshes, addDetails) read
 * the segment held by the builder and add shapes at distances stepped from the shared stepLength.
 * The profile polygons railMesh and stationMesh come from buildRailMesh and onThresholdChanged,
 * using the dimension fields set at construction. With the thick-spine option, buildSupports first
 * runs findSupportPoint, which finds the drop after a chain or launch climb, braces it, calls
 * placeSupports along it and returns that section's range for the support builder.
 */
package com.evtavio.coastertwo.f.i.trains;

import app.Game;
import app.camera.ModelBuilderBase;
import app.camera.TubeBuilder;
import app.geometry.GeoUtils;
import app.geometry.Ray;
import app.util.Pair;
import app.pool.VectorPool;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.IntMap;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.editor.Terrain;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;
import com.evtavio.coastertwo.rig.TrackSegment;
import com.evtavio.coastertwo.game.mesh.supports.CatwalkMeshBuilder;
import com.evtavio.coastertwo.track.supports.ExtraShapes;
import com.evtavio.coastertwo.track.supports.SupportMeshBuilder;
import com.evtavio.coastertwo.track.supports.TunnelMeshBuilder;

import java.util.ArrayList;
import java.util.List;

public abstract class TrainModelBase extends TrackPiece {
    /**
     * Profile dimensions read by the mesh methods. With the constructor's halfWidth of 0.6 and
     * baseHeight of 1.35, addSides puts each rail tube at x = ±0.6, y = -1.35 with radius 0.08.
     */
    protected float railRadius = 0.08f;
    protected float bogieHeight = 0.7f;
    protected float trackDepth = 0.22f;

    /**
     * addMeshes lowers the spine's bottom edge by scale × braceDrop below trackDepth, and
     * findSupportPoint builds boxes 2 × braceDrop deep. With the defaults that is -0.22 - 1.2 =
     * -1.42.
     */
    protected float braceDrop = 0.6f;
    protected float floorY = -1.02f;

    protected float extrasWidth = 1.0f;

    protected float lowerSpineDepth = 0.25f;
    protected float plateHalfWidth = 0.1f;
    protected float railTaper = 0.8f;
    protected float supportRadius = 0.32f;
    protected float tabDepth = 0.1f;
    /**
     * Both polygons stay null until buildRailMesh and onThresholdChanged assign them; addSleepers
     * and the station case of addDetails pass them on as they are.
     */
    protected TrackMeshBuilder.PolygonShape railMesh;
    protected TrackMeshBuilder.PolygonShape stationMesh;
    /**
     * Scratch vectors used only by findSupportPoint. They are instance fields, so concurrent calls
     * would overwrite each other, which is why that method locks on this.
     */
    Vector3 prevPosition = new Vector3();
    Vector3 currentPosition = new Vector3();
    Vector3 tangent = new Vector3();
    Vector3 samplePosition = new Vector3();

    /**
     * Delegates with generateSpine set to false.
     */
    public TrainModelBase(Game game, String id, String trackLabel) {
        this(game, id, trackLabel, false);
    }

    /**
     * Overrides the inherited layout values after the superclass constructor runs. It also fills
     * frontTypes and rearTypes with the same six part types, in the same order.
     */
    public TrainModelBase(Game game, String id, String trackLabel, boolean generateSpine) {
        super(game, id, trackLabel, generateSpine);
        halfWidth = 0.6f;
        stepLength = 1.3f;
        baseHeight = 1.35f;
        railX = 0.242f;
        trackRadius = 2.9f;
        brakeBaseY = 0.04f;
        finOffset = 0.06f;
        tireOffset = 0.06f;
        troughOffset = 0.06f;
        chainOffset = 0.05f;
        brakeHalfWidth = 0.18f;
        brakeFinDepth = 0.4f;
        brakeBaseY = -0.1f;
        brakeFinSpan = 0.04f;
        brakeFinHeight = 0.65f;
        finOffsetX = 0.17f;
        finStepY = 0.05f;
        finWidth = 0.16f;
        finTopScale = 0.7f;
        hasSpineTaper = true;
        showSupports = true;
        showTrack = true;

        frontTypes.add(PartEffect.PartType.FRICTION_BRAKE);
        frontTypes.add(PartEffect.PartType.NARROW_MAGNETIC_FINS);
        frontTypes.add(PartEffect.PartType.BROAD_MAGNETIC_FINS);
        frontTypes.add(PartEffect.PartType.DRIVE_TIRE_VERTICAL);
        frontTypes.add(PartEffect.PartType.DRIVE_TIRE_HORIZONTAL);
        frontTypes.add(PartEffect.PartType.CHAIN);

        rearTypes.add(PartEffect.PartType.FRICTION_BRAKE);
        rearTypes.add(PartEffect.PartType.NARROW_MAGNETIC_FINS);
        rearTypes.add(PartEffect.PartType.BROAD_MAGNETIC_FINS);
        rearTypes.add(PartEffect.PartType.DRIVE_TIRE_VERTICAL);
        rearTypes.add(PartEffect.PartType.DRIVE_TIRE_HORIZONTAL);
        rearTypes.add(PartEffect.PartType.CHAIN);
    }

    /**
     * Tries to hang a pair of support arms below the track at one distance along the coaster.
     * Returns true only when both the left and the right ray reach terrain without isPathClearTo
     * reporting true, even if the right arm is then skipped. The callers in findSupportPoint use
     * that result to pick a long or short step to the next try. Every pooled vector and ray
     * obtained here is freed before the single return.
     */
    private boolean placeSupports(Coaster coaster, ModelBuilderBase modelInterface, Terrain sampler, float distanceAlongCoaster) {
        boolean placed;
        Vector3 trackPosition = VectorPool.Vector3Pool.obtain();
        Vector3 trackLeft = VectorPool.Vector3Pool.obtain();
        Vector3 trackDirection = VectorPool.Vector3Pool.obtain();
        Vector3 trackUp = VectorPool.Vector3Pool.obtain();
        Vector3 temp = VectorPool.Vector3Pool.obtain();

        coaster.getTrackPosition(trackPosition, distanceAlongCoaster);
        coaster.getLeftAt(trackLeft, distanceAlongCoaster);
        coaster.getDirectionAt(trackDirection, distanceAlongCoaster);
        coaster.getNormalAt(trackUp, distanceAlongCoaster);
        // The support origin is lowered along the track normal by baseHeight + 1.5 * bogieHeight,
        // which is 1.35 + 1.05 = 2.4 units with the constructor values.
        GeoUtils.addScaledVector(trackPosition, trackUp, -baseHeight - bogieHeight * 1.5f);

        // Each ray starts at the lowered origin and points mostly downward (y = -4), slanting
        // toward the left or toward the right by the track's left vector in x and z.
        Ray rayToLeft = VectorPool.RayPool.obtain();
        Ray rayToRight = VectorPool.RayPool.obtain();

        modelInterface.getPart("supports");

        rayToLeft.set(trackPosition, trackLeft.x, -4, trackLeft.z);
        rayToRight.set(trackPosition, -trackLeft.x, -4, -trackLeft.z);

        // On steep descents the horizontal part of the track direction, scaled by 0.2, is
        // subtracted from both rays, so they lean back against travel. For example, a direction of
        // (0.6, -0.8, 0) becomes (0.12, 0, 0), and the left ray's x drops by 0.12.
        if (trackDirection.y < -0.5f) {
            trackDirection.y = 0;
            trackDirection.scl(0.2f);
            rayToLeft.getDirection().sub(trackDirection);
            rayToRight.getDirection().sub(trackDirection);
        }
        placed = false;

        // Only a positive distance counts as a hit. The right side is cast only after the left
        // side has passed its checks.
        float distLeft = sampler.raycastRay(rayToLeft, true);
        if (distLeft > 0) {
            boolean leftBlocked = coaster.isPathClearTo(distanceAlongCoaster, rayToLeft, distLeft);
            boolean leftDropped = false;
            if (leftBlocked) {
                // Retry with the arm pointing straight down
                rayToLeft.setDirection(0, -1, 0);
                distLeft = sampler.raycastRay(rayToLeft, true);
                leftBlocked = coaster.isPathClearTo(distanceAlongCoaster, rayToLeft, distLeft);
                leftDropped = true;
            }
            if (!leftBlocked) {
                float distRight = sampler.raycastRay(rayToRight, true);

                if (distRight > 0) {
                    boolean rightBlocked = coaster.isPathClearTo(distanceAlongCoaster, rayToRight, distRight);
                    boolean rightDropped = false;
                    if (rightBlocked) {
                        rayToRight.setDirection(0, -1, 0);
                        distRight = sampler.raycastRay(rayToRight, true);
                        rightBlocked = coaster.isPathClearTo(distanceAlongCoaster, rayToRight, distRight);
                        rightDropped = true;
                    }
                    if (!rightBlocked) {
                        // The left arm runs from the ray origin to the ground hit, with radius 1.4
                        // × supportRadius (0.448), and gets a footer at the hit point.
                        Vector3 armStart = rayToLeft.getOrigin();
                        rayToLeft.pointAt(temp, distLeft);
                        TubeBuilder.buildCylinder(modelInterface, "supports", armStart, temp, supportRadius * 1.4f, 6, false, 0.2f);
                        rayToLeft.pointAt(temp, distLeft);
                        SupportMeshBuilder.buildFooter(sampler, modelInterface, temp, 1.3f);

                        // The right arm is skipped only when both sides had to fall back to
                        // straight-down rays. In that case the two arms would share the same
                        // vertical line.
                        if ((!rightDropped) || (!leftDropped)) {
                            armStart = rayToRight.getOrigin();
                            rayToRight.pointAt(temp, distRight);
                            TubeBuilder.buildCylinder(modelInterface, "supports", armStart, temp, supportRadius * 1.4f, 6, false, 0.2f);

                            rayToRight.pointAt(temp, distRight);
                            SupportMeshBuilder.buildFooter(sampler, modelInterface, temp, 1.3f);

                            // Long arms get a cross brace. It is placed at 0.4 of the longer
                            // distance along both rays; for example, distLeft 80 and distRight 50
                            // put both ends 32 units out. The brace is built only when
                            // isClearBetween returns false for the two points.
                            if (distLeft > 60 || distRight > 60) {
                                Vector3 leftPoint = VectorPool.Vector3Pool.obtain();
                                Vector3 rightPoint = VectorPool.Vector3Pool.obtain();
                                float dist = Math.max(distLeft, distRight);
                                dist *= 0.4f;
                                rayToLeft.pointAt(leftPoint, dist);
                                rayToRight.pointAt(rightPoint, dist);

                                if (!coaster.isClearBetween(distanceAlongCoaster, leftPoint, rightPoint)) {
                                    TubeBuilder.buildCylinder(modelInterface, "supports", leftPoint, rightPoint, supportRadius * 1.4f, 6, false, 0.2f);

                                    // A second, thinner brace (1.1 × supportRadius) is tried only
                                    // when neither side dropped. leftPoint is first moved to the
                                    // left ground hit, while rightPoint stays at the 0.4 point.
                                    if ((!leftDropped) && (!rightDropped)) {
                                        rayToLeft.pointAt(leftPoint, distLeft);
                                        if (!coaster.isClearBetween(distanceAlongCoaster, leftPoint, rightPoint)) {
                                            TubeBuilder.buildCylinder(modelInterface, "supports", leftPoint, rightPoint, supportRadius * 1.1f, 6, false, 0.2f);
                                        }
                                    }
                                }
                                VectorPool.Vector3Pool.free(leftPoint);
                                VectorPool.Vector3Pool.free(rightPoint);
                            }
                        }
                        placed = true;
                    }
                }
            }
        }

        VectorPool.RayPool.free(rayToLeft);
        VectorPool.RayPool.free(rayToRight);

        VectorPool.Vector3Pool.free(trackPosition);
        VectorPool.Vector3Pool.free(trackLeft);
        VectorPool.Vector3Pool.free(trackDirection);
        VectorPool.Vector3Pool.free(trackUp);
        VectorPool.Vector3Pool.free(temp);
        return placed;
    }

    /**
     * Adds the optional extras for one segment. With default visuals, a catwalk goes on the left
     * for isPoweredType segments and on the right for isLimType segments. Otherwise the segment's
     * own catwalk and tunnel flags decide, and tunnels are only ever built from those flags. Each
     * catwalk is built at height -baseHeight - 0.8 × bogieHeight = -1.91, offset ±(halfWidth +
     * 0.7) = ±1.3.
     */
    @Override
    public void addDetails(TrackMeshBuilder trackMeshBuilder, boolean forVisualisation) {
        trackMeshBuilder.getPart("track").setColor(GeoUtils.BLUE);

        TrackSegment segment = trackMeshBuilder.getTrack();
        float totalLength = segment.getLength();

        if ((segment.visualUseDefaults && isPoweredType(segment.type)) || (!segment.visualUseDefaults && segment.visualLeftCatwalk)) {
            CatwalkMeshBuilder.buildTrackMesh(segment.getTrack(), segment, trackMeshBuilder, -baseHeight - bogieHeight * 0.8f, floorY, halfWidth + 0.7f, extrasWidth, forVisualisation);
        }
        if ((segment.visualUseDefaults && isLimType(segment.type)) || (!segment.visualUseDefaults && segment.visualRightCatwalk)) {
            CatwalkMeshBuilder.buildTrackMesh(segment.getTrack(), segment, trackMeshBuilder, -baseHeight - bogieHeight * 0.8f, floorY, -halfWidth - 0.7f, extrasWidth, forVisualisation);
        }
        if (!segment.visualUseDefaults && segment.visualTunnel) {
            TunnelMeshBuilder.buildTunnel(segment.getTrack(), segment, trackMeshBuilder, forVisualisation);
        }

        // Type 4 adds the station profile, passing half the length and the full length. Types 1, 2
        // and 3 add a chain, the launch setting's part type and the brake setting's part type. Any
        // other type adds nothing here.
        switch (segment.type) {
            case 4:
                trackMeshBuilder.addPolygon("station", stationMesh, totalLength * 0.5f, totalLength, false, true);
                break;
            case 1:
                applyPartEffect(PartEffect.PartType.CHAIN, forVisualisation, trackMeshBuilder);
                break;
            case 2:
                applyPartEffect(segment.getLaunchSetting().type, forVisualisation, trackMeshBuilder);
                break;
            case 3:
                applyPartEffect(segment.getBrakeSetting().type, forVisualisation, trackMeshBuilder);
                break;
        }
    }

    @Override
    protected void onThresholdChanged() {
        // This is a closed profile, symmetric in x, that is rebuilt whenever the threshold
        // changes. Its lower edge sits threshold below baseHeight's lifted level, and it widens by
        // maxSpeedFactor there.
        stationMesh = new TrackMeshBuilder.PolygonShape(new float[]{
                -halfWidth - railSpacing, -baseHeight + tilt + railHeight,
                -halfWidth - railSpacing, -baseHeight + tilt,
                -halfWidth - railSpacing - maxSpeedFactor, -baseHeight + tilt,
                -halfWidth - railSpacing - maxSpeedFactor, -baseHeight + tilt - threshold,
                halfWidth + railSpacing + maxSpeedFactor, -baseHeight + tilt - threshold,
                halfWidth + railSpacing + maxSpeedFactor, -baseHeight + tilt,
                halfWidth + railSpacing, -baseHeight + tilt,
                halfWidth + railSpacing, -baseHeight + tilt + railHeight
        }, false);
    }

    /**
     * With the thick-spine option on both this piece and the coaster, supports are limited to the
     * range that findSupportPoint returns in point.x and point.y. When no section is found, that
     * range is (-1, -1). Otherwise every support is built by buildSupports over the whole coaster.
     */
    @Override
    public void buildSupports(Coaster coaster, Terrain terrain, ModelBuilderBase modelBuilderBase) {
        if (hasThickSpineOption && coaster.hyperThickSpine) {
            Vector3 point = VectorPool.Vector3Pool.obtain();
            findSupportPoint(point, coaster, modelBuilderBase, terrain);
            SupportMeshBuilder.buildSupportsInRange(coaster, terrain, modelBuilderBase,
                    baseHeight, supportRadius, 12, false, point.x, point.y, 21.599998f, -1);
            VectorPool.Vector3Pool.free(point);
        } else {
            SupportMeshBuilder.buildSupports(coaster, terrain, modelBuilderBase,
                    baseHeight, supportRadius, 12, false);
        }
    }

    /**
     * Lays one railMesh cross-section per step along the segment. The step comes from
     * stepSizeFor(stepLength, length), and the loop stops half a step before the end so that no
     * section lands right at it. If the step were 1.3 on a length of 13, sections would go at 0,
     * 1.3, … 11.7, ten in all, because 13.0 is not below 12.35. Visualisation passes 0 instead of
     * 0.03 as the fourth argument.
     */
    @Override
    public void addSleepers(TrackMeshBuilder trackMeshBuilder, boolean forVisualisation) {
        TrackSegment segment = trackMeshBuilder.getTrack();
        trackMeshBuilder.getPart("track").setColor(GeoUtils.GREEN);

        float totalLength = segment.getLength();
        float nSteps = GeoUtils.stepSizeFor(stepLength, totalLength);
        for (float currentDistance = 0.0f; currentDistance < totalLength - 0.5f * nSteps; currentDistance += nSteps) {
            trackMeshBuilder.addPolygon("track", railMesh, currentDistance, forVisualisation ? 0f : 0.03f, false, false);
        }
    }

    /**
     * Adds the two rail tubes at x = -halfWidth and +halfWidth, both at y = -baseHeight.
     * Visualisation uses the lighter arguments 8 and 1 in place of 12 and 0.5.
     */
    @Override
    public void addSides(TrackMeshBuilder trackMeshBuilder, boolean forVisualisation) {
        trackMeshBuilder.getPart("track").setColor(GeoUtils.RED);

        trackMeshBuilder.addTiledRing("track", forVisualisation ? 8 : 12, forVisualisation ? 1 : 0.5f, -halfWidth, -baseHeight, railRadius, 0);
        trackMeshBuilder.addTiledRing("track", forVisualisation ? 8 : 12, forVisualisation ? 1 : 0.5f, halfWidth, -baseHeight, railRadius, 0);
    }

    /**
     * Builds the spine as one platform per step. The top edge sits at -trackDepth, and the bottom
     * edge drops by a scale times braceDrop that varies linearly from topScale at the start of the
     * segment to bottomScale at its end.
     */
    @Override
    public void addMeshes(TrackMeshBuilder trackMeshBuilder, boolean forVisualisation) {
        float topScale;
        float bottomScale;

        TrackSegment segment = trackMeshBuilder.getTrack();
        trackMeshBuilder.getPart("track").setColor(GeoUtils.BLUE);

        float totalLength = segment.getLength();
        float nSteps = GeoUtils.stepSizeFor(stepLength, totalLength);

        // With default visuals, both scales follow getTrainRows. Otherwise, spine thickness codes 0
        // to 8 pick top and bottom scales from 1, 1.5 and 2. Unknown codes fall back to 1 and 1.
        if (segment.visualUseDefaults) {
            // Both scales are equal here, so the spine depth stays the same along the segment; for
            // example, 2 rows give a scale of 2.0.
            topScale = this.getTrainRows(segment.type) * 0.5f + 1.0f;
            bottomScale = this.getTrainRows(segment.type) * 0.5f + 1.0f;
        } else {
            switch (segment.visualSpineThickness012) {
                case 0:
                default:
                    topScale = 1;
                    bottomScale = 1;
                    break;
                case 1:
                    topScale = 1.5f;
                    bottomScale = 1.5f;
                    break;
                case 2:
                    topScale = 2;
                    bottomScale = 2;
                    break;
                case 3:
                    topScale = 1;
                    bottomScale = 1.5f;
                    break;
                case 4:
                    topScale = 1;
                    bottomScale = 2;
                    break;
                case 5:
                    topScale = 1.5f;
                    bottomScale = 2;
                    break;
                case 6:
                    topScale = 2;
                    bottomScale = 1.5f;
                    break;
                case 7:
                    topScale = 2;
                    bottomScale = 1;
                    break;
                case 8:
                    topScale = 1.5f;
                    bottomScale = 1;
                    break;
            }
        }

        // Each platform joins the scales at its two ends. For instance, with topScale 1,
        // bottomScale 2, length 10 and step 1, the first bottom edge runs from -0.22 - 0.6 = -0.82
        // to -0.22 - 0.66 = -0.88. The last two flags mark the first platform and any platform
        // starting within 1.5 steps of the end.
        for (float currentDistance = 0.0f; currentDistance < totalLength - nSteps * 0.5f; currentDistance += nSteps) {
            float topScaly0 = (currentDistance / totalLength) * (bottomScale - topScale) + topScale;
            float topScaly1 = ((currentDistance + nSteps) / totalLength) * (bottomScale - topScale) + topScale;
            trackMeshBuilder.addPlatform("track",
                    railX, -trackDepth, -railX, -trackDepth - topScaly0 * braceDrop, currentDistance,
                    railX, -trackDepth, -railX, -trackDepth - topScaly1 * braceDrop, currentDistance + nSteps,
                    GeoUtils.BLUE, GeoUtils.BLACK, false,
                    currentDistance == 0,
                    currentDistance > totalLength - nSteps * 1.5f);
        }
    }

    /**
     * Runs the inherited setup first, then stores a friction-brake effect made of four prisms. Two
     * blue "track" fins are mirrored across x from finOffsetX to finOffsetX + finWidth, and two
     * black "extras" pads are mirrored from brakeHalfWidth to brakeHalfWidth + brakeFinSpan. put
     * replaces any effect already held under the same index, so the superclass's entry for this
     * type, if any, is overridden.
     */
    @Override
    public void initPartEffects() {
        super.initPartEffects();

        IntMap<PartEffect> effects = partEffects;
        PartEffect.PartType type = PartEffect.PartType.FRICTION_BRAKE;
        ExtraShapes ex = new ExtraShapes(type, this.brakeBaseY + 0.04f);
        ex.addRectPrism("track", true, GeoUtils.BLUE,
                this.finOffsetX + this.finWidth, this.finOffsetX, -this.brakeBaseY + this.finStepY, -this.brakeBaseY, this.finTopScale, true);
        ex.addRectPrism("extras", true, GeoUtils.BLACK,
                this.brakeHalfWidth + this.brakeFinSpan, this.brakeHalfWidth, -this.brakeBaseY, -this.brakeBaseY - this.brakeFinDepth, this.brakeFinHeight, true);
        ex.addRectPrism("track", true, GeoUtils.BLUE,
                -this.finOffsetX, -this.finOffsetX - this.finWidth, -this.brakeBaseY + this.finStepY, -this.brakeBaseY, this.finTopScale, true);
        ex.addRectPrism("extras", true, GeoUtils.BLACK,
                -this.brakeHalfWidth, -this.brakeHalfWidth - this.brakeFinSpan, -this.brakeBaseY, -this.brakeBaseY - this.brakeFinDepth, this.brakeFinHeight, true);
        effects.put(type.index, ex);
    }

    /**
     * Builds the closed eight-point cross-section used for each sleeper. It runs from the left
     * rail (y = -baseHeight ± railRadius × railTaper, ±0.064 by default) down to the spine bottom
     * at ±railX, -baseHeight - lowerSpineDepth (-1.6), then up to the right rail. It closes
     * through the centre plate at ±plateHalfWidth, -baseHeight - tabDepth (-1.45).
     */
    public void buildRailMesh() {
        railMesh = new TrackMeshBuilder.PolygonShape(new float[]{
                -halfWidth, -baseHeight + railRadius * railTaper,
                -halfWidth, -baseHeight - railRadius * railTaper,
                -railX, -baseHeight - lowerSpineDepth,
                railX, -baseHeight - lowerSpineDepth,
                halfWidth, -baseHeight - railRadius * railTaper,
                halfWidth, -baseHeight + railRadius * railTaper,
                plateHalfWidth, -baseHeight - tabDepth,
                -plateHalfWidth, -baseHeight - tabDepth
        }, false);
    }

    /**
     * Braces the first drop that follows a chain or launch climb and places supports along it.
     * Method is synchronized.
     *
     * @return {@code out} holding the start and end distances of that section in x and y, or (-1, -1) when none is found
     */
    public Vector3 findSupportPoint(Vector3 out, Coaster coaster, ModelBuilderBase modelInterface, Terrain sampler) {
        synchronized (this) {
            // The first pass scans segments at stepSizeFor steps. highestDistance is the last
            // point on a chain or launch segment where the direction's y was rising and positive.
            // Once y falls after that point, inPeakSegment latches and highestPoint follows each
            // later sample. peaked latches at the first sample whose direction y is rising while
            // still below -0.707, even if that happens before inPeakSegment.
            boolean peaked = false;

            float highestDistance = -1, highestPoint = -1;
            boolean inPeakSegment = false;

            // top and peakHighest record the highest sampled position and its distance along the
            // coaster. They are tracked across every scanned segment, not only the drop.
            float top = -100000.0f, peakHighest = -1;
            for (int index = 0; index < coaster.getSegmentCount(); ++index) {
                TrackSegment segment = coaster.getSegment(index);
                // Segments are skipped only until a chain (1) or launch (2) segment has set
                // highestDistance; after that, every segment is scanned.
                if ((segment.type != 1) && (segment.type != 2) && (highestDistance == -1)) {
                    continue;
                }
                float segmentDistance = segment.getLength();
                float nSteps = GeoUtils.stepSizeFor(stepLength, segmentDistance);

                // currentPosition and prevPosition hold values from getDirectionAt, so every y test
                // below compares the y of successive directions, not heights.
                segment.getDirectionAt(currentPosition, 0.0f);
                for (float distance = nSteps; distance < segmentDistance + nSteps * 0.5f; distance += nSteps) {
                    prevPosition.set(currentPosition);
                    segment.getDirectionAt(currentPosition, distance);
                    segment.getPositionAt(samplePosition, distance);

                    if (samplePosition.y > top) {
                        top = samplePosition.y;
                        peakHighest = segment.getOffset() + distance;
                    }

                    if ((segment.type == 1) || (segment.type == 2)) {
                        if ((currentPosition.y > (prevPosition.y + 1.0e-6))) {
                            if (currentPosition.y > 0) {
                                if (!inPeakSegment) {
                                    highestDistance = segment.getOffset() + distance;
                                }
                            }
                        }
                    }

                    if ((currentPosition.y < prevPosition.y) && (highestDistance != -1)) {
                        inPeakSegment = true;
                    }

                    if (currentPosition.y > (prevPosition.y + 1.0e-6f)) {
                        if ((currentPosition.y < -0.707f) && !peaked) {
                            peaked = true;
                            // This break comes before the highestPoint update below, so
                            // highestPoint keeps the previous sample's distance.
                            break;
                        }
                    }

                    if (inPeakSegment && (!peaked)) {
                        highestPoint = segment.getOffset() + distance;
                        segment.getNormalAt(tangent, distance);
                        // Any sample in the drop whose normal has y ≤ 0 aborts the whole search
                        // with (-1, -1), before any braces or supports are built.
                        if (tangent.y <= 0) {
                            return out.set(-1, -1, 0);
                        }
                    }
                    if (peaked && inPeakSegment) {
                        break;
                    }
                }

                if (peaked && inPeakSegment) {
                    break;
                }
            }

            // Braces and supports are built only when both inPeakSegment and peaked are set. The
            // second pass walks from highestDistance to highestPoint, adding a box per step plus
            // one ramp and footer at each end.
            if (inPeakSegment && peaked) {
                boolean foundStart = false;
                boolean foundEnd = false;

                // Loop over all segments and place braces
                for (int indexPlacement = 0; indexPlacement < coaster.getSegmentCount(); ++indexPlacement) {
                    TrackSegment segmentPlacement = coaster.getSegment(indexPlacement);
                    float segmentDistancePlacement = segmentPlacement.getLength();
                    float nSteps = GeoUtils.stepSizeFor(stepLength, segmentDistancePlacement);

                    float segmentStart = segmentPlacement.getOffset();

                    if (segmentStart + segmentDistancePlacement < highestDistance) {
                        continue;
                    }

                    if ((segmentStart > highestPoint) && foundEnd) {
                        break;
                    }

                    float d = 0.0F;
                    while (d < segmentDistancePlacement - nSteps * 0.5f) {
                        float worldDistance = d + segmentStart;

                        // At highestPoint the ramp is cast forward along the track direction. It
                        // is kept only when the hit distance lies between 0 and 300, exclusive,
                        // and foundEnd stops any more end ramps.
                        if (worldDistance + nSteps * 0.5f > highestPoint) {
                            if (!foundEnd) {
                                float localDistance = highestPoint - segmentStart;
                                segmentPlacement.getDirectionAt(currentPosition, localDistance);
                                segmentPlacement.getNormalAt(tangent, localDistance);

                                // The ray origin is the side point pulled back along the tangent
                                // by baseHeight + trackDepth + 1.5 * braceDrop. With the defaults,
                                // that is 1.35 + 0.22 + 0.9 = 2.47 units. The ray is cast along
                                // the normal.
                                GeoUtils.addScaledVector(segmentPlacement.getPositionAt(prevPosition, localDistance), tangent, -baseHeight - trackDepth - braceDrop * 1.5f);

                                float distance = sampler.raycast(prevPosition, currentPosition, true);
                                if (distance > 0 && distance < 300) {
                                    // A positive length is passed for the end ramp. The start ramp
                                    // below passes a negative one, matching its reversed cast
                                    // direction.
                                    TrackMeshBuilder.addRamp(segmentPlacement, modelInterface, "track", railX + 0.001f, -trackDepth, -railX - 0.001f, -trackDepth - braceDrop * 2, localDistance, distance, GeoUtils.BLUE, GeoUtils.BLACK);

                                    SupportMeshBuilder.buildFooter(sampler, modelInterface, GeoUtils.addScaledVector(prevPosition, currentPosition, distance), 1.5f);
                                }

                                foundEnd = true;
                            }
                            break;
                        }

                        if (worldDistance >= highestDistance) {
                            if (!foundStart) {
                                // At the first step at or after highestDistance, the cast
                                // direction is flipped, so the start ramp reaches back toward the
                                // climb.
                                segmentPlacement.getDirectionAt(currentPosition, d).scl(-1);
                                segmentPlacement.getNormalAt(tangent, d);

                                GeoUtils.addScaledVector(segmentPlacement.getPositionAt(prevPosition, d), tangent, -baseHeight - trackDepth - braceDrop * 1.5f);

                                float distance = sampler.raycast(prevPosition, currentPosition, true);
                                if (distance > 0 && distance < 300) {
                                    TrackMeshBuilder.addRamp(segmentPlacement, modelInterface, "track", railX + 0.001f, -trackDepth, -railX - 0.001f, -trackDepth - braceDrop * 2, d, -distance, GeoUtils.BLUE, GeoUtils.BLACK);

                                    SupportMeshBuilder.buildFooter(sampler, modelInterface, GeoUtils.addScaledVector(prevPosition, currentPosition, distance), 1.5f);
                                }

                                foundStart = true;
                            }
                            // Every step from highestDistance up to half a step before
                            // highestPoint gets a box 2 × braceDrop deep, between x = ±(railX +
                            // 0.001).
                            TrackMeshBuilder.addBox(segmentPlacement, modelInterface, "track", railX + 0.001f, -trackDepth, -railX - 0.001f, -trackDepth - braceDrop * 2, d, d + nSteps, GeoUtils.BLUE, GeoUtils.BLACK);
                        }

                        d += nSteps;
                    }
                }


                // Place supports from the left and right side of the peak
                if (peakHighest != -1) {
                    float currentDistance;
                    // Supports start 28 units past the highest sample and continue up to
                    // highestPoint, stepping 32 after a success and 8 after a failure. With
                    // peakHighest at 100 and highestPoint at 180, the first try is at 128; the
                    // next is at 160 if that try succeeds and at 136 if it fails.
                    for (currentDistance = peakHighest + 4 * 7; currentDistance < highestPoint; currentDistance += placeSupports(coaster, modelInterface, sampler, currentDistance) ? 32 : 8) {
                    }

                    // The backward pass starts 28 units before the highest sample and continues
                    // down to highestDistance, stepping back 40 after a success and 8 after a
                    // failure. Either loop runs zero times when its start already lies outside the
                    // range.
                    for (currentDistance = peakHighest - 4 * 7; currentDistance > highestDistance; currentDistance += placeSupports(coaster, modelInterface, sampler, currentDistance) ? -40 : -8) {
                    }
                }
            }

            // When no peak was found, the reported end becomes the coaster length minus 0.2. The
            // return below uses it only if inPeakSegment was set, in which case the range is
            // returned without any braces having been built.
            if (!peaked) {
                highestPoint = coaster.getLength() - 0.2f;
            }

            return (!inPeakSegment ? out.set(-1, -1, 0) : out.set(highestDistance, highestPoint, 0));
        }
    }

    /**
     * Returns 34 label, part-name and default-colour entries, in a fixed order, through
     * createLabelEntry. spineTop only changes the label shown for the track_spine_2 parts.
     */
    @Override
    public List<Pair<String, Pair<String, Color>>> getPartColors(Coaster coaster) {
        List<Pair<String, Pair<String, Color>>> result = new ArrayList();
        result.add(createLabelEntry(coaster, "Train Trim", "Wings", new Color(0.9f, 0.9f, 0.2f, 0.5f)));
        result.add(createLabelEntry(coaster, "Train Body", "Shell", new Color(0.9f, 0.5f, 0.2f, 0.5f)));
        result.add(createLabelEntry(coaster, "Seats", "Seats", new Color(0.3f, 0.3f, 0.34f, 0.2f)));
        result.add(createLabelEntry(coaster, "Restraints", "Restraints", new Color(0.6f, 0.3f, 0.24f, 0f)));

        result.add(createLabelEntry(coaster, "Train Base", "Base", new Color(0.25f, 0.25f, 0.25f, 0.3f)));
        result.add(createLabelEntry(coaster, "Wheel Chassis", "Wheel_Frame", new Color(0.1f, 0.2f, 0.1f, 0.5f)));
        result.add(createLabelEntry(coaster, "Wheels", "Wheel", new Color(1f, 1f, 1f, 0f)));
        result.add(createLabelEntry(coaster, "Catwalk", "catwalk", new Color(0.5f, 0.5f, 0.5f, 0.5f)));
        result.add(createLabelEntry(coaster, "Chains", "chain", new Color(0.5f, 0.5f, 0.5f, 0.3f)));
        result.add(createLabelEntry(coaster, "Magnetic Fins", "fin", new Color(0.9f, 0.9f, 0.9f, 1f)));
        result.add(createLabelEntry(coaster, "Launch / Brake", "launchbrake", new Color(0.5f, 0.5f, 0.5f, 0.5f)));
        result.add(createLabelEntry(coaster, "Track", "track", new Color(0.96f, 0.2f, 0.2f, 1f)));
        result.add(createLabelEntry(coaster, "Track Rails", "track_rails", new Color(0.96f, 0.2f, 0.2f, 1f)));
        result.add(createLabelEntry(coaster, "Track Braces", "track_brace", new Color(0.96f, 0.2f, 0.2f, 1f)));
        result.add(createLabelEntry(coaster, "Track Spine", "track_spine_1", new Color(0.96f, 0.2f, 0.2f, 1f)));
        result.add(createLabelEntry(coaster, spineTop ? "Track Spine Top" : "Track Spine Bottom", "track_spine_2", new Color(0.96f, 0.2f, 0.2f, 1f)));

        // Adds four entries for each of the suffixes 2 to 5, which is 16 in all. Each part name
        // carries the suffix after a colon.
        for (int i = 2; i <= 5; i++) {
            result.add(createLabelEntry(coaster, "Track Rails " + i, "track_rails:" + i, new Color(0.96f, 0.2f, 0.2f, 1f)));
            result.add(createLabelEntry(coaster, "Track Braces " + i, "track_brace:" + i, new Color(0.96f, 0.2f, 0.2f, 1f)));
            result.add(createLabelEntry(coaster, "Track Spine " + i, "track_spine_1:" + i, new Color(0.96f, 0.2f, 0.2f, 1f)));
            result.add(createLabelEntry(coaster, spineTop ? "Track Spine Top " + i : "Track Spine Bottom " + i, "track_spine_2:" + i, new Color(0.96f, 0.2f, 0.2f, 1f)));
        }
        result.add(createLabelEntry(coaster, "Supports", "supports", new Color(0.4f, 0.4f, 0.4f, 1f)));
        result.add(createLabelEntry(coaster, "Tunnels", "tunnel", new Color(0.5f, 0.5f, 0.5f, 0.2f)));
        return result;
    }
}
