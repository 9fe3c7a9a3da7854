/*
 * Runs the application through libGDX callbacks: the first render draws a splash image, and the
 * next render builds the Game and GameController, except on iOS where create builds them at once.
 * Every later render begins a frame, applies the controller update and any stored resize, draws a
 * shadow pass every tenth frame when shadows are enabled, then draws the main pass and a sprite
 * pass before finishing the frame. Commands sent before the controller exists are queued here and
 * dispatched after game.start(); the controller may defer them again by frame count. resize only
 * stores the new size, and it takes effect during the next render.
 */
package com.evtavio.coastertwo;

import app.Game;
import app.iap.IapManager;
import app.util.Pair;
import game.common.core.platform.SafeInsetsFactory;
import game.common.core.platform.FilePicker;

import app.camera.AnchorTracker;
import app.camera.Renderer;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.pay.PurchaseManager;

import java.util.ArrayList;
import java.util.List;

public class GameLauncher extends ApplicationAdapter {
    private final IapManager appServices;
    private final SafeInsetsFactory platformHandler;
    private final AnchorTracker settings;
    private final FilePicker resourceLoader;
    // -1: splash not drawn yet, 0: splash drawn, 1: game started.
    private int startState = -1;
    private Game game;
    private GameController controller;
    private Texture splashTexture;
    private SpriteBatch batch;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Holds commands that arrive while controller is still null.
     */
    private List<Pair<String, String>> pendingCommands = new ArrayList<>();

    public GameLauncher(PurchaseManager purchaseManager, SafeInsetsFactory platformHandler, AnchorTracker settings, FilePicker resourceLoader) {
        this.appServices = new IapManager("com.evtavio.coastertwo", purchaseManager);
        this.platformHandler = platformHandler;
        this.settings = settings;
        this.resourceLoader = resourceLoader;
    }

    private void startGame() {
        // Returns at once once startState is 1, so a second call builds nothing.
        if (startState > 0) { return; }
        // Catches the back key so that it reaches onBackPressed instead of the system default.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        game = new Game(appServices, platformHandler, settings, resourceLoader) {
            @Override public void onBackPressed() {
                super.onBackPressed();
                // Back is left to the game while the controller is missing or handles it;
                // otherwise the app exits.
                if (controller == null || controller.handleBack()) {
                    // do nothing, let the game handle the back hit.
                } else {
                    Gdx.app.exit();
                }
            }
        };
        controller = new GameController(game);
        game.start();
        // Queued commands are replayed only after game.start(), in the order they arrived.
        for (int i = 0; i < pendingCommands.size(); i++) {
            Pair<String, String> command = pendingCommands.get(i);
            controller.dispatchCommand(command.getFirst(), command.getSecond());
        }
        pendingCommands.clear();
        startState = 1;
    }

    public void sendCommand(String command, String path) {
        if (controller != null) {
            controller.dispatchCommand(command, path);
        } else {
            pendingCommands.add(new Pair<>(command, path));
        }
    }

    @Override public void create() {
        this.splashTexture = new Texture("splash.png");
        batch = new SpriteBatch();
        // On iOS startState becomes 1 here, so render skips the splash branch entirely.
        if (Gdx.app.getType() == Application.ApplicationType.iOS) {
            startGame();
        }
    }

    public void applyResize() {
        if (this.game != null) {
            this.game.flush();
            // Because render calls applyResize every frame, this is where the controller's
            // per-frame update runs.
            this.controller.update(this.game);
            // A height of 0 means no resize is pending; the size is cleared afterwards so each
            // resize is applied once.
            if (screenHeight != 0) {
                game.resize(screenWidth, screenHeight);
                this.controller.onResize(screenWidth, screenHeight);
                screenWidth = 0;
                screenHeight = 0;
            }
        }
    }

    @Override public void dispose() {
        if (game != null) {
            game.dispose();
        }
        splashTexture.dispose();
    }

    @Override public void render() {

        // Right Alt+Enter toggles between fullscreen and a 1280x720 window.
        if (Gdx.input.isKeyPressed(Input.Keys.ALT_RIGHT) && Gdx.input.isKeyJustPressed(Input.Keys.ENTER)) {
            if (Gdx.graphics.isFullscreen()) {
                Gdx.graphics.setWindowedMode(1280, 720);
            } else {
                Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode());
            }
        }

        // The first render only draws the splash and returns, and the second render starts the
        // game, so the splash is shown before startup begins.
        if (startState == -1) {
            startState = 0;
            // Draw the splash screen.
            Gdx.gl.glClearColor(1, 1, 1, 1.0f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT | (Gdx.graphics.getBufferFormat().coverageSampling ? GL20.GL_COVERAGE_BUFFER_BIT_NV : 0));
            float originalWidth = splashTexture.getWidth();
            float originalHeight = splashTexture.getHeight();
            float aspectSplash = originalWidth / originalHeight;
            float aspectScreen = ((float) Gdx.graphics.getWidth()) / ((float) Gdx.graphics.getHeight());
            float drawWidth;
            float drawHeight;
            // The splash is fitted inside the screen while keeping its aspect ratio. For example,
            // a 1000x500 image on an 800x600 screen is too wide, so it is drawn at 800x400. A
            // 400x800 image is too tall, so it is drawn at 300x600. A 200x100 image fits but is
            // wider than the screen's aspect, so it is scaled up to 800x400.
            if (originalWidth > Gdx.graphics.getWidth() || (!(originalHeight > Gdx.graphics.getHeight()) && aspectSplash > aspectScreen)) {
                drawWidth = Gdx.graphics.getWidth();
                drawHeight = drawWidth / aspectSplash;
            } else {
                drawHeight = Gdx.graphics.getHeight();
                drawWidth = drawHeight * aspectSplash;
            }
            // This centres the splash; the 800x400 case gets x 0 and y 100.
            float x = (Gdx.graphics.getWidth() - drawWidth) * .5f;
            float y = (Gdx.graphics.getHeight() - drawHeight) * .5f;
            batch.begin();
            batch.draw(splashTexture, x, y, drawWidth, drawHeight);
            batch.end();
            return;
        } else if (startState == 0) {
            startGame();
        }

        game.beginFrame();
        this.applyResize();

        // Shadow map.
        if (game.getSettings().getInt("shadowquality", 1) != 0 && game.frameCount % 10 == 0) {
            game.getRenderer().clearScreen();
            game.getRenderer().setMode(Renderer.RenderMode.SHADOWMAP);
            this.controller.renderWorld(game, true);
            game.getRenderer().endMode();
        }

        // Actual screen.
        game.getRenderer().clearScreen();
        game.getRenderer().setMode(Renderer.RenderMode.DEFAULT);
        if (game.getAnchorTracker().isTracking()) {
            game.getAnchorTracker().reset();
        }

        this.controller.renderWorld(game, false);
        game.getRenderer().endMode();
        // The camera is updated after the world pass and before the sprite pass.
        game.updateCamera();

        // Sprites on top.
        game.getRenderer().beginSprites();
        this.controller.postRender(game);
        game.getRenderer().endSprites();

        game.finishFrame();
    }

    @Override public void resize(int width, int height) {
        // This only records the size; applyResize forwards it on the next render.
        screenWidth = width;
        screenHeight = height;
    }

    @Override public void resume() {
        this.game.onResume();
        this.controller.onResume();
    }
}
