/*
 * Configures a two-row car renderer with separate main, extra and second rail dimensions, and
 * extends the inherited colour list with tunnel, catwalk and per-rail entries. loadModels reads a
 * lead and a middle model from the rmc folder and reuses the middle one as modelC.
 */
package com.evtavio.coastertwo.coaster.pieces;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.evtavio.coastertwo.camera.Coaster;
import com.evtavio.coastertwo.f.i.trains.CoasterCarRenderer;

import java.util.List;

import app.Game;
import app.camera.ColoredModel;
import app.util.Pair;

/**
 * Hybrid track with custom rails. It turns off supports and decorations and turns on catwalks and
 * the advanced colours (a colour per rail) with their colour schemes.
 */
public class HybridCoaster extends CoasterCarRenderer {
  private float bodyWidth;
  private boolean drawDecorations;

  public HybridCoaster(Game game) {
    super(game, "rmc", "Hybrid");
    drawSupports = false;
    hasAdvancedColors = true;
    chainMaterial = "hybridchain";
    trackWidth = 0.29f;
    trackHeight = 0.1f;
    extraRailWidth = 0.14f;
    extraRailHeight = 0.3f;
    secondRailWidth = 0.29f;
    secondRailHeight = 0.03f;
    secondRailOffset = -0.29f;
    extraDrop = 0f;
    bodyWidth = 1.1f;
    fadeRange = 0.3f;
    baseHeight = 1.2f;
    segmentsPerRow = 2;
    rowCount = 2;
    railOffset = 0.6f;
    railPositions = new float[] {-0.3f, -0.3f};
    offsets = new float[] {0.375f, -0.375f};
    trackColor = new float[] {1.0f, 1.0f, 1.0f};
    supportColor = new float[] {1.1f, 1.1f, 1.1f};
    clearCache();
    seatHeight = 1.7f;
    bodyHeight = 1.5f;
    catwalkAllowed = true;
    drawDecorations = false;
    hasColorSchemes = true;
    initPartEffects();
  }

  @Override
  public void loadModels() {
    modelA = ColoredModel
        .load(Gdx.files.internal("model/rmc/lead.obj"), context, false, hasShadows());
    modelB = ColoredModel
        .load(Gdx.files.internal("model/rmc/mid.obj"), context, false, hasShadows());
    modelC = modelB;
  }

  @Override
  public List<Pair<String, Pair<String, Color>>> getPartColors(Coaster coaster) {
    // Appends to the list the superclass returns, so that list must accept add, and every entry
    // added here comes after the inherited ones.
    final List<Pair<String, Pair<String, Color>>> entries = super.getPartColors(coaster);
    entries.add(createLabelEntry(coaster, "Tunnels", "tunnel", new Color(0.5f, 0.5f, 0.5f, 0.2f)));
    entries.add(createLabelEntry(coaster, "Catwalk", "catwalk", new Color(0.5f, 0.5f, 0.5f, 0.5f)));
    // Left rails map to the track_rails part key and right rails to track_brace. This pair covers
    // the keys without a numeric suffix.
    entries.add(createLabelEntry(coaster, "Track Rail L ", "track_rails", new Color(0.96f, 0.2f, 0.2f, 1f)));
    entries.add(createLabelEntry(coaster, "Track Rail R ", "track_brace", new Color(0.96f, 0.2f, 0.2f, 1f)));
    // Runs for i = 2 to 5 and adds 8 entries with keys such as track_rails:2 and track_brace:5, so
    // the method appends 12 entries in total.
    for (int i = 2; i <= 5; ++i) {
      entries.add(createLabelEntry(coaster, "Track Rail L " + i, "track_rails:" + i, new Color(0.96f, 0.2f, 0.2f, 1f)));
      entries.add(createLabelEntry(coaster, "Track Rail R " + i, "track_brace:" + i, new Color(0.96f, 0.2f, 0.2f, 1f)));
    }
    return entries;
  }
}
