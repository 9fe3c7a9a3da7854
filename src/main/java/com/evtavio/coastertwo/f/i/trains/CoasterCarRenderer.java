/*
 * Builds the rails, cross beams, catwalks, station outline, side strips, trusses and ground towers
 * for one coaster style, using the hooks it overrides from TrackPiece. The per-segment hooks
 * addSides, addSleepers, addDetails and addMeshes each work on builder.getTrack(), and forShadow
 * reduces or skips what they emit. Whole-coaster supports go through buildSupports. When truss
 * supports are on, it first calls computeSupportBounds, which finds two offset ranges, draws
 * trusses and towers along them, and returns the ranges for SupportMesher. Dimensions are
 * protected fields plus inherited values set in the constructor, so a subclass tunes the geometry
 * by changing them; onThresholdChanged rebuilds the station outline from them. Temporary vectors
 * come from VectorPool and are freed before the methods that obtain them return.
 */
package com.evtavio.coastertwo.f.i.trains;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import app.Game;
import app.camera.ModelBuilderBase;
import app.camera.ShapeDrawer;
import app.camera.TubeBuilder;
import app.geometry.GeoUtils;
import app.util.Pair;
import app.pool.VectorPool;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.editor.Terrain;
import com.evtavio.coastertwo.rig.TrackMeshBuilder;
import com.evtavio.coastertwo.rig.TrackSegment;
import com.evtavio.coastertwo.game.mesh.supports.CatwalkMeshBuilder;
import com.evtavio.coastertwo.track.supports.SupportMesher;
import com.evtavio.coastertwo.track.supports.SupportMesher2;
import com.evtavio.coastertwo.track.supports.TunnelMeshBuilder;

import java.util.ArrayList;
import java.util.List;

public abstract class CoasterCarRenderer extends TrackPiece {
	protected TrackMeshBuilder.PolygonShape stationMesh;
	protected boolean drawSupports = true;
	/**
	 * Full width of each main rail's cross-section, centred on ±halfWidth in addSides; with 0.23 a
	 * rail spans halfWidth ± 0.115.
	 */
	protected float trackWidth = 0.23f;
	/**
	 * Depth of the main rails below the centre line, and the top of the cross beams in addDetails
	 * and addSleepers.
	 */
	protected float trackHeight = 0.1f;
	/**
	 * The extraRail and secondRail fields describe optional rail pairs. addSides draws a pair only
	 * when both its width and height are non-zero, so with these zero defaults only the main rails
	 * appear. Their heights also deepen the sleepers through maxOf3.
	 */
	protected float extraRailWidth = 0;
	protected float extraRailHeight = 0;
	/**
	 * Passed unchanged as the last argument of both SupportMesher.buildSupports calls.
	 */
	protected float fadeRange = 0.20f;
	protected float extraRailOffset = 0;
	protected float secondRailWidth = 0;
	protected float secondRailHeight = 0;
	protected float secondRailOffset = 0;
	/**
	 * Extra depth under the low end of every cross beam and sleeper, also handed to SupportMesher.
	 */
	protected float extraDrop = 0.00f;
	/**
	 * Passed to CatwalkMeshBuilder for both catwalk sides.
	 */
	protected float pivotY = -1.26f;
	/**
	 * Used for half the catwalk argument, the support spacing passed to SupportMesher, the reach
	 * of the side strips in addMeshes, and 0.75 of it as the truss half-width.
	 */
	public float carLength = 2.1f;
	/**
	 * Drop along world y, not the track normal, from each strip edge in addMeshes to its lower
	 * twin; it gives the strip its thickness.
	 */
	protected float ropeDrop = 0.15f;

	/**
	 * Added to halfWidth for sleeper ends, strip pivots and the support width given to
	 * SupportMesher; 0.6 + 0.3 puts them 0.9 from the centre line.
	 */
	public float wheelInset = 0.3f;

	/**
	 * Vertical drop between the two ends of each cross beam, before extraDrop is added.
	 */
	protected float extraHeight = 0.1f;
	protected float beamWidth = 0.1f;
	/**
	 * Thickness argument of every truss and tower cylinder, also passed to SupportMesher.
	 */
	protected float beamThickness = 0.14f;
	protected float tileSpacing;
	/**
	 * Chooses SupportMesher2 over TunnelMeshBuilder for tunnel visuals; the constructor sets it
	 * true.
	 */
	protected boolean useSupportMesh2;


	public CoasterCarRenderer(Game game, String id, String modelName) {
		// Delegates with isBlueprint false.
		this(game, id, modelName, false);
	}

	public CoasterCarRenderer(Game game,
						  String id,
						  String modelName,
						  boolean isBlueprint) {
		super(game, id, modelName, isBlueprint);
		new Vector3(0,1,0);
		gravityDown=new Vector3(0, -1, 0);

		// Inherited dimensions used below: halfWidth places the rails, stepLength sets sleeper,
		// beam and strip spacing, and baseHeight is how far strips, catwalks and trusses sit below
		// the track.
		halfWidth = 0.6f;
		stepLength = 0.8f;
		baseHeight = 1.15f;
		railX = 0.00f;
		trackRadius = 2.9f;
		tileSpacing = 0.1f;

		railHeight = -0.8f;
		railSpacing = 0.17f;
		tilt = 0.35f;
		brakeBaseY = 0.08f;
		finOffset = 0.06f;
		tireOffset = 0.06f;
		troughOffset = 0.06f;
		chainOffset = 0.06f;
		hasAdvancedColors = false;
		catwalkAllowed = false;
		useSupportMesh2 = true;
		hasColorSchemes = false;
		hasTrussSupportsOption = true;

		// frontTypes and rearTypes receive the same five part kinds, in the same order.
		frontTypes.add(
				PartEffect.PartType.FRICTION_BRAKE);
		frontTypes.add(
				PartEffect.PartType.NARROW_MAGNETIC_FINS);
		frontTypes.add(
				PartEffect.PartType.DRIVE_TIRE_VERTICAL);
		frontTypes.add(
				PartEffect.PartType.DRIVE_TIRE_HORIZONTAL);
		frontTypes.add(
				PartEffect.PartType.CHAIN);


		rearTypes.add(
				PartEffect.PartType.FRICTION_BRAKE);
		rearTypes.add(
				PartEffect.PartType.NARROW_MAGNETIC_FINS);
		rearTypes.add(
				PartEffect.PartType.DRIVE_TIRE_VERTICAL);
		rearTypes.add(
				PartEffect.PartType.DRIVE_TIRE_HORIZONTAL);
		rearTypes.add(
				PartEffect.PartType.CHAIN);
	}

