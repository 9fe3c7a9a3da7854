/*
 * Offers a track-point touch to the edit HUD first, falling back to the world's camera controller;
 * setters return this for chaining.
 */
package com.evtavio.coastertwo.track.events;

import app.Game;
import com.evtavio.coastertwo.camera.TrackEditHud;
import com.evtavio.coastertwo.scenery.World;

public class SplinePointHandler {
  private World handler;
  private TrackEditHud track;

  public void handlePointEdit(Game s, int i) {
    // Both track and handler must be set first, or this throws.
    if (track.handleTouch(s, i)) return;
    handler.getCameraController().claimTouch(i);
  }

  public SplinePointHandler withTrack(TrackEditHud track) {
    this.track = track;
    return this;
  }

  public SplinePointHandler withSource(Game s) {

    return this;
  }

  public SplinePointHandler withHandler(World handler) {
    this.handler = handler;
    return this;
  }
}
