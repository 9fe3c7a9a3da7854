/*
 * Opens the game in an LWJGL3 window, building its GameLauncher from desktop versions of the
 * platform services: a billing manager, empty safe insets, an AR tracker that never tracks, and a
 * file picker on the local disk.
 */
package com.evtavio.coastertwo;

import app.Game;
import app.camera.AnchorTracker;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.pay.android.googlebilling.PurchaseManagerGoogleBilling;

import game.common.core.layout.SafeInsets;
import game.common.core.platform.FilePicker;
import game.common.core.platform.SafeInsetsFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Starts the game in a 1280x720 desktop window. A desktop has no cutouts and no AR; track files
 * are saved to and opened from the working directory.
 */
public class DesktopLauncher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Coaster");
        config.setWindowedMode(1280, 720);
        // Eight bits per colour channel and alpha, a 16-bit depth buffer, no stencil, and two
        // samples per pixel for multisampling.
        config.setBackBufferConfig(8, 8, 8, 8, 16, 0, 2);
        new Lwjgl3Application(createLauncher(), config);
    }

    public static GameLauncher createLauncher() {
        // A static flag: once set here it holds for the rest of the process.
        Game.isDesktop = true;
        return new GameLauncher(new PurchaseManagerGoogleBilling(null), new SafeInsetsFactory() {
            @Override
            public SafeInsets createInsets() {
                // A fresh default SafeInsets on each call.
                return new SafeInsets();
            }
        }, new NoArTracker(), new LocalFilePicker());
    }

    /**
     * A tracker for a machine without AR: never ready and never tracking.
     */
    public static class NoArTracker extends AnchorTracker {
        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public boolean stopSession() {
            return false;
        }

        /**
         * Game.updateCamera checks this every frame, so the tracker's update is never called on
         * the desktop.
         */
        @Override
        public boolean isTracking() {
            return false;
        }

        @Override
        public void resize(int width, int height) {
        }
    }

    public static class LocalFilePicker extends FilePicker {
        @Override
        public boolean save(String fileName, String data) {
            // False means overwrite: a file of that name is replaced, and a failed write throws
            // rather than returning false.
            Gdx.files.local(fileName).writeString(data, false);
            return true;
        }

        /**
         * Shows a file dialog in the working directory for files with fileName's extension.
         */
        @Override
        public String openFilePicker(final String fileName, final Callback callback) {
            // The dialog opens later on the Swing event thread, so this method returns at once and
            // the callback runs on that thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        JFileChooser chooser = new JFileChooser(new File(".").getAbsoluteFile());
                        // For track.json this gives json; a name with no dot gives the whole name,
                        // since lastIndexOf returns -1.
                        String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
                        chooser.setFileFilter(new FileNameExtensionFilter(extension, extension));
                        // A cancelled or closed dialog calls no callback.
                        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                            read(chooser.getSelectedFile(), callback);
                        }
                    } catch (Exception e) {
                        callback.onResult(null, e);
                    }
                }
            });
            return "";
        }

        public void read(File file, Callback callback) {
            try {
                // Reads the whole file as UTF-8; on failure the callback gets null text and the
                // exception instead.
                callback.onResult(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), null);
            } catch (Exception e) {
                callback.onResult(null, e);
            }
        }
    }
}