	/**
	 * Unit vector straight down, assigned only in the constructor. drawGroundSupport uses it for
	 * its terrain raycasts and the isPathClear check, so it must be set before any support is
	 * built.
	 */
	private Vector3 gravityDown;

	// Draws a braced tower from the four top corners down to the terrain unless the
	// path check below the corners succeeds; returns whether the tower was drawn.
	private boolean drawGroundSupport(Coaster trackSystem,
									  ModelBuilderBase builder,
									  Terrain terrain,
									  float offset,
									  Vector3 topA,
									  Vector3 topB,
									  Vector3 topC,
									  Vector3 topD) {

		// Each raycast result is used as the distance down to the ground and lengthened by 0.5, so
		// the legs end below the hit point rather than at it.
		float retY = 0.5f;

		float heightA = terrain.raycast(topA, gravityDown, false) + retY;
		float heightB = terrain.raycast(topB, gravityDown, false) + retY;
		float heightC = terrain.raycast(topC, gravityDown, false) + retY;
		float heightD = terrain.raycast(topD, gravityDown, false) + retY;

		// The clearance check starts midway between topC and topB. When isPathClear returns true,
		// nothing is built and the method returns false.
		Vector3 tmpCheckStart = VectorPool.Vector3Pool.obtain();
		GeoUtils.lerpVectorInto(tmpCheckStart, 0.5f, topC, topB);
		boolean finish = trackSystem.isPathClear(
				offset,
				tmpCheckStart,
				gravityDown,
				1,
				2000f);
		VectorPool.Vector3Pool.free(tmpCheckStart);
		if (!finish) {
			// Working copies are taken so the caller's corner vectors are never changed, even
			// though tops and bottoms are moved while bracing.
			Vector3 topA2 = VectorPool.Vector3Pool.obtain().set(topA);
			Vector3 bottomA = VectorPool.Vector3Pool.obtain().set(topA);

			Vector3 topB2 = VectorPool.Vector3Pool.obtain().set(topB);
			Vector3 bottomB = VectorPool.Vector3Pool.obtain().set(topB);

			Vector3 topC2 = VectorPool.Vector3Pool.obtain().set(topC);
			Vector3 bottomC = VectorPool.Vector3Pool.obtain().set(topC);

			Vector3 topD2 = VectorPool.Vector3Pool.obtain().set(topD);
			Vector3 bottomD = VectorPool.Vector3Pool.obtain().set(topD);


			// Each bottom sits at its own terrain depth, so the four legs can differ in length on
			// sloped ground.
			bottomA.y -= heightA;
			bottomB.y -= heightB;
			bottomC.y -= heightC;
			bottomD.y -= heightD;

			// maxHeight is the lowest top and minHeight the highest bottom, so bracing stays
			// inside the height span all four legs share.
			float maxHeight = Math.min(
					Math.min(topA.y, topB.y),
					Math.min(topC.y, topD.y));
			float minHeight = Math.max(
					Math.max(bottomA.y, bottomB.y),
					Math.max(bottomC.y, bottomD.y));


			// counter alternates the diagonal direction and tells the loop when to start moving
			// the tops.
			int counter = 0;
			TubeBuilder.buildCylinder(builder,
					"supports",
					topB2, bottomB,
					beamThickness,
					3, false, 0);
			TubeBuilder.buildCylinder(builder,
					"supports",
					topA2, bottomA,
					beamThickness,
					3, false, 0);
			TubeBuilder.buildCylinder(builder,
					"supports",
					topD2, bottomD,
					beamThickness,
					3, false, 0);
			TubeBuilder.buildCylinder(builder,
					"supports",
					topC2, bottomC,
					beamThickness,
					3, false, 0);

			// cross braces every 4 units of height
			for (float height = maxHeight; height > minHeight + 4.0f; height -= 4.0f) {
				// Worked example: maxHeight 10 and minHeight 1 give levels at height 10 and 6,
				// with brace rings at y 6 and 2. The loop stops at height 2 because 2 is not above
				// 1 + 4 = 5.
				bottomA.y = bottomB.y = bottomC.y = bottomD.y = height - 4.0f;
				// On the first level the tops keep their own y, so the first diagonals start at
				// the real corner tops; later levels start from the flat height of the ring above.
				if (counter != 0) {
					topA2.y = topB2.y = topC2.y = topD2.y = height;
				}

				// Four horizontal members join the bottom corners in the pairs C-A, D-B, C-D and
				// A-B.
				TubeBuilder.buildCylinder(builder,
						"supports",
						bottomC, bottomA,
						beamThickness,
						3, false, 0);
				TubeBuilder.buildCylinder(builder,
						"supports",
						bottomD, bottomB,
						beamThickness,
						3, false, 0);

				TubeBuilder.buildCylinder(builder,
						"supports",
						bottomC, bottomD,
						beamThickness,
						3, false, 0);
				TubeBuilder.buildCylinder(builder,
						"supports",
						bottomA, bottomB,
						beamThickness,
						3, false, 0);


				// Diagonals swap direction on each level: A to B and C to D on even levels, B to A
				// and D to C on odd ones, giving a zigzag up the tower.
				if (counter % 2 == 0) {
					TubeBuilder.buildCylinder(builder,
							"supports",
							topA2, bottomB,
							beamThickness,
							3, false, 0);
					TubeBuilder.buildCylinder(builder,
							"supports",
							topC2, bottomD,
							beamThickness,
							3, false, 0);
				} else {
					TubeBuilder.buildCylinder(builder,
							"supports",
							topB2, bottomA,
							beamThickness,
							3, false, 0);
					TubeBuilder.buildCylinder(builder,
							"supports",
							topD2, bottomC,
							beamThickness,
							3, false, 0);
				}

				counter++;
			}
			topA2.y = topB2.y = topC2.y = topD2.y = maxHeight;

			VectorPool.Vector3Pool.free(topA2);
			VectorPool.Vector3Pool.free(bottomA);

			VectorPool.Vector3Pool.free(topB2);
			VectorPool.Vector3Pool.free(bottomB);

			VectorPool.Vector3Pool.free(topC2);
			VectorPool.Vector3Pool.free(bottomC);

			VectorPool.Vector3Pool.free(topD2);
			VectorPool.Vector3Pool.free(bottomD);
		}
		// True means a tower was built; computeSupportBounds relies on this to stop attaching
		// further towers once one succeeds.
		return !finish;
	}

