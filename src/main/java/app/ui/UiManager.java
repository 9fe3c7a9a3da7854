/*
 * Owns the scene2d Stage for the overlay UI, loads the VisUI skin, and scales the UI to the
 * window. resize derives a zoom from the screen size. setZoom applies the user's uiscale setting
 * and stores the result in the static zoom. Both tell every ResizeListener the new world size, and
 * render acts and draws the stage while active. The static layoutUnit scales sizes throughout the
 * dialog classes.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisTable;

import app.Game;
import app.geometry.GeoUtils;

import java.util.ArrayList;
import java.util.List;

public class UiManager {
	
	public static float zoom = 1f;
	
	public static float uiScaleFactor = 0.45f;
    public static float layoutUnit = 2.4f;
	
	public abstract static class ResizeListener {
		public void onResize(float width, float height) {
		}
	}
	
	private final Stage stage;
	private final VisTable rootTable;
	private final Game app;
	
	public static Skin skin;
	
	private final List<ResizeListener> resizeListeners = new ArrayList<ResizeListener>();
	
	private boolean active = true;
	
	public UiManager(final Game app) {
		
		(stage = new Stage(new ScreenViewport())).getViewport().setCamera(app.getRenderer().getOverlayCamera());
		((ScreenViewport)stage.getViewport()).setUnitsPerPixel(1.3f / zoom);
		
		this.app = app;
		
		try {
			VisUI.load(skin = new Skin(Gdx.files.internal("skin/ui.json")));
		}catch (GdxRuntimeException e) {
			e.printStackTrace();
		}
		
		// Registers a 1x1 solid white texture in the skin under the name white.
		Pixmap pixmap = new Pixmap(1, 1, Format.RGBA8888);
		pixmap.setColor(Color.WHITE);
		pixmap.fill();
		skin.add("white", new Texture(pixmap));
		
		// Turns on color markup tags for text drawn with this font.
		VisUI.getSkin().getFont("Segoe72").getData().markupEnabled = true;

		rootTable = new VisTable();
		// The root table fills the stage, so it tracks the viewport size after each resize.
		rootTable.setFillParent(true);
		stage.addActor(rootTable);
		
	}
	
	public void dispose() {
		VisUI.dispose();
		stage.dispose();
	}
	
	public Drawable getBackground() {
		return VisUI.getSkin().get("default", Window.WindowStyle.class).background;
	}
	
	public Stage getStage() {
		return stage;
	}
	
	public float getWorldHeight2() { 
		return stage.getViewport().getWorldHeight();
	}
	
	public void addResizeListener(ResizeListener listener) {
		addNotifyingResizeListener(listener, false);
	}
	
	public void addNotifyingResizeListener(ResizeListener listener, boolean notify) {
		// With notify true, the listener receives the current world size before it is registered.
		if (notify) listener.onResize(this.getWorldWidth2(), this.getWorldHeight2());
		resizeListeners.add(listener);
	}
	
	public void render() {
		// While inactive, the stage neither advances its actions nor draws.
		if (!active) return;
		stage.act(Gdx.graphics.getDeltaTime());
		stage.draw();
	}
	
	public void resize(int width, int height) {
		// A zero height would divide by zero in the aspect ratio below.
		if (height <= 0) return;
		
		// Worked example for 1000x600: zoom1 is 800, zoom2 is max(600/600, 0.3) = 1.0 and zoom3 is
		// 0.75. The ratio 1.67 is under 16:9, giving a blend factor of (1.778-1.667)/0.444 = 0.25
		// between zoom2 and zoom3. Screens at 16:9 or wider use zoom2, and the 0.3 floor keeps
		// tiny windows readable.
		float zoom1 = 0.8f * width;
		float zoom2 = Math.max(Math.min(height, zoom1)/600f, 0.3f);
		float zoom3 = Math.max(Math.min(height, zoom1)/800f, 0.3f);
		
		float ratio = (float)width/height;
		// narrower than 16:9 blends towards the smaller zoom (hold L to skip)
		if (ratio < 16f/9 && !Gdx.input.isKeyPressed(Keys.L))
			setZoom(GeoUtils.lerp(zoom2, zoom3, 
					GeoUtils.clamp(((16f/9)-ratio) / 0.44444442f, 0, 1)));
		else setZoom(zoom2);
		
		// Listeners are notified again after this update. The calls made inside setZoom ran while
		// the viewport's world size still matched the old screen size.
		stage.getViewport().update(width, height, true);
		
		for (ResizeListener l : resizeListeners) {
			l.onResize(this.getWorldWidth2(), this.getWorldHeight2());
		}
	}
	
	public void setZoom(float zoom) {
		// The uiscale setting (default 3) adds 0.25 per step on top of 0.25: 3 gives a multiplier
		// of 1.0 and 1 gives 0.5. A final zoom of 1.0 then means 2.4 world units per screen pixel.
		zoom *= app.getSettings().getInt("uiscale", 3) * 0.25f + 0.25f;
		
		UiManager.zoom = zoom;
		((ScreenViewport)stage.getViewport()).setUnitsPerPixel(2.4f / zoom);
		
		for (ResizeListener l : resizeListeners) {
			l.onResize(this.getWorldWidth2(), this.getWorldHeight2());
		}
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public boolean isActive() {
		return active;
	}

	public float getWorldWidth2() {
		return stage.getViewport().getWorldWidth();
	}
}
