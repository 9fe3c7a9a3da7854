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
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.evtavio.coastertwo.camera.SaveFormat;
import com.evtavio.coastertwo.camera.TrackEditHud;
import com.evtavio.coastertwo.scenery.World;
import com.evtavio.coastertwo.ui.ExpandablePanel;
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
 * settings and saves in the build directory, and runs test steps on its render thread between frames.
 */
public class GameHarness {
    public static Game game;
    public static GameController controller;
    public static File buildDir;
    private static GameLauncher launcher;

    public static synchronized void start() throws Exception {
        // Only the first call launches; every later call returns at once and reuses the running
        // game.
        if (launcher != null) return;
        // The build directory (mvn -DbuildDir=...), so that separate runs keep separate files.
        String build = "../" + System.getProperty("buildDir", "target");
        // The "../" resolves the build directory one level above the working directory; prefs and
        // saves below live under it.
        File target = buildDir = new File(build).getCanonicalFile();
        // Old prefs and saves are removed so each run starts from the same state.
        deleteAll(new File(target, "test-prefs"));
        deleteAll(new File(target, "test-saves"));
        new File(target, "test-prefs").mkdirs();
        Properties prefs = new Properties();
        prefs.setProperty("tutorial_on_start", "0");
        try (FileOutputStream out = new FileOutputStream(new File(target, "test-prefs/com.evtavio.coastertwo"))) {
            prefs.storeToXML(out, null);
        }
        // Set before the launcher exists, so saves go to the test directory from the first frame.
        SaveFormat.saveDirectory = build + "/test-saves/";
        launcher = DesktopLauncher.createLauncher();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(1280, 720);
        config.setPreferencesConfig(target.getPath() + "/test-prefs/", Files.FileType.Absolute);
        // The Lwjgl3Application constructor runs the render loop and returns only on exit, so it
        // gets its own thread; as a daemon it does not keep the JVM alive after the tests.
        Thread thread = new Thread(() -> new Lwjgl3Application(launcher, config), "game");
        thread.setDaemon(true);
        thread.start();
        // Waits up to 600 × 100 ms = 60 s for the controller; if it never appears, game and
        // controller stay null and later steps fail.
        for (int i = 0; i < 600 && field(launcher, "controller") == null; i++) {
            Thread.sleep(100);
        }
        game = field(launcher, "game");
        controller = field(launcher, "controller");
        // A few frames so the first screen has been laid out before any test step.
        frames(3);
    }

    /**
     * Starts the game if needed, then puts it back as a player would find it after "New": the menu
     * and dialogs closed, no pointer held, mode NONE, a new coaster.
     */
    public static void fresh() throws Exception {
        start();
        // Read on the test thread; the processor is then used inside the render-thread step.
        InputProcessor input = Gdx.input.getInputProcessor();
        run(() -> {
            // Releases pointers 0 to 4, in case an earlier test ended with one held down.
            for (int pointer = 0; pointer < 5; pointer++) input.touchUp(0, 0, pointer, 0);
            ExpandablePanel menu = field(field(controller, "gameLoop"), "menu");
            menu.collapseIfOpen();
            // toArray copies the children, so removing windows does not disturb the loop.
            for (Actor actor : game.getUiManager().getStage().getActors().toArray(Actor.class)) {
                if (actor instanceof Window) actor.remove();
            }
            world().setMode(World.Mode.NONE);
            world().reset();
            world().finishEdit();
            return null;
        });
        frames(3);
    }

    /** "New Coaster" from the menu, confirmed, as a player starts over. */
    public static void newCoaster() throws Exception {
        // "..." opens the menu.
        click("...");
        click("New Coaster");
        // Okay belongs to the confirmation dialog over the menu, so the frontmost match is
        // pressed.
        clickFront("Okay");
        settle();
    }

    /** A new coaster with two more segments, the second turned. */
    public static String buildTrack() throws Exception {
        newCoaster();
        tap("Track");
        tap("Confirm");
        drag("Yaw", 300, 0);
        tap("Confirm");
        tap("Back");
        return run(() -> world().coaster.toString());
    }

    public static World world() {
        return controller.getWorldState();
    }