	/**
	 * Adds per-segment extras: catwalks, the tunnel or support shell, the station outline, powered
	 * parts chosen by segment type, and cross beams on launch and brake segments.
	 */
	@Override
	public void addDetails(TrackMeshBuilder builder, boolean forShadow) {
		TrackSegment track = builder.getTrack();
		float length = track.getLength();
		builder.getPart("track").setColor(GeoUtils.accentColor);
		// Whether catwalks are allowed is read from the piece registered for the segment's track
		// type, not from this instance's catwalkAllowed, which the constructor sets false.
		if (TrackPiece.byName(track.getTrack()
				.type).catwalkAllowed) {
			// With default visuals, the left catwalk follows isPoweredType and the right one
			// isLimType; otherwise the explicit per-side flags decide. With the defaults the two
			// sides are offset by +1.0 and -1.0 (halfWidth + 0.4).
			if ((track.visualUseDefaults && isPoweredType(track.type)) || (!track.visualUseDefaults && track.visualLeftCatwalk)) {
				CatwalkMeshBuilder.buildTrackMesh(track.getTrack(), track,
						builder, -baseHeight - 0.25f, pivotY,
						halfWidth + 0.40f, carLength * 0.5f, forShadow);
			}
			if ((track.visualUseDefaults && isLimType(track.type)) || (
					!track.visualUseDefaults && track.visualRightCatwalk)) {
				CatwalkMeshBuilder.buildTrackMesh(track.getTrack(), track,
						builder, -baseHeight - 0.25f, pivotY,
						-halfWidth - 0.4f, carLength * 0.5f, forShadow);
			}
		}
		// Tunnel visuals are read only when defaults are turned off.
		if ((!track.visualUseDefaults) && track.visualTunnel) {
			if (useSupportMesh2) {
				SupportMesher2.buildSupports(track.getTrack(), track, builder,
						forShadow);
			}
			else {
				TunnelMeshBuilder.buildTunnel(track.getTrack(), track, builder,
						forShadow);
			}

		}
		int type = track.type;
		// 4: station, 1: chain, 3: brake, 2: launch
		if (type == 4) {
			// stationMesh is assigned only in onThresholdChanged, so that method must have run
			// before a station segment is built.
			builder.addPolygon("station", stationMesh, length * 0.5f, length,
					false, true);
		}
		else if (type == 1) {
			applyPartEffect(PartEffect.PartType.CHAIN, forShadow, builder);
		}
		else if (type == 3) {
			// Brake and launch segments take their part type from the segment's own setting, while
			// chain segments always use CHAIN.
			PartEffect effect = track.getBrakeSetting();
			applyPartEffect(effect.type, forShadow, builder);
		}
		else if (type == 2) {
			PartEffect effect = track.getLaunchSetting();
			applyPartEffect(effect.type, forShadow, builder);
		}
		if (type == 2 || type == 3) {
			// Beams start half a step in, so with a step of 0.8 over length 4 they fall at 0.4,
			// 1.2, 2.0, 2.8 and 3.6. Each runs from (halfWidth, -trackHeight) down to (-halfWidth,
			// extraHeight + extraDrop lower), which is 0.6,-0.1 to -0.6,-0.2 with the defaults.
			float stepSizes = GeoUtils.stepSizeFor(stepLength, length);
			for (float i = 0.5f * stepSizes; i < length; i += stepSizes) {
				builder.addSupport("extras",
						halfWidth,
						-trackHeight,
						-halfWidth,
						-trackHeight - extraHeight - extraDrop,
						i,
						beamWidth);
			}
		}
	}

	/**
	 * Rebuilds the station cross-section, whose floor depth depends on threshold. The points run
	 * from the left outer point up to the side at -baseHeight + tilt, out by maxSpeedFactor, down
	 * by threshold to the floor, then across and back up the mirrored right side. With the
	 * defaults the outer points are (∓0.77, -1.6) and the side points (∓0.77, -0.8).
	 */
	@Override
	protected void onThresholdChanged() {
		stationMesh = new TrackMeshBuilder.PolygonShape(new float[] {
				//outside
						-halfWidth - railSpacing,
						 - baseHeight + tilt + railHeight,
				//side
						-halfWidth - railSpacing,
						 - baseHeight + tilt,
				//inset corners
						-halfWidth - railSpacing - maxSpeedFactor,
						-baseHeight + tilt,
						-halfWidth - railSpacing - maxSpeedFactor,
						-baseHeight + tilt - threshold,
						halfWidth + railSpacing + maxSpeedFactor,
						-baseHeight + tilt - threshold,
						halfWidth + railSpacing + maxSpeedFactor,
						-baseHeight + tilt,
				//side
						halfWidth + railSpacing,
						 - baseHeight + tilt,
				//outside
						halfWidth + railSpacing,
						 - baseHeight + tilt + railHeight
		}, false);
	}

	/**
	 * With truss supports on, computeSupportBounds draws the trusses and returns two offset ranges
	 * that SupportMesher receives. Otherwise all four range values are -1, the same value
	 * computeSupportBounds reports when it finds no drop.
	 */
	@Override
	public void buildSupports(Coaster coaster, Terrain terrain,
								   ModelBuilderBase builder) {
		if (hasTrussSupportsOption  && coaster.trussSupports) {
			Vector3 start = VectorPool.Vector3Pool.obtain();
			Vector3 finish = VectorPool.Vector3Pool.obtain();
			// With the defaults the truss reaches carLength * 0.75 = 1.575 either side of the
			// centre line.
			computeSupportBounds(start, finish, coaster, builder, terrain, carLength * 0.75f);
			SupportMesher.buildSupports(coaster, terrain, builder, baseHeight,
					beamThickness, 4.0f, carLength,
					halfWidth + wheelInset, drawSupports, extraDrop, start.x, start.y, finish.x, finish.y, fadeRange);
			VectorPool.Vector3Pool.free(start);
			VectorPool.Vector3Pool.free(finish);
		} else {
			SupportMesher.buildSupports(coaster, terrain, builder, baseHeight,
					beamThickness, 4.0f, carLength,
					halfWidth + wheelInset, drawSupports, extraDrop, -1, -1, -1, -1, fadeRange);
		}
	}

	@Override
	public void addSleepers(TrackMeshBuilder builder, boolean forShadow) {
		// Shadow passes skip sleepers entirely.
		if (forShadow) {
			return;
		}
		TrackSegment track = builder.getTrack();
		float length = track.getLength();
		float stepSizes = GeoUtils.stepSizeFor(stepLength, length);
		// Sleepers start at offset 0 and stop more than half a step before the end. With a step of
		// 0.8 over length 4 they sit at 0, 0.8, 1.6, 2.4 and 3.2, with none at 4.0. The depth uses
		// the deepest of the three rail heights, and the ends are at ±(halfWidth + wheelInset).
		for (float i = 0; i < length - 0.5f * stepSizes; i += stepSizes) {
			builder.addSupport("supports",
					halfWidth + wheelInset,
					-GeoUtils.maxOf3(trackHeight, extraRailHeight,
							secondRailHeight),
					-halfWidth - wheelInset,
					-GeoUtils.maxOf3(trackHeight, extraRailHeight,
							secondRailHeight) - extraHeight - extraDrop,
					i,
					beamWidth);
		}
	}

