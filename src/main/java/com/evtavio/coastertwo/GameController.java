/*
 * Builds the game's editor, terrain, world, HUD, menu, tutorial and input objects on one Game and
 * wires them to each other, then serves as the per-frame entry point for updates, rendering and
 * resizing. Construction order matters because most constructors and setters take objects built
 * just before them. Commands that arrive before frame startFrame are queued and then run in
 * arrival order by the next update that reaches that frame. Each update flushes those commands,
 * checks the time-scale keys and pointer presses, then updates the world, HUD and menu in that
 * order.
 */
package com.evtavio.coastertwo;

import app.Game;
import app.util.Pair;

import app.input.KeyState;
import app.input.PointerState;
import app.settings.SettingsStore;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.evtavio.coastertwo.camera.TrackEditHud;
import com.evtavio.coastertwo.camera.TrackPiece;
import com.evtavio.coastertwo.camera.Tutorial;
import com.evtavio.coastertwo.editor.TerrainBrushTool;
import com.evtavio.coastertwo.editor.TerrainToolMenu;
import com.evtavio.coastertwo.camera.editor.PieceEditor;
import com.evtavio.coastertwo.scenery.World;
import com.evtavio.coastertwo.track.events.SplinePointHandler;

import java.util.ArrayList;
import java.util.List;

public class GameController {
    // Commands received before startFrame are deferred until update().
    private final List<Pair<String, String>> pendingCommands = new ArrayList<>();
    /**
     * With the default of 1, a command sent while frameCount is 0 is queued; from frame 1 on it
     * runs at once.
     */
    private int startFrame = 1;
    private final Game game;
    private final PieceEditor environment;
    private final TerrainBrushTool terrainManager;
    private final World worldManager;
    private final TrackEditHud gameLoop;
    private final TerrainToolMenu entityRenderer;
    private final Tutorial uiManager;
    private final SplinePointHandler inputMapper;

    public GameController(Game game) {
        this.game = game;
        game.setListener(this);

        game.setSettings(new SettingsStore("com.evtavio.coastertwo"));
        // Reads the FOV from the store installed on the line above, so these two calls cannot be
        // swapped.
        game.getRenderer().setFieldOfView(game.getSettings().getCameraFov());

        TrackPiece.registerAll(game);

        // Init controllers.
        this.environment = new PieceEditor(this.game);
        this.terrainManager = new TerrainBrushTool(this.game);
        // World takes the PieceEditor, so the editor must already exist.
        this.worldManager = new World(this.game, this.environment);
        this.gameLoop = new TrackEditHud(this.worldManager, this.game);

        // Wire environment and world.
        this.environment.onDeselect(this.gameLoop);
        this.worldManager.setHost(this.gameLoop);
        // worldManager.coaster is only reachable once World has been constructed above.
        this.environment.setTrack(this.worldManager.coaster);

        // Built only after the HUD, world and brush tool, because it takes all three.
        this.entityRenderer = new TerrainToolMenu(this.gameLoop, this.worldManager, this.terrainManager, this.game);

        // Wire terrain manager.
        this.terrainManager.onShow(this.entityRenderer);
        this.terrainManager.setHeightmap(this.worldManager.terrain);
        this.terrainManager.setWorld(this.worldManager);

        this.uiManager = new Tutorial(this.game);
        // The Tutorial is created just before this because bindButtons needs it.
        this.gameLoop.bindButtons(game, this.environment, this.uiManager);

        this.inputMapper = new SplinePointHandler();
        this.inputMapper.withTrack(this.gameLoop);
        inputMapper.withSource(game);

        this.inputMapper.withHandler(this.worldManager);
    }

    private void handleCommand(String command, String path) {
        // Only "import" is acted on; any other command is dropped without effect.
        if ("import".equals(command)) {
            this.worldManager.importTrack(path);
            // An import also disables the tutorial.
            this.uiManager.disable();
        }
    }


    public void dispatchCommand(String command, String path) {
        Gdx.app.log("DEV STEP", "" + this.game.frameCount);
        // For example, with startFrame 1 a command arriving at frameCount 0 is queued, and one
        // arriving at frameCount 3 is handled immediately.
        if (this.game.frameCount < startFrame) {
            pendingCommands.add(new Pair<>(command, path));
        } else {
            handleCommand(command, path);
        }
    }

    public boolean handleBack() {
        // True means the world took the back press, which keeps the app running; false makes it
        // exit.
        return this.worldManager.handleBack();
    }


    public void renderWorld(Game game, boolean forShadows) {
        // While a gesture is active the world is drawn only if the game asks for a redraw; scenery
        // placement runs only when the world is drawn, in both the shadow and the main pass.
        if (!this.gameLoop.gestureController.isActive() || game.needsRedraw()) {
            this.worldManager.render(game.getRenderer(), forShadows);
            this.terrainManager.placeScenery();
        }
    }

    public void postRender(Game game) {
        this.worldManager.renderOverlay(game.getRenderer());
        // The terrain brush is drawn only in TERRAIN mode.
        if (this.worldManager.getMode() == World.Mode.TERRAIN) {
            this.terrainManager.render(game.getRenderer());
        }
        // The toast is drawn after everything else in this pass.
        this.gameLoop.render(game);
        this.uiManager.render(game.getRenderer());
        this.worldManager.renderToast(game.getRenderer());
    }

    public void onResize(int width, int height) {
        this.gameLoop.onResize(width, height);
        this.worldManager.terrain.onResize(width, height);
    }

    public void onResume() {

    }

    public void update(Game game) {
        // handleCommand never adds to the queue, so the list stays the same size while it is
        // iterated and can be cleared afterwards.
        if (game.frameCount >= startFrame && !this.pendingCommands.isEmpty()) {
            for (int i = 0; i < this.pendingCommands.size(); i++) {
                handleCommand(pendingCommands.get(i).getFirst(), pendingCommands.get(i).getSecond());
            }
            pendingCommands.clear();
        }

        // Left Ctrl+9 doubles the time scale and Ctrl+7 halves it, so 1 goes to 2 then 4, or to
        // 0.5; Ctrl+8 resets it to 1.
        if (KeyState.isKeyDown(Input.Keys.CONTROL_LEFT) && KeyState.isJustPressed(Input.Keys.NUM_9)) {
            game.timeScale *= 2f;
            this.worldManager.showToast("Timescale: " + game.timeScale, 3, 3);
        }
        if (KeyState.isKeyDown(Input.Keys.CONTROL_LEFT) && KeyState.isJustPressed(Input.Keys.NUM_7)) {
            game.timeScale /= 2f;
            this.worldManager.showToast("Timescale: " + game.timeScale, 3, 3);
        }
        if (KeyState.isKeyDown(Input.Keys.CONTROL_LEFT) && KeyState.isJustPressed(Input.Keys.NUM_8)) {
            game.timeScale = 1;
            this.worldManager.showToast("Timescale: " + game.timeScale, 3, 3);
        }

        // Pointers 0 to 4 are checked; each new press clears UI focus before the spline point edit
        // sees it.
        for (int i = 0; i < 5; i++) {
            if (PointerState.isJustPressed(i)) {
                game.getUiManager().getStage().unfocusAll();
                this.inputMapper.handlePointEdit(game, i);
            }
        }

        // The world is updated before the HUD and the dialog, so they see this frame's world
        // state.
        this.worldManager.update(game);
        this.gameLoop.update(game, this.environment, this.terrainManager);
        this.entityRenderer.updateDialog(game);
    }

    public World getWorldState() {
        return this.worldManager;
    }

}
