package com.evtavio.coastertwo;

import app.Game;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.evtavio.coastertwo.camera.SaveFormat;
import com.evtavio.coastertwo.camera.TrackEditHud;
import com.evtavio.coastertwo.scenery.World;
import com.evtavio.coastertwo.ui.draggable.DraggableButton;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Starts the desktop program once per test run, in a window on the test display, with fresh
 * settings and saves under target/, and runs test steps on its render thread between frames.
 */
public class GameHarness {
    public static Game game;
    public static GameController controller;
    private static GameLauncher launcher;

    public static synchronized void start() throws Exception {
        if (launcher != null) return;
        File target = new File("../target").getCanonicalFile();
        deleteAll(new File(target, "test-prefs"));
        deleteAll(new File(target, "test-saves"));
        new File(target, "test-prefs").mkdirs();
        Properties prefs = new Properties();
        prefs.setProperty("tutorial_on_start", "0");
        try (FileOutputStream out = new FileOutputStream(new File(target, "test-prefs/com.evtavio.coastertwo"))) {
            prefs.storeToXML(out, null);
        }
        SaveFormat.saveDirectory = "../target/test-saves/";
        launcher = DesktopLauncher.createLauncher();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(1280, 720);
        config.setPreferencesConfig(target.getPath() + "/test-prefs/", Files.FileType.Absolute);
        Thread thread = new Thread(() -> new Lwjgl3Application(launcher, config), "game");
        thread.setDaemon(true);
        thread.start();
        for (int i = 0; i < 600 && field(launcher, "controller") == null; i++) {
            Thread.sleep(100);
        }
        game = field(launcher, "game");
        controller = field(launcher, "controller");
        frames(3);
    }

    public static World world() {
        return controller.getWorldState();
    }

    /** Runs a step on the render thread and returns its result. */
    public static <T> T run(Callable<T> step) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(step.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    public static void run(Runnable step) throws Exception {
        run(() -> {
            step.run();
            return null;
        });
    }

    public static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            run(() -> { });
        }
    }

    /** Presses the visible menu or dialog button with this text, as a click would. */
    public static void click(String text) throws Exception {
        run(() -> {
            Button button = find(game.getUiManager().getStage().getRoot(), text);
            if (button == null) throw new AssertionError("no button " + text);
            // As a click does: the checked state flips and listeners get a change event.
            button.toggle();
        });
        frames(2);
    }

    /** A button labelled with the text, or the button beside a caption with the text. */
    private static Button find(Group group, String text) {
        Button beside = null;
        boolean captioned = false;
        for (Actor actor : group.getChildren()) {
            if (!actor.isVisible()) continue;
            if (actor instanceof Button) {
                if (hasLabel((Button) actor, text)) return (Button) actor;
                if (beside == null) beside = (Button) actor;
            } else if (actor instanceof Label && text.contentEquals(((Label) actor).getText())) {
                captioned = true;
            } else if (actor instanceof Group) {
                Button found = find((Group) actor, text);
                if (found != null) return found;
            }
        }
        return captioned ? beside : null;
    }

    private static boolean hasLabel(Group group, String text) {
        for (Actor actor : group.getChildren()) {
            if (actor instanceof Label && text.contentEquals(((Label) actor).getText())) return true;
            if (actor instanceof Group && hasLabel((Group) actor, text)) return true;
        }
        return false;
    }

    public static DraggableButton hudButton(String label) throws Exception {
        TrackEditHud hud = field(controller, "gameLoop");
        List<DraggableButton> buttons = field(hud, "buttons");
        for (DraggableButton button : buttons) {
            if (button.toString().equals("DraggableButton[" + label + "]") && button.isEnabled()) return button;
        }
        throw new AssertionError("no enabled HUD button " + label);
    }

    /** Touches a HUD button, moves the pointer by (dx, dy) pixels in steps, and lets go. */
    public static void drag(String label, int dx, int dy) throws Exception {
        DraggableButton button = hudButton(label);
        int x = Math.round((float) field(button, "centerX"));
        int y = Math.round(game.getRenderer().getViewportHeight() - (float) field(button, "centerY"));
        InputProcessor input = Gdx.input.getInputProcessor();
        run(() -> input.touchDown(x, y, 0, 0));
        frames(2);
        for (int i = 1; i <= 10; i++) {
            int step = i;
            run(() -> input.touchDragged(x + dx * step / 10, y + dy * step / 10, 0));
            frames(1);
        }
        run(() -> input.touchUp(x + dx, y + dy, 0, 0));
        frames(2);
    }

    public static void tap(String label) throws Exception {
        drag(label, 0, 0);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteAll(child);
        }
        file.delete();
    }
}