	/**
	 * Builds two thick strips below the track, one on each side, when drawSupports is on. Each
	 * sample gives a pivot beside the track and baseHeight below it, an outer point reached along
	 * sideNormal, and twins ropeDrop lower. Consecutive drawn samples are joined by four quads
	 * forming a closed box section.
	 */
	@Override
	public void addMeshes(TrackMeshBuilder builder, boolean forShadow) {
		if (!drawSupports) {
			return;
		}
		TrackSegment track = builder.getTrack();
		float length = track.getLength();
		float stepSizes = GeoUtils.stepSizeFor(stepLength, length);

		// All 29 vectors here come from the pool and each is freed at the end; any new temporary
		// needs a matching free.
		Vector3 side = VectorPool.Vector3Pool.obtain();
		Vector3 point = VectorPool.Vector3Pool.obtain();
		Vector3 normal = VectorPool.Vector3Pool.obtain();
		Vector3 sideNormal = VectorPool.Vector3Pool.obtain();
		Vector3 tangent = VectorPool.Vector3Pool.obtain();

		Vector3 prevRightPivot = VectorPool.Vector3Pool.obtain();
		Vector3 prevRightPoint = VectorPool.Vector3Pool.obtain();
		Vector3 prevRightRopePivot = VectorPool.Vector3Pool.obtain();
		Vector3 prevRightRopePoint = VectorPool.Vector3Pool.obtain();
		Vector3 rightPivot = VectorPool.Vector3Pool.obtain();
		Vector3 rightPoint = VectorPool.Vector3Pool.obtain();
		Vector3 rightRopePivot = VectorPool.Vector3Pool.obtain();
		Vector3 rightRopePoint = VectorPool.Vector3Pool.obtain();

		Vector3 prevLeftPivot = VectorPool.Vector3Pool.obtain();
		Vector3 prevLeftPoint = VectorPool.Vector3Pool.obtain();
		Vector3 prevLeftRopePivot = VectorPool.Vector3Pool.obtain();
		Vector3 prevLeftRopePoint = VectorPool.Vector3Pool.obtain();
		Vector3 leftPivot = VectorPool.Vector3Pool.obtain();
		Vector3 leftPoint = VectorPool.Vector3Pool.obtain();
		Vector3 leftRopePivot = VectorPool.Vector3Pool.obtain();
		Vector3 leftRopePoint = VectorPool.Vector3Pool.obtain();

		Vector3 leftNormalA = VectorPool.Vector3Pool.obtain();
		Vector3 rightNormalA = VectorPool.Vector3Pool.obtain();
		Vector3 prevLeftNormalA = VectorPool.Vector3Pool.obtain();
		Vector3 prevRightNormalA = VectorPool.Vector3Pool.obtain();
		Vector3 leftNormalB = VectorPool.Vector3Pool.obtain();
		Vector3 rightNormalB = VectorPool.Vector3Pool.obtain();
		Vector3 prevLeftNormalB = VectorPool.Vector3Pool.obtain();
		Vector3 prevRightNormalB = VectorPool.Vector3Pool.obtain();

		// drewLeft and drewRight record whether the previous sample produced a frame on that side.
		// prevWasFirst is true only right after the sample at offset 0.
		boolean drewLeft = false;
		boolean prevWasFirst = false;
		boolean drewRight = false;
		// The half-step margin makes the last sample land on the segment end: with step 0.8 over
		// length 4, the samples run from 0 to 4.0.
		for (float i = 0; i < length + 0.5f * stepSizes; i += stepSizes) {
			// The names do not match the getters: side holds the position, tangent the track
			// normal, point the left vector and normal the direction. Later lines use them in that
			// sense.
			track.getPositionAt(side, i);
			track.getNormalAt(tangent, i);
			track.getLeftAt(point, i);
			track.getDirectionAt(normal, i);
			TrackMeshBuilder.computeSideNormal(sideNormal, normal, point);

			// left group: the strip reaches out by carLength * factor
			float leftFactor = SupportMesher.sideWeight(normal, tangent, point);
			// A side is framed only where sideWeight is not -1 and the track normal (held in
			// tangent) points upward; any other sample breaks the strip.
			if (leftFactor != -1 && tangent.y > 0) {
				GeoUtils.addScaledVector(GeoUtils.addScaledVector(leftPivot.set(side), tangent, -baseHeight),
						point, halfWidth + wheelInset);
				// Example: with factor 0.25 and carLength 2.1, the left strip reaches 0.525 along
				// sideNormal and the right one -(1 - 0.25) * 2.1 = -1.575. When both calls give
				// the same factor, the two reaches add up to carLength.
				GeoUtils.addScaledVector(leftPoint.set(leftPivot), sideNormal, carLength * leftFactor);
				// The rope twins drop along world y, so on banked track the strip's thickness
				// stays vertical.
				leftRopePivot.set(leftPivot).add(0, -ropeDrop, 0);
				leftRopePoint.set(leftPoint).add(0, -ropeDrop, 0);

				// Normal A is the cross product of the step from the previous outer point with the
				// pivot-to-point span, which makes it perpendicular to the strip's top face.
				leftNormalA.set(leftPoint)
						.sub(prevLeftPoint)
						.crs(leftPoint.x - leftPivot.x, leftPoint.y - leftPivot.y, leftPoint.z - leftPivot.z).nor();

				// normal A faces up, normal B faces down
				if (leftNormalA.y > 0) {
					leftNormalB.set(leftNormalA)
							.scl(-1);
				}
				else {
					leftNormalB.set(leftNormalA);
					leftNormalA.scl(-1);
				}

				if (drewLeft) {
					// When the previous sample was offset 0, its normals were built from a
					// prevLeftPoint held over from before the loop. The current normals replace
					// them for this first quad.
					if (prevWasFirst) {
						prevLeftNormalA.set(leftNormalA);
						prevLeftNormalB.set(leftNormalB);
					}

					// Four quads per step: the bottom face of the rope twins with normal B, the
					// top face with normal A, the outer edge from point down to rope point, and
					// the inner edge from rope pivot up to pivot.
					builder.getPart("supports")
							.addColoredRect(prevLeftRopePoint, prevLeftNormalB, 0, 0, Color.WHITE,
									leftRopePoint, leftNormalB, 0, 0, Color.WHITE,
									leftRopePivot, leftNormalB, 0, 0, Color.WHITE,
									prevLeftRopePivot, prevLeftNormalB, 0, 0, Color.WHITE);
					builder.getPart("supports")
							.addColoredRect(prevLeftPivot, prevLeftNormalA, 0, 0, Color.WHITE,
									leftPivot, leftNormalA, 0, 0, Color.WHITE,
									leftPoint, leftNormalA, 0, 0, Color.WHITE,
									prevLeftPoint, prevLeftNormalA, 0, 0, Color.WHITE);
					builder.getPart("supports")
							.addColoredRect(prevLeftPoint, prevLeftNormalA, 0, 0, Color.WHITE,
									leftPoint, leftNormalA, 0, 0, Color.WHITE,
									leftRopePoint, leftNormalB, 0, 0, Color.WHITE,
									prevLeftRopePoint, prevLeftNormalB, 0, 0, Color.WHITE);
					builder.getPart("supports")
							.addColoredRect(prevLeftRopePivot, prevLeftNormalB, 0, 0, Color.WHITE,
									leftRopePivot, leftNormalB, 0, 0, Color.WHITE,
									leftPivot, leftNormalA, 0, 0, Color.WHITE,
									prevLeftPivot, prevLeftNormalA, 0, 0, Color.WHITE);
				}
				drewLeft = true;
			}
			else {
				// Clearing the flag stops the next drawn sample from bridging across the gap.
				drewLeft = false;
			}
			// The previous values are copied on every sample, drawn or not. After a failed sample
			// they hold stale values, but drewLeft is then false, so nothing is joined to them.
			prevLeftRopePoint.set(leftRopePoint);
			prevLeftPoint.set(leftPoint);
			prevLeftRopePivot.set(leftRopePivot);
			prevLeftPivot.set(leftPivot);
			prevLeftNormalA.set(leftNormalA);
			prevLeftNormalB.set(leftNormalB);

			// right group: the strip reaches out by carLength * (1 - factor)
			float rightFactor = SupportMesher.sideWeight(normal, tangent, point);
			if (rightFactor != -1 && tangent.y > 0) {
				GeoUtils.addScaledVector(GeoUtils.addScaledVector(rightPivot.set(side), tangent, -baseHeight),
						point, -halfWidth - wheelInset);
				GeoUtils.addScaledVector(rightPoint.set(rightPivot), sideNormal, -(1 - rightFactor) * carLength);
				rightRopePivot.set(rightPivot).add(0, -ropeDrop, 0);
				rightRopePoint.set(rightPoint).add(0, -ropeDrop, 0);

				rightNormalA.set(rightPoint)
						.sub(prevRightPoint)
						.crs(rightPoint.x - rightPivot.x, rightPoint.y - rightPivot.y, rightPoint.z - rightPivot.z).nor();

				// normal A faces up, normal B faces down
				if (rightNormalA.y > 0) {
					rightNormalB.set(rightNormalA)
							.scl(-1);
				}
				else {
					rightNormalB.set(rightNormalA);
					rightNormalA.scl(-1);
				}

				if (drewRight) {
					if (prevWasFirst) {
						prevRightNormalA.set(rightNormalA);
						prevRightNormalB.set(rightNormalB);
					}

					// These are the same four faces as on the left side, with each quad's corners
					// in the mirrored order.
					builder.getPart("supports")
							.addColoredRect(prevRightRopePivot, prevRightNormalB, 0, 0, Color.WHITE,
									rightRopePivot, rightNormalB, 0, 0, Color.WHITE,
									rightRopePoint, rightNormalB, 0, 0, Color.WHITE,
									prevRightRopePoint, prevRightNormalB, 0, 0, Color.WHITE);
					builder.getPart("supports")
							.addColoredRect(prevRightPoint, prevRightNormalA, 0, 0, Color.WHITE,
									rightPoint, rightNormalA, 0, 0, Color.WHITE,
									rightPivot, rightNormalA, 0, 0, Color.WHITE,
									prevRightPivot, prevRightNormalA, 0, 0, Color.WHITE);
					builder.getPart("supports")
							.addColoredRect(prevRightRopePoint, prevRightNormalB, 0, 0, Color.WHITE,
									rightRopePoint, rightNormalB, 0, 0, Color.WHITE,
									rightPoint, rightNormalA, 0, 0, Color.WHITE,
									prevRightPoint, prevRightNormalA, 0, 0, Color.WHITE);
					builder.getPart("supports")
							.addColoredRect(prevRightPivot, prevRightNormalA, 0, 0, Color.WHITE,
									rightPivot, rightNormalA, 0, 0, Color.WHITE,
									rightRopePivot, rightNormalB, 0, 0, Color.WHITE,
									prevRightRopePivot, prevRightNormalB, 0, 0, Color.WHITE);
				}
				drewRight = true;
			}
			else {
				drewRight = false;
			}
			prevRightRopePoint.set(rightRopePoint);
			prevRightPoint.set(rightPoint);
			prevRightRopePivot.set(rightRopePivot);
			prevRightPivot.set(rightPivot);
			prevRightNormalA.set(rightNormalA);
			prevRightNormalB.set(rightNormalB);

			// This is set after both sides, so the next sample's prevWasFirst checks on both sides
			// see it.
			if (i == 0) {
				prevWasFirst = true;
			}
			else {
				prevWasFirst = false;
			}
		}

		VectorPool.Vector3Pool.free(side);
		VectorPool.Vector3Pool.free(tangent);
		VectorPool.Vector3Pool.free(point);
		VectorPool.Vector3Pool.free(normal);
		VectorPool.Vector3Pool.free(sideNormal);

		VectorPool.Vector3Pool.free(prevLeftPivot);
		VectorPool.Vector3Pool.free(prevLeftPoint);
		VectorPool.Vector3Pool.free(prevLeftRopePivot);
		VectorPool.Vector3Pool.free(prevLeftRopePoint);
		VectorPool.Vector3Pool.free(leftPivot);
		VectorPool.Vector3Pool.free(leftPoint);
		VectorPool.Vector3Pool.free(leftRopePivot);
		VectorPool.Vector3Pool.free(leftRopePoint);

		VectorPool.Vector3Pool.free(prevRightPivot);
		VectorPool.Vector3Pool.free(prevRightPoint);
		VectorPool.Vector3Pool.free(prevRightRopePivot);
		VectorPool.Vector3Pool.free(prevRightRopePoint);
		VectorPool.Vector3Pool.free(rightPivot);
		VectorPool.Vector3Pool.free(rightPoint);
		VectorPool.Vector3Pool.free(rightRopePivot);
		VectorPool.Vector3Pool.free(rightRopePoint);

		VectorPool.Vector3Pool.free(leftNormalA);
		VectorPool.Vector3Pool.free(rightNormalA);
		VectorPool.Vector3Pool.free(prevLeftNormalA);
		VectorPool.Vector3Pool.free(prevRightNormalA);
		VectorPool.Vector3Pool.free(leftNormalB);
		VectorPool.Vector3Pool.free(rightNormalB);
		VectorPool.Vector3Pool.free(prevLeftNormalB);
		VectorPool.Vector3Pool.free(prevRightNormalB);
	}