    /** Runs a step on the render thread and returns its result. */
    public static <T> T run(Callable<T> step) throws Exception {
        // The future carries the step's result, or anything it throws, such as a failed assertion,
        // back to the test thread.
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(step.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // Waits at most 60 s; a stalled render loop surfaces as a TimeoutException, and a step's
        // exception arrives wrapped in an ExecutionException.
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
            // Each empty step waits for the render thread to drain its posted runnables, which it
            // does once per frame, so this advances about count frames.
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

    /** As click, but in the frontmost stage actor that has such a button (a dialog over the menu). */
    public static void clickFront(String text) throws Exception {
        run(() -> {
            Group root = game.getUiManager().getStage().getRoot();
            // Later children are drawn over earlier ones, so the search runs from the last child
            // back.
            for (int i = root.getChildren().size - 1; i >= 0; i--) {
                Actor actor = root.getChildren().get(i);
                if (!(actor instanceof Group) || !actor.isVisible()) continue;
                // An exact label match is tried before find, whose caption fallback could pick a
                // dialog's first button beside its title.
                Button button = labelled((Group) actor, text);
                if (button == null) button = find((Group) actor, text);
                if (button != null) {
                    button.toggle();
                    return;
                }
            }
            throw new AssertionError("no button " + text);
        });
        frames(2);
    }

    /** A visible button labelled with the text (not one beside a caption, as a dialog's title). */
    private static Button labelled(Group group, String text) {
        for (Actor actor : group.getChildren()) {
            if (!actor.isVisible()) continue;
            if (actor instanceof Button && hasLabel((Button) actor, text)) return (Button) actor;
            Button found = actor instanceof Group ? labelled((Group) actor, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** Types the text, key by key, into the focused field through the input processor. */
    public static void type(String text) throws Exception {
        InputProcessor input = Gdx.input.getInputProcessor();
        run(() -> {
            // Each char goes through keyTyped, so "\b" acts as a backspace in the focused field.
            for (char c : text.toCharArray()) input.keyTyped(c);
        });
        frames(1);
    }

    /** Presses the button labelled text in the row that holds a label starting with caption ("<" or ">" of a setting). */
    public static void clickInRow(String caption, String text) throws Exception {
        run(() -> {
            Button button = findInRow(game.getUiManager().getStage().getRoot(), caption, text);
            if (button == null) throw new AssertionError("no button " + text + " beside " + caption);
            button.toggle();
        });
        frames(2);
    }

    private static Button findInRow(Group group, String caption, String text) {
        Button match = null;
        boolean captioned = false;
        for (Actor actor : group.getChildren()) {
            if (!actor.isVisible()) continue;
            // Keeps the first matching button, but returns it only if the same group also holds
            // the caption label.
            if (actor instanceof Button && match == null && hasLabel((Button) actor, text)) match = (Button) actor;
            else if (actor instanceof Label && ((Label) actor).getText().toString().startsWith(caption)) captioned = true;
            else if (actor instanceof Group && !(actor instanceof Button)) {
                Button found = findInRow((Group) actor, caption, text);
                if (found != null) return found;
            }
        }
        return captioned ? match : null;
    }

    /** Picks the item in the frontmost choice list (a HUD button's menu) and presses its Okay. */
    public static void choose(String item) throws Exception {
        run(() -> {
            com.badlogic.gdx.scenes.scene2d.ui.List<String> list = frontList(game.getUiManager().getStage().getRoot());
            // false makes indexOf compare with equals rather than identity.
            if (list == null || list.getItems().indexOf(item, false) < 0) {
                throw new AssertionError("no choice " + item + " in " + (list == null ? null : list.getItems()));
            }
            list.setSelected(item);
        });
        // Okay is pressed in a later frame, after the selection has been applied.
        clickFront("Okay");
        settle();
    }

    @SuppressWarnings("unchecked")
    private static com.badlogic.gdx.scenes.scene2d.ui.List<String> frontList(Group group) {
        for (int i = group.getChildren().size - 1; i >= 0; i--) {
            Actor actor = group.getChildren().get(i);
            if (!actor.isVisible()) continue;
            if (actor instanceof com.badlogic.gdx.scenes.scene2d.ui.List) return (com.badlogic.gdx.scenes.scene2d.ui.List<String>) actor;
            if (actor instanceof Group) {
                com.badlogic.gdx.scenes.scene2d.ui.List<String> found = frontList((Group) actor);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Clicks the visible button with this text through the input processor, as the mouse does; for
     * check boxes that turn off the change events of setting them from code.
     */
    public static void press(String text) throws Exception {
        InputProcessor input = Gdx.input.getInputProcessor();
        com.badlogic.gdx.math.Vector2 at = run(() -> {
            Button button = find(game.getUiManager().getStage().getRoot(), text);
            if (button == null) throw new AssertionError("no button " + text);
            // The centre is taken in stage coordinates, then converted to screen coordinates (y
            // down), as touch input expects.
            com.badlogic.gdx.math.Vector2 centre = button.localToStageCoordinates(
                new com.badlogic.gdx.math.Vector2(button.getWidth() / 2, button.getHeight() / 2));
            return game.getUiManager().getStage().stageToScreenCoordinates(centre);
        });
        // Down and up arrive in separate frames, so the button sees a real press and release.
        run(() -> input.touchDown(Math.round(at.x), Math.round(at.y), 0, 0));
        frames(1);
        run(() -> input.touchUp(Math.round(at.x), Math.round(at.y), 0, 0));
        frames(2);
    }

    /** Lets frames pass until no window on the stage is still fading out after a close. */
    public static void settle() throws Exception {
        // At most 300 frames; any root child with running actions counts, not only windows.
        for (int i = 0; i < 300 && run(() -> {
            for (Actor actor : game.getUiManager().getStage().getRoot().getChildren()) {
                if (actor.hasActions()) return true;
            }
            return false;
        }); i++) {
            frames(1);
        }
    }

    /** The texts of the visible labels under the group, each followed by "|" (what a dialog or panel shows). */
    public static String texts(Group group) {
        StringBuilder out = new StringBuilder();
        for (Actor actor : group.getChildren()) {
            if (!actor.isVisible()) continue;
            if (actor instanceof Label) out.append(((Label) actor).getText()).append('|');
            else if (actor instanceof Group) out.append(texts((Group) actor));
        }
        return out.toString();
    }

    /** The first actor of this type on the stage (a dialog or panel). */
    public static <T> T onStage(Class<T> type) throws Exception {
        return run(() -> first(game.getUiManager().getStage().getRoot(), type));
    }

    private static <T> T first(Group group, Class<T> type) {
        for (Actor actor : group.getChildren()) {
            if (type.isInstance(actor)) return type.cast(actor);
            T found = actor instanceof Group ? first((Group) actor, type) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** Replaces the text of the open input dialog by typing, presses Okay; returns the error it shows ("" if none). */
    public static String enter(String value) throws Exception {
        // Ten backspaces clear at most ten existing characters before the new value is typed.
        type("\b\b\b\b\b\b\b\b\b\b" + value);
        // Found before Okay, since a dialog that takes the value leaves the stage.
        app.ui.InputDialog dialog = onStage(app.ui.InputDialog.class);
        clickFront("Okay");
        Label error = field(dialog, "errorLabel");
        // A dialog that took the value has closed; one that refused it stays and shows why.
        String shown = run(() -> app.ui.InputDialog.getDialog(game.getUiManager().getStage()) == dialog ? error.getText().toString() : "");
        settle();
        return shown;
    }

    /** A button labelled with the text, or the button beside a caption with the text. */
    private static Button find(Group group, String text) {
        Button beside = null;
        boolean captioned = false;
        for (Actor actor : group.getChildren()) {
            if (!actor.isVisible()) continue;
            if (actor instanceof Button) {
                if (hasLabel((Button) actor, text)) return (Button) actor;
                // The first visible button in a group is the one taken as beside a caption with
                // this text.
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
            // Matches the toString form "DraggableButton[label]"; disabled buttons with the label
            // are skipped.
            if (button.toString().equals("DraggableButton[" + label + "]") && button.isEnabled()) return button;
        }
        throw new AssertionError("no enabled HUD button " + label);
    }

    /**
     * The button's centre in touch coordinates, read between frames: within a frame, onRefresh
     * puts the centre on the anchor before updatePosition adds the offset.
     */
    static int[] touchPoint(DraggableButton button) throws Exception {
        // centerY counts up from the bottom while touch y counts down, so it is flipped: viewport
        // height 720 and centerY 100 give touch y 620.
        return run(() -> new int[] {Math.round((float) field(button, "centerX")),
                Math.round(game.getRenderer().getViewportHeight() - (float) field(button, "centerY"))});
    }

    /** Touches a HUD button, moves the pointer by (dx, dy) pixels in steps, and lets go. */
    public static void drag(String label, int dx, int dy) throws Exception {
        int[] point = touchPoint(hudButton(label));
        int x = point[0], y = point[1];
        InputProcessor input = Gdx.input.getInputProcessor();
        run(() -> input.touchDown(x, y, 0, 0));
        // Two frames after the touch so the button registers the press before any movement.
        frames(2);
        for (int i = 1; i <= 10; i++) {
            int step = i;
            // Ten even steps by integer division: dx 300 gives 30, 60, … 300.
            run(() -> input.touchDragged(x + dx * step / 10, y + dy * step / 10, 0));
            frames(1);
        }
        // Released at the exact end point whatever the rounding of the steps.
        run(() -> input.touchUp(x + dx, y + dy, 0, 0));
        frames(2);
    }

    public static void tap(String label) throws Exception {
        // A zero-length drag, so a tap follows the same down, move and up path.
        drag(label, 0, 0);
    }

    /** Holds a HUD button still for the given seconds of game time (a long press), and lets go. */
    public static void hold(String label, float seconds) throws Exception {
        int[] point = touchPoint(hudButton(label));
        int x = point[0], y = point[1];
        InputProcessor input = Gdx.input.getInputProcessor();
        // The end is in game time, so the hold lasts as many frames as game.time needs to pass it.
        float end = run(() -> game.time + seconds);
        run(() -> input.touchDown(x, y, 0, 0));
        while (run(() -> game.time) < end) frames(1);
        run(() -> input.touchUp(x, y, 0, 0));
        frames(2);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // Walks up the superclasses; the first class that declares the name wins, so a subclass
        // field hides one in a superclass.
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
        // listFiles is null for a plain or missing file; children are removed first, since a
        // directory must be empty to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteAll(child);
        }
        file.delete();
    }
}