	/**
	 * Splits the segment into chunks of 0.5, or of 1 for shadow passes, and adds the rail pairs
	 * chunk by chunk. The last chunk is clamped to length, so length 1.2 gives 0 to 0.5, 0.5 to
	 * 1.0 and 1.0 to 1.2.
	 */
	@Override
	public void addSides(TrackMeshBuilder builder, boolean forShadow) {
		TrackSegment track = builder.getTrack();
		builder.getPart("track")
				.setColor(GeoUtils.trackColor);
		float ratio = (forShadow) ? 1 : 0.5f;
		float length = track.getLength();
		float offset;
		for (offset = 0; offset < length; offset += ratio) {
			float endOffset = offset + ratio;
			if (endOffset > length) {
				endOffset = length;
			}

			//the left right rails that rest on the beam
			builder.addRail("track",
					halfWidth + trackWidth * 0.5f,
					0,
					halfWidth - trackWidth * 0.5f,
					-trackHeight,
					offset,
					endOffset, GeoUtils.trackColor, GeoUtils.trackColor, false);

			// The left rail mirrors the right one at -halfWidth and uses smallerTrackColor. With
			// the defaults the right rail spans x 0.715 to 0.485 and y 0 to -0.1.
			builder.addRail("track",
					-halfWidth + trackWidth * 0.5f,
					0,
					-halfWidth - trackWidth * 0.5f,
					-trackHeight,
					offset,
					endOffset, GeoUtils.smallerTrackColor, GeoUtils.smallerTrackColor,
					false);
			// Extra and second rail pairs are left out of shadow passes, and each needs both of
			// its dimensions non-zero. Each pair is shifted up by its offset, so offset 0.05 with
			// height 0.1 spans y 0.05 to -0.05.
			if (extraRailHeight != 0 && extraRailWidth != 0 && !forShadow) {
				builder.addRail("track",
						halfWidth + extraRailWidth * 0.5f,
						extraRailOffset,
						halfWidth - extraRailWidth * 0.5f,
						-extraRailHeight + extraRailOffset,
						offset,
						endOffset, GeoUtils.trackColor, GeoUtils.trackColor, false);

				builder.addRail("track",
						-halfWidth + extraRailWidth * 0.5f,
						extraRailOffset,
						-halfWidth - extraRailWidth * 0.5f,
						-extraRailHeight + extraRailOffset,
						offset,
						endOffset, GeoUtils.smallerTrackColor, GeoUtils.smallerTrackColor,
						false);
			}
			if (secondRailHeight != 0 && secondRailWidth != 0 && !forShadow) {
				builder.addRail("track",
						halfWidth + secondRailWidth * 0.5f,
						secondRailOffset,
						halfWidth - secondRailWidth * 0.5f,
						-secondRailHeight + secondRailOffset,
						offset,
						endOffset, GeoUtils.trackColor, GeoUtils.trackColor, false);
				builder.addRail("track",
						-halfWidth + secondRailWidth * 0.5f,
						secondRailOffset,
						-halfWidth - secondRailWidth * 0.5f,
						-secondRailHeight + secondRailOffset,
						offset,
						endOffset, GeoUtils.smallerTrackColor, GeoUtils.smallerTrackColor,
						false);
			}
		}
	}

	/**
	 * Scratch vectors for computeSupportBounds, shared across calls on this instance; that method
	 * holds the instance lock while it uses them.
	 */
	Vector3 prevPoint = new Vector3();
	Vector3 currentPoint = new Vector3();
	Vector3 tmpPointA = new Vector3();
	Vector3 tmpPointB = new Vector3();
	Vector3 normal = new Vector3();
	Vector3 tangent = new Vector3();
	/**
	 * Does nothing; the scratch vectors above are overwritten on each use.
	 */
	public void clearCache() {

	}

	// Finds the offset range after the chain lift (supportMins) and the range of track
	// passing below it (supportMaxes), and draws truss supports along them.
	public Vector3 computeSupportBounds(Vector3 supportMins,
										Vector3 supportMaxes, Coaster coaster,
										ModelBuilderBase builder,
										Terrain terrain, float trussBounds) {
		// minHeight and maxHeight follow the track heights seen from the chain on; only their
		// spread is used, to set the 70% tower threshold.
		float minHeight = Float.MAX_VALUE;
		float maxHeight = Float.MIN_VALUE;
		// The scan works as a small state machine: the drop is found first, then the pull-out
		// after it. minYOffset and maxYOffset stay -1 until set.
		boolean foundRapidDescent = false;
		boolean foundMainIncline = false;
		float minYOffset = -1;
		float maxYOffset = -1;
		// The lock is held for the whole scan because prevPoint, currentPoint, tmpPointA,
		// tmpPointB, normal and tangent are instance fields.
		synchronized (this) {
			for (int segmentIndex = 0; segmentIndex < coaster.getSegmentCount(); ++segmentIndex) {
				TrackSegment segment = coaster.getSegment(segmentIndex);
				// skip everything before the first chain segment
				if (!(segment.type == 1 || minYOffset != -1)) {
					continue;
				}
				// The inner break ends only the current segment's loop; this check then ends the
				// outer loop.
				if (foundMainIncline) {
					break;
				}
				if (segment.type == 1) {
					if (minYOffset == -1) {
						minYOffset = segment.getOffset();
					}
				}
				float length = segment.getLength();
				float stepSizePrivate = GeoUtils.stepSizeFor(stepLength, length);
				// prevPoint restarts at each segment's start direction. Sampling begins one step
				// in and reaches the segment end thanks to the half-step margin.
				segment.getDirectionAt(prevPoint, 0);
				for (float i = stepSizePrivate; i < length + stepSizePrivate * 0.5f; i += stepSizePrivate) {
					segment.getDirectionAt(currentPoint, i);
					segment.getPositionAt(tmpPointA, i);
					segment.getNormalAt(normal, i);
					if (tmpPointA.y > maxHeight) {
						segment.getOffset();
						maxHeight = tmpPointA.y;
					}
					if (tmpPointA.y < minHeight) {
						minHeight = tmpPointA.y;
					}
					// Before the drop, each sample whose upward direction climbs more steeply than
					// the last moves the range start there and resets minHeight, so the range
					// starts at the last such sample. The 0.000001 margin ignores float noise
					// between equal directions.
					if (!foundRapidDescent && currentPoint.y > prevPoint.y + 0.000001 && currentPoint.y > 0) {
						minYOffset = segment.getOffset() + i;
						minHeight = tmpPointA.y;
					}
					else if (!foundRapidDescent && currentPoint.y < prevPoint.y - 0.000001) {
						foundRapidDescent = true;
					}
					else if (foundRapidDescent && currentPoint.y > prevPoint.y + 0.000001 && currentPoint.y < 0 && normal.y >= 0 && !foundMainIncline) {
						maxYOffset = segment.getOffset() + i;
						foundMainIncline = true;
						break;
					}
					prevPoint.set(currentPoint);
				}
			}
			// supportMaxes defaults to -1, -1, which the group loop skips because its end is not
			// beyond its start.
			supportMaxes.set(-1, -1, 0);
			if (!foundRapidDescent) {
				supportMins.set(-1, -1, 0);
				return supportMins;
			}
			// Without a pull-out, the range runs to 0.2 short of the coaster's end.
			if (!foundMainIncline) {
				maxYOffset = coaster.getLength() - 0.2f;
			}
			supportMins.set(minYOffset, maxYOffset, 0);
			if (foundMainIncline) {
				boolean foundLift = false;
				boolean foundUphill = false;
				// Second range: walk from the pull-out in steps of 4, looking for inverted track
				// (normal.y at most -0.7) at 170 to 190 degrees by calcAngle that lies under the
				// first range. The first hit sets supportMaxes.x and each hit sets supportMaxes.y.
				// The first failure after a hit ends the walk, so a single hit leaves x equal to y
				// and draws no truss.
				for (float tmpOffset = maxYOffset; tmpOffset < coaster.getLength() && !foundLift; tmpOffset += 4) {
					coaster.getNormalAt(normal, tmpOffset);
					if (normal.y > -0.7f) {
						if (foundUphill) {
							break;
						}
						continue;
					}
					coaster.getLeftAt(tangent, tmpOffset);
					coaster.getDirectionAt(currentPoint, tmpOffset);
					float angle = ShapeDrawer.calcAngle(currentPoint, tangent, normal, 0);
					if (angle < 0) {
						// Negative angles are wrapped, so -175 becomes 185, which is inside the
						// accepted band.
						angle += 360;
					}
					if (angle > 190 || angle < 170) {
						if (foundUphill) {
							break;
						}
						continue;
					}
					coaster.getTrackPosition(tmpPointA, tmpOffset);
					// look for a point of the lifted section at or above this one within 50 units
					boolean overlaps = false;
					for (float r = minYOffset; r < maxYOffset; r += 4) {
						coaster.getTrackPosition(tmpPointB, r);
						// A point counts as under the first range when some sample of that range,
						// taken every 4 units, is at least as high and within 50 units
						// horizontally.
						if (tmpPointB.y >= tmpPointA.y && GeoUtils.distance(tmpPointA.x, tmpPointA.z, tmpPointB.x, tmpPointB.z) < 50) {
							if (!foundUphill) {
								supportMaxes.x = tmpOffset;
								foundUphill = true;
							}
							overlaps = true;
							break;
						}
					}
					if (foundUphill) {
						if (overlaps) {
							supportMaxes.y = tmpOffset;
							continue;
						}
						foundLift = true;
					}
				}
			}
			// The tower threshold sits at 70% of the height spread: min 2 and max 32 give 2 + 30 *
			// 0.7 = 23.
			float tmpMaxHeight = (maxHeight - minHeight) * 0.7f + minHeight;

			Vector3[] vecGroup = {supportMins, supportMaxes};
			boolean terrainGroundAttached = false;
			// Group 0 is the range after the chain lift and group 1 the inverted range. Each is
			// skipped unless its end lies beyond its start.
			for (int groupIndex = 0; groupIndex < 2; ++groupIndex) {
				Vector3 currentVec = vecGroup[groupIndex];
				float minVecOffset = currentVec.x;
				float maxVecOffset = currentVec.y;
				if (maxVecOffset <= minVecOffset) {
					continue;
				}

				float supportStepSize = 4;
				// Frames are spaced about 4 units apart, as adjusted by stepSizeFor for the range
				// length, and the half-step margin puts the last frame at the range end.
				float localStepSize = GeoUtils.stepSizeFor(supportStepSize, maxVecOffset - minVecOffset);
				Vector3 prevUpperLeft = VectorPool.Vector3Pool.obtain();
				Vector3 upperLeft = VectorPool.Vector3Pool.obtain();
				Vector3 prevLowerLeft = VectorPool.Vector3Pool.obtain();
				Vector3 lowerLeft = VectorPool.Vector3Pool.obtain();
				Vector3 prevUpperRight = VectorPool.Vector3Pool.obtain();
				Vector3 upperRight = VectorPool.Vector3Pool.obtain();
				Vector3 prevLowerRight = VectorPool.Vector3Pool.obtain();
				Vector3 lowerRight = VectorPool.Vector3Pool.obtain();
				int index = 0;
				for (float tmpOffset = minVecOffset; tmpOffset < maxVecOffset + localStepSize * 0.5f; tmpOffset += localStepSize) {

					coaster.getDirectionAt(currentPoint, tmpOffset);
					coaster.getTrackPosition(tmpPointA, tmpOffset);
					coaster.getNormalAt(normal, tmpOffset);
					coaster.getLeftAt(tangent, tmpOffset);

					// Upper corners sit trussBounds either side along the left vector and
					// baseHeight + extraRailHeight down along the normal; lower corners sit 2
					// further down. With the defaults that is ±1.575 across, and 1.15 and 3.15
					// down.
					float fudge = 2;
					float useHeight = baseHeight + extraRailHeight;

					GeoUtils.addScaledVector(GeoUtils.addScaledVector(upperLeft.set(tmpPointA), tangent, trussBounds),
							normal, -useHeight);
					GeoUtils.addScaledVector(GeoUtils.addScaledVector(lowerLeft.set(tmpPointA), tangent, trussBounds),
							normal, -(fudge + useHeight));
					GeoUtils.addScaledVector(GeoUtils.addScaledVector(upperRight.set(tmpPointA), tangent, -trussBounds),
							normal, -useHeight);
					GeoUtils.addScaledVector(GeoUtils.addScaledVector(lowerRight.set(tmpPointA), tangent, -trussBounds),
							normal, -(fudge + useHeight));

					// Each frame is a rectangle of four members. From the second frame on, four
					// longitudinal members join it to the previous frame, and two diagonals
					// alternate direction by index parity.
					TubeBuilder.buildCylinder(builder, "supports",
							lowerLeft, upperLeft, beamThickness, 3, false, 0);
					TubeBuilder.buildCylinder(builder, "supports",
							lowerRight, upperRight, beamThickness, 3, false, 0);
					TubeBuilder.buildCylinder(builder, "supports",
							upperLeft, upperRight, beamThickness, 3, false, 0);
					TubeBuilder.buildCylinder(builder, "supports",
							lowerLeft, lowerRight, beamThickness, 3, false, 0);
					if (index > 0) {
						TubeBuilder.buildCylinder(builder, "supports",
								upperLeft, prevUpperLeft, beamThickness, 3, false, 0);
						TubeBuilder.buildCylinder(builder, "supports",
								upperRight, prevUpperRight, beamThickness, 3,
								false, 0);
						TubeBuilder.buildCylinder(builder, "supports",
								lowerLeft, prevLowerLeft, beamThickness, 3, false, 0);
						TubeBuilder.buildCylinder(builder, "supports",
								lowerRight, prevLowerRight, beamThickness, 3,
								false, 0);
						if (index % 2 == 0) {
							TubeBuilder.buildCylinder(builder, "supports",
									lowerLeft, prevUpperLeft, beamThickness, 3, false,
									0);
							TubeBuilder.buildCylinder(builder, "supports",
									lowerRight, prevUpperRight, beamThickness, 3,
									false, 0);
						} else {
							TubeBuilder.buildCylinder(builder, "supports",
									prevLowerLeft, upperLeft, beamThickness, 3, false, 0);
							TubeBuilder.buildCylinder(builder, "supports",
									prevLowerRight, upperRight, beamThickness, 3,
									false, 0);
						}
					}

					// only the section after the lift gets ground towers
					if (groupIndex == 0) {
						// The last frame of the range gets a tower from its own four corners; its
						// clearance check starts midway between upperRight and lowerLeft.
						if (tmpOffset > maxVecOffset - localStepSize * 0.5f) {
							drawGroundSupport(coaster,
									builder,
									terrain,
									tmpOffset,
									upperLeft,
									lowerLeft,
									upperRight,
									lowerRight
							);
						}

						// Only one tower is attached above the 70% height threshold. Below it,
						// only the first frame tries one. On index 0 the prev corners are taken
						// from the current frame's upper corners.
						if (index == 0) {
							prevLowerLeft.set(upperLeft);
							prevLowerRight.set(upperRight);
						}
						// terrainGroundAttached becomes true only if drawGroundSupport actually
						// built a tower, so after a blocked attempt a later frame above the
						// threshold tries again. These towers span this frame's lower corners and
						// the previous frame's.
						if (!terrainGroundAttached && tmpPointA.y > tmpMaxHeight) {
							terrainGroundAttached = drawGroundSupport(
									coaster,
									builder,
									terrain,
									tmpOffset,
									lowerLeft,
									prevLowerLeft,
									lowerRight,
									prevLowerRight
							);
						}
						else if (index == 0) {
							drawGroundSupport(
									coaster,
									builder,
									terrain,
									tmpOffset,
									lowerLeft,
									prevLowerLeft,
									lowerRight,
									prevLowerRight
							);
						}
					}

					index += 1;
					prevUpperLeft.set(upperLeft);
					prevLowerLeft.set(lowerLeft);
					prevUpperRight.set(upperRight);
					prevLowerRight.set(lowerRight);
				}
				VectorPool.Vector3Pool.free(prevUpperLeft);
				VectorPool.Vector3Pool.free(upperLeft);
				VectorPool.Vector3Pool.free(prevLowerLeft);
				VectorPool.Vector3Pool.free(lowerLeft);
				VectorPool.Vector3Pool.free(prevUpperRight);
				VectorPool.Vector3Pool.free(upperRight);
				VectorPool.Vector3Pool.free(prevLowerRight);
				VectorPool.Vector3Pool.free(lowerRight);
			}
			// Returns the same object that was passed in as supportMins.
			return supportMins;
		}
	}


	/**
	 * Builds a new list on each call with twelve entries in a fixed order. Each entry pairs a
	 * display label with a part name and a colour; "track" and "supports" match the part names the
	 * mesh methods above build into.
	 */
	@Override
	public List<Pair<String, Pair<String, Color>>> getPartColors(Coaster coaster) {
		List<Pair<String, Pair<String, Color>>> colors = new ArrayList<>();

		colors.add(
				createLabelEntry(coaster, "Train Trim", "Wings", new Color(0.9f, 0.9f, 0.2f, 0.5f)));
		colors.add(
				createLabelEntry(coaster, "Train Body", "Shell", new Color(0.9f, 0.5f, 0.2f, 0.5f)));
		colors.add(createLabelEntry(coaster,
				"Seats",
				"Seats",
				new Color(0.3f, 0.3f, 0.34f, 0.2f)));
		colors.add(createLabelEntry(coaster,
				"Restraints",
				"Restraints",
				new Color(0.6f, 0.3f, 0.24f, 0.0f)));
		colors.add(createLabelEntry(coaster,
				"Train Base",
				"Base",
				new Color(0.25f, 0.25f, 0.25f, 0.3f)));
		colors.add(createLabelEntry(coaster,
				"Wheel Chassis",
				"Wheel_Frame",
				new Color(0.1f, 0.2f, 0.1f, 0.5f)));
		colors.add(createLabelEntry(coaster,
				"Wheels",
				"Wheel",
				new Color(1.0f, 1.0f, 1.0f, 0.0f)));
		colors.add(createLabelEntry(coaster,
				"Chains",
				"chain",
				new Color(0.5f, 0.5f, 0.5f, 0.3f)));
		colors.add(createLabelEntry(coaster,
				"Magnetic Fins",
				"fin",
				new Color(0.9f, 0.9f, 0.9f, 1.0f)));

		colors.add(createLabelEntry(coaster,
				"Launch / Brake",
				"launchbrake",
				new Color(0.5f, 0.5f, 0.5f, 0.5f)));
		colors.add(createLabelEntry(coaster,
				"Track",
				"track",
				new Color(0.96f, 0.96f, 0.96f, 1f)));
		colors.add(createLabelEntry(coaster,
				"Supports",
				"supports",
				new Color(0.6f, 0.3f, 0.24f, 1f)));
		return colors;
	}

}
