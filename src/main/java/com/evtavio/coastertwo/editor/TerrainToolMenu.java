/*
 * Builds the terrain editor's HUD controls as anonymous DraggableButton subclasses, each
 * registered with the TrackEditHud in its init and all sharing the World and TerrainBrushTool
 * passed to the constructor. Selector buttons write tool, paint, action, category and item indexes
 * into the TerrainBrushTool, and each button's onRelease reads those indexes back, together with
 * the world mode, to decide whether it is enabled. Buttons placed at the same screen offset are
 * given mutually exclusive enabling conditions, so only one of them is usable at a time. Drag
 * handlers change sky and water values on the World or brush and placement values on the
 * TerrainBrushTool directly, while the bulk Flatten, Paint All and Clear All actions wait for a
 * confirmation dialog. updateDialog has to run once a scenery color window closes before the
 * Colors button can open another.
 */
package com.evtavio.coastertwo.editor;

import com.badlogic.gdx.graphics.Color;
import com.evtavio.coastertwo.camera.TrackEditHud;
import com.evtavio.coastertwo.scenery.SceneryCatalog;
import com.evtavio.coastertwo.scenery.World;
import com.evtavio.coastertwo.ui.draggable.DraggableButton;
import app.geometry.GeoUtils;
import app.ui.ButtonDialog;
import app.ui.ColorPickerDialog;
import app.ui.InputDialog;
import app.Game;

/**
 * Builds the terrain, sky, water and scenery editing buttons of the editor HUD.
 */
public class TerrainToolMenu
{
	/**
	 * The scenery color window opened by the Colors button, or null. While it is non-null, further
	 * presses of Colors do nothing, until updateDialog sees that the window has been detached from
	 * its parent.
	 */
	private SceneryColorWindow activeDialog;

	/**
	 * Scene state the buttons edit directly: mode, sky values, terrain heights, tint and water
	 * settings, water color and the list of placed scenery objects.
	 */
	private final World world;

	/**
	 * Used for two things in this class: reaching the UI stage that dialogs are shown on, and the
	 * frame deltaTime that the Apply button scales its brush amount by.
	 */
	private final Game stage;

	/**
	 * Shared brush and placement state. The selector buttons write its indexes, and every
	 * onRelease below reads them to decide whether its button is enabled, so a change here shows
	 * up on all the related controls.
	 */
	private final TerrainBrushTool editorState;

	/**
	 * Call this so the Colors button can reopen its window after the user has closed it. The game
	 * argument plays no part in the check.
	 */
	public void updateDialog(final Game game)
	{
		// A window with no parent has been closed. Dropping the reference is what allows the
		// Colors button's onDrag to create a fresh window on its next press.
		if (activeDialog != null && !activeDialog.hasParent()) activeDialog = null;
	}

	public TerrainToolMenu(final TrackEditHud hudScene, final World world, final TerrainBrushTool editorState, final Game stage)
	{
		this.world = world;
		this.stage = stage;
		// The brush tool gets the same World before any button is built, so the brush methods
		// called from the handlers below act on the world this menu edits.
		editorState.world = world;
		this.editorState = editorState;
		// Tool selector. The index stored in editorState.tool is what the other buttons test: 0
		// enables height editing, 1 and 2 the held brush, 3 painting, 4 scenery, 5 water and 6 the
		// sky controls.
		new DraggableButton(DraggableButton.DragMode.NONE)
		{
			@Override public void onRefresh(final Game gm)
			{
				// Anchored at the left edge of the screen. The offset set in init places it within
				// the HUD.
				setPosition(0, 0);
			}

			@Override public void onRelease()
			{
				
				// Enabled only in terrain mode. The shown item is resynced from editorState.tool,
				// so a tool change made elsewhere is reflected here.
				setEnabled(world.getMode() == World.Mode.TERRAIN);
				setInactive(false);
				this.selectItem(editorState.tool, false);
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{

			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(260, 50);
				setOffset(132.5f, 27.5f);
				setLabel("");
				// Items come from TerrainBrushTool.toolNames, so the position of an entry in that
				// array is the tool index stored when it is picked.
				setItems(TerrainBrushTool.toolNames, "Editing Modes", "");
			}

			@Override public void onItemSelected(final int item, final String text)
			{
				editorState.tool = item;
			}
		};
		
		// Paint selector, enabled only for tool 3. It shares the slot at offset 132.5, 82.5 with
		// the scenery action selector, which needs tool 4, so at most one of the two is usable at
		// a time.
		new DraggableButton(DraggableButton.DragMode.NONE)
		{
			
			@Override public void onRefresh(final Game gm)
			{
				setPosition(0, 0);
			}
			
			@Override public void onRelease()
			{
				
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 3);
				setInactive(false);
				this.selectItem(editorState.materialIndex, false);
				// The label mirrors the current paint name. materialIndex has to stay inside
				// materialNames, and in this class it is only ever set from this list's selection.
				setLabel(TerrainBrushTool.materialNames[editorState.materialIndex]);
			}
			
			@Override public void onDrag(final float x, final float y, final float dt)
			{
			
			}
			
			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(260, 50);
				setOffset(132.5f, 82.5f);
				setLabel("");
				setItems(TerrainBrushTool.materialNames, "Paints", "");
			}
			@Override public void onItemSelected(final int item, final String text)
			{
				editorState.materialIndex = item;
				if (item == 0) // Paint 0 takes a user-chosen color
				{
					// The picker edits materialColors[0] in place through set. Paint All, and any
					// other holder of that same Color object, therefore sees the new color without
					// any reassignment.
					ColorPickerDialog.show(new ColorPickerDialog("Terrain Paint Color", "", null, TerrainBrushTool.materialColors[0])
					{
						@Override public void onColorChosen(final Color color)
						{
							TerrainBrushTool.materialColors[0].set(color);
						}
					}, stage.getUiManager().getStage());
				}
			}
		};
		
		// Scenery action selector for tool 4. Other controls treat actionIndex 0 as the
		// brush-style action, 1 as editing a selected object and 2 or higher as placing new
		// objects.
		new DraggableButton(DraggableButton.DragMode.NONE)
		{
			
			@Override public void onRefresh(final Game gm) {setPosition(0, 0);}
			
			@Override public void onRelease()
			{
				
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 4);
				setInactive(false);
				this.selectItem(editorState.actionIndex, false);
				setLabel(TerrainBrushTool.actionNames[editorState.actionIndex]);
			}
			
			@Override public void onDrag(final float x, final float y, final float dt){}
			
			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(260, 50);
				setOffset(132.5f, 82.5f);
				setLabel("");
				setItems(TerrainBrushTool.actionNames, "Scenery Edit Modes", "");
			}

			@Override public void onItemSelected(final int item, final String text)
			{
				editorState.actionIndex = item;
				// Switching to action 2 loads the type id of the currently chosen catalog item.
				// Its defaults are applied only while editorState.enabled is set, the same gate
				// that the category and item selectors use.
				if (item == 2)
				{
					editorState.objectTypeId = editorState.getSelectedItemType().index;
					if (editorState.enabled) editorState.applySelectedItemDefaults();
				}
				// The selection is dropped on every action change. This also disables Delete, Copy
				// and the selection-dependent controls until another object is picked.
				editorState.selectedObject = null;
			}
		};

		// Scenery category selector, enabled only while placing objects (tool 4, action 2). It is
		// offset to the right of the tool selector in the top row.
		new DraggableButton(DraggableButton.DragMode.NONE)
		{
			@Override public void onRefresh(final Game gm)
			{
				setPosition(0, 0);
			}

			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 4 && editorState.actionIndex == 2);
				setInactive(false);
				this.selectItem(editorState.categoryIndex, false);
				// The label indexes the catalog's category array with categoryIndex, which this
				// selector sets from that same array.
				setLabel(world.getScenery().getCategories()[editorState.categoryIndex]);
			}

			@Override public void onDrag(final float x, final float y, final float dt){}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(260, 50);
				setOffset(397.5f, 27.5f);
				setLabel("");
				setItems(world.getScenery().getCategories(), "Scenery Categories", "");
			}

			@Override public void onItemSelected(final int index, final String text)
			{
				editorState.categoryIndex = index;
				// Each category has its own item list, so the item index is reset to 0 before it
				// is used to look up the item type. A leftover index from a longer category could
				// otherwise point past the end of the new list.
				editorState.itemIndex = 0;
				editorState.objectTypeId = editorState.getSelectedItemType().index;
				if (editorState.enabled)
					editorState.applySelectedItemDefaults();
			}
		};

		// Scenery item selector for the current category, enabled under the same placing condition
		// as the category selector.
		new DraggableButton(DraggableButton.DragMode.NONE)
		{
			@Override public void onRefresh(final Game gm)
			{
				setPosition(0, 0);
			}

			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 4 && editorState.actionIndex == 2);
				setInactive(false);
				this.selectItem(editorState.itemIndex, false);
				// Items are reloaded on each refresh because they depend on the current category.
				// The label then indexes this fresh array with itemIndex, which the category
				// selector keeps in range by resetting it to 0.
				String[] items = world.getScenery().getItemNames(editorState.getCategoryName());
				setItems(items, "Scenery Items", "");
				setLabel(items[editorState.itemIndex]);
			}

			@Override public void onDrag(final float x, final float y, final float dt){}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(260, 50);
				setOffset(662.5f, 27.5f);
				setLabel("");
			}

			@Override public void onItemSelected(final int index, final String text)
			{
				editorState.itemIndex = index;
				// The chosen item's catalog index becomes the type that placement uses; defaults
				// follow only when editorState.enabled is set.
				editorState.objectTypeId = editorState.getSelectedItemType().index;
				if (editorState.enabled)
					editorState.applySelectedItemDefaults();

				// The label is refreshed right away from the catalog rather than waiting for the
				// next onRelease.
				setLabel(world.getScenery().getItemNames(editorState.getCategoryName())[editorState.itemIndex]);

			}
		};

		// Flatten All, enabled for tools 0, 1 and 2. It is anchored to the right edge of the
		// viewport, and the negative offset pulls it back on screen.
		new DraggableButton(DraggableButton.DragMode.NONE)
		{
			@Override public void onRefresh(final Game gm)
			{
				setPosition(gm.getRenderer().getViewportWidth(), 0);
			}

			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN &&
						(editorState.tool == 0 ||
								editorState.tool == 2 || editorState.tool == 1));
				setLabel("Flatten All");
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// For these fixed buttons the action lives in onDrag. Here it only opens a
				// confirmation dialog, and heights are cleared only when the first button,
				// Flatten, is pressed.
				ButtonDialog.show(new ButtonDialog("Flatten", "Flatten all?", new String[]{"Flatten", "Cancel"})
				{
					@Override public void onButtonPressed(final int buttonIndex)
					{
						if (buttonIndex == 0)
						{
							world.terrain.clearHeights();
						}
					}
				}, stage.getUiManager().getStage());
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(200, 50);
				// Same slot as Paint All and Clear All. Their enabling tools (0 to 2, 3 and 4)
				// never overlap, so only one of the three is usable at a time.
				setOffset(-102.5f, 27.5f);
			}
		};
		
		// Paint All, enabled only for the paint tool (3).
		new DraggableButton(DraggableButton.DragMode.NONE)
		{
			@Override public void onRefresh(final Game gm)
			{
				setPosition(gm.getRenderer().getViewportWidth(), 0);
			}
			
			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 3);
				setLabel("Paint All");
			}
			
			@Override public void onDrag(final float x, final float y, final float dt)
			{
				ButtonDialog.show(new ButtonDialog("Paint All", "Paint all terrain using your selected color?", new String[]{"Paint", "Cancel"})
				{
					@Override public void onButtonPressed(final int buttonIndex)
					{
						if (buttonIndex == 0)
						{
							// Tints the whole terrain with the current paint's color. With paint 0
							// selected, this is the color last chosen in the paint picker.
							world.terrain.setTint(TerrainBrushTool.materialColors[editorState.materialIndex]);
						}
					}
				}, stage.getUiManager().getStage());
			}
			
			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(200, 50);
				setOffset(-102.5f, 27.5f);
			}
		};

		// Water on/off toggle, enabled for tool 5. The label names the action that the next press
		// will perform.
		new DraggableButton(DraggableButton.DragMode.NONE)
		{
			@Override public void onRefresh(final Game gm)
			{
				setPosition(gm.getRenderer().getViewportWidth(), 0);
			}

			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 5);
				setLabel(world.terrain.edgeMode == 1 ? "Disable Water" : "Enable Water");
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// Flips between 1, which the label treats as water on, and 0. Any other stored
				// value also becomes 1.
				world.terrain.edgeMode = world.terrain.edgeMode == 1 ? 0 : 1;
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(280, 50);
				setOffset(-142.5f, 27.5f);
			}
		};

		// Water level control, dragged vertically while held.
		new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE)
		{
			@Override public void onLayout()
			{
				setPosition(0, 0);
			}

			@Override public void onRelease()
			{
				// Needs tool 5 and water switched on (edgeMode 1); with water off there is no
				// level to adjust.
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 5 && world.terrain.edgeMode == 1);
			}

			@Override public void onPress()
			{
				world.showToast("Drag up/down to change the water height.", 0, 3);
			}

			@Override public void onDoubleTap()
			{
				// Double tap restores the water level to -0.5.
				world.terrain.minHeight = -0.5f;
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// The water surface moves by 20 units per unit of vertical drag; for example, y =
				// 0.05 raises minHeight by 1.0. No bound is applied to the result.
				world.terrain.minHeight += y * 20.0f;
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(360, 100);
				setOffset(182.5f, 187.5f);
				setLabel("Change Water Level");
			}
		};
		// Time of day control for the sky tool (6). The caption shows the time through
		// formatMinutesSeconds.
		new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE)
		{
			@Override public void onLayout()
			{
				setPosition(0, 0);
			}

			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 6);
				this.setCaption(GeoUtils.formatMinutesSeconds(world.timeOfDay));
			}

			@Override public void onPress()
			{
				world.showToast("Drag left/right to change the time of day.", 0, 3);
			}

			@Override public void onDoubleTap()
			{
				// Double tap resets to the same fixed value that the input dialog offers as its
				// default.
				world.timeOfDay = 9.613624f;
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// Horizontal drag moves the time by 6 hours per unit of x, and one add or subtract
				// of 24 wraps it. For example, 23.5 + 0.2 × 6 = 24.7 becomes 0.7.
				world.timeOfDay += x * 6.0f;
				if (world.timeOfDay < 0.0f)
					world.timeOfDay += 24.0f;
				else if (world.timeOfDay >= 24.0f)
					world.timeOfDay -= 24.0f;
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(220, 50);
				setOffset(112.5f, 410.0f);
				setLabel("Time Of Day");
				// setAssets attaches a numeric input dialog. The validator supplies the default
				// and initial text, rejects values outside 0 to 24 with a message, and writes
				// accepted values straight to timeOfDay.
				this.setAssets("Time Of Day", "", new InputDialog.Validator()
				{
					@Override public String getDefaultValue()
					{
						return "9.613624";
					}

					@Override public String getInitialValue()
					{
						return GeoUtils.formatTwoDecimals(world.timeOfDay);
					}

					@Override public void onFloatValue(final float f)
					{
						world.timeOfDay = f;
					}

					@Override public String checkFloat(final float value)
					{
						if (value < 0 || value > 24)
							return "Must be between 0 and 24";
						return null;
					}
				});
			}
		};
		// Sun angle control for the sky tool, edited in degrees.
		new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE)
		{
			@Override public void onLayout()
			{
				setPosition(0, 0);
			}

			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 6);
				this.setCaption(GeoUtils.formatTwoDecimals(world.sunAngle));
			}

			@Override public void onPress()
			{
				world.showToast("Drag left/right to change the sun angle.", 0, 3);
			}

			@Override public void onDoubleTap()
			{
				// Double tap resets to the same fixed value as the dialog default.
				world.sunAngle = 123.63828f;
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// Horizontal drag turns the sun 90 degrees per unit of x, wrapped once into the 0
				// to 360 range. For example, 350 + 0.2 × 90 = 368 becomes 8.
				world.sunAngle += x * 90.0f;
				if (world.sunAngle < 0.0f)
					world.sunAngle += 360.0f;
				else if (world.sunAngle >= 360.0f)
					world.sunAngle -= 360.0f;
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(220, 50);
				setOffset(112.5f, 350.0f);
				setLabel("Sun Angle");
				this.setAssets("Sun angle", "", new InputDialog.Validator()
				{
					@Override public String getDefaultValue()
					{
						return "123.63828";
					}

					@Override public String getInitialValue()
					{
						return GeoUtils.formatTwoDecimals(world.sunAngle);
					}

					@Override public void onFloatValue(final float f)
					{
						world.sunAngle = f;
					}

					@Override public String checkFloat(final float value)
					{
						if (value < 0 || value > 360)
							return "Must be between 0 and 360";
						return null;
					}
				});
			}
		};
		// Cloud cover control for the sky tool, kept within 0 to 1.
		new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE)
		{
			@Override public void onLayout()
			{
				setPosition(0, 0);
			}

			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 6);
				this.setCaption(GeoUtils.formatTwoDecimals(world.cloudCover));
			}

			@Override public void onPress()
			{
				world.showToast("Drag left/right to change the cloud cover.", 0, 3);
			}

			@Override public void onDoubleTap()
			{
				world.cloudCover = 0.31f;
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// x is applied unscaled. For example, 0.9 + 0.3 = 1.2 clamps to 1.0, and any
				// result below 0 becomes 0.
				world.cloudCover += x * 1.0f;
				if (world.cloudCover < 0.0f) world.cloudCover = 0.0f;
				else if (world.cloudCover >= 1.0f) world.cloudCover = 1.0f;
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(220, 50);
				setOffset(112.5f, 230.0f);
				setLabel("Cloud Cover");
				this.setAssets("Cloud Cover", "", new InputDialog.Validator()
				{
					@Override public String getDefaultValue()
					{
						return "0.31";
					}

					@Override public String getInitialValue()
					{
						return GeoUtils.formatTwoDecimals(world.cloudCover);
					}

					@Override public void onFloatValue(final float f)
					{
						world.cloudCover = f;
					}

					@Override public String checkFloat(final float value)
					{
						if (value < 0 || value > 1)
							return "Must be between 0 and 1";
						return null;
					}
				});
			}
		};
		// Clear All for the scenery tool (4). Like the other bulk actions, it asks for
		// confirmation first.
		new DraggableButton(DraggableButton.DragMode.NONE)
		{
			@Override public void onRefresh(final Game gm)
			{
				setPosition(gm.getRenderer().getViewportWidth(), 0);
			}

			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 4);
				setLabel("Clear All");
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				ButtonDialog.show(new ButtonDialog("Clear", "Clear all scenery?", new String[]{"Clear", "Cancel"})
				{
					@Override public void onButtonPressed(final int buttonIndex)
					{
						if (buttonIndex == 0)
						{
							// Removes every placed scenery object from the world's list, but only
							// after the first button, Clear, is pressed.
							world.sceneryList.clear();
						}
					}
				}, stage.getUiManager().getStage());
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(200, 50);
				setOffset(-102.5f, 27.5f);
			}
		};
		// Fog control for the sky tool, kept within 0 to 100.
		new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE)
		{
			@Override public void onLayout()
			{
				setPosition(0, 0);
			}

			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 6);
				this.setCaption(GeoUtils.formatTwoDecimals(world.fog));
			}

			@Override public void onPress()
			{
				world.showToast("Drag left/right to change the fog amount.", 0, 3);
			}

			@Override public void onDoubleTap()
			{
				world.fog = 0.0f;
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// Drag changes the fog by 10 per unit of x, with clamping at both ends. For
				// example, 95 + 0.6 × 10 = 101 clamps to 100.
				world.fog += x * 10.0f;
				if (world.fog < 0.0f) world.fog = 0.0f;
				else if (world.fog >= 100.0f) world.fog = 100.0f;
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(220, 50);
				setOffset(112.5f, 290.0f);
				setLabel("Fog");
				this.setAssets("Fog", "", new InputDialog.Validator()
				{
					@Override public String getDefaultValue()
					{
						return "0";
					}

					@Override public String getInitialValue()
					{
						return GeoUtils.formatTwoDecimals(world.fog);
					}

					@Override public void onFloatValue(final float f)
					{
						world.fog = f;
					}

					@Override public String checkFloat(final float value)
					{
						if (value < 0 || value > 100)
							return "Must be between 0 and 100";
						return null;
					}
				});
			}
		};
		// Water color picker, sharing the Fog slot at 112.5, 290. It needs tool 5 with water on
		// and Fog needs tool 6, so only one of them is usable at a time.
		new DraggableButton(DraggableButton.DragMode.NONE)
		{
			@Override public void onLayout()
			{
				setPosition(0, 0);
			}

			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 5 && world.terrain.edgeMode == 1);
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// waterColor stores red, green and blue in x, y and z. The picker is seeded with
				// alpha 1, and the chosen alpha is dropped when the color is written back.
				ColorPickerDialog.show(new ColorPickerDialog("Water Color", "", null, new Color(world.waterColor.x, world.waterColor.y, world.waterColor.z, 1))
				{
					@Override public void onColorChosen(final Color newColor)
					{
						world.waterColor.set(newColor.r, newColor.g, newColor.b);
					}
				}, stage.getUiManager().getStage());
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(220, 50);
				setOffset(112.5f, 290.0f);
				setLabel("Water Color");
			}
		};
		// Colors button, which opens the scenery color window for the current object or placement
		// type.
		new DraggableButton(DraggableButton.DragMode.NONE)
		{
			@Override public void onRefresh(final Game gm)
			{
				setPosition(gm.getRenderer().getViewportWidth(), 0);
			}

			@Override public void onRelease()
			{
				// Enabled when editing a selected object (action 1), or when placing (action 2)
				// with a valid type id, meaning objectTypeId is 0 or more.
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 4 &&
						(editorState.actionIndex == 1 && editorState.selectedObject != null ||
								editorState.actionIndex == 2 && editorState.objectTypeId >= 0));
				// White marks placement while editorState.enabled is set; any other case shows
				// cyan, for example right after Copy clears enabled.
				setColors(editorState.enabled && editorState.actionIndex == 2 ? Color.WHITE : Color.CYAN, Color.LIGHT_GRAY);
				setLabel("Colors");
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// Only one window is opened at a time. The reference stays set until updateDialog
				// finds that the window has lost its parent.
				if (activeDialog == null)
				{
					activeDialog = new SceneryColorWindow(editorState);
					SceneryColorWindow.show(activeDialog, stage.getUiManager().getStage());
				}
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(200, 50);
				setOffset(-102.5f, 137.5f);
			}
		};
		// Delete, enabled only while editing (action 1) with an object selected.
		new DraggableButton(DraggableButton.DragMode.NONE)
		{
			@Override public void onRefresh(final Game gm)
			{
				setPosition(gm.getRenderer().getViewportWidth(), 0);
			}

			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 4 && editorState.actionIndex == 1 && editorState.selectedObject != null);
				setLabel("Delete");
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				if (editorState.selectedObject != null)
				{
					// The object is removed from the world first. The selection is then cleared so
					// that no control keeps targeting the removed instance.
					world.sceneryList.remove(editorState.selectedObject);
					editorState.selectedObject = null;
				}
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(200, 50);
				setOffset(-102.5f, 327.5f);
			}
		};
		// Copy, enabled under the same condition as Delete.
		new DraggableButton(DraggableButton.DragMode.NONE)
		{
			@Override public void onRefresh(final Game gm)
			{
				setPosition(gm.getRenderer().getViewportWidth(), 0);
			}

			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 4 && editorState.actionIndex == 1 && editorState.selectedObject != null);
				setLabel("Copy");
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				if (editorState.selectedObject != null)
				{
					// Copy switches to placement using the selected object's catalog type. With
					// enabled cleared, later category or item picks skip
					// applySelectedItemDefaults, and the Colors button shows cyan.
					editorState.actionIndex = 2;
					editorState.objectTypeId = editorState.selectedObject.getItem().index;
					editorState.enabled = false;
					editorState.selectedObject = null;
					// Selecting an object moved brushPosition onto it through the horizontal
					// handle. This nudge puts the brush one unit off that spot along x.
					editorState.brushPosition.x += 1;
				}
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(200, 50);
				setOffset(-102.5f, 197.5f);
			}
		};
		// Brush size control. It is enabled for the terrain brushes and for scenery action 0, but
		// never for water (5) or sky (6).
		new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE)
		{
			@Override public void onLayout()
			{
				setPosition(0, 0);
			}

			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN &&
						(editorState.tool != 4 || editorState.actionIndex == 0) &&
						editorState.tool != 5 &&
						editorState.tool != 6);
			}

			@Override public void onDoubleTap()
			{
				// Double tap resets the brush radius to 20.
				editorState.brushRadius = 20.0f;
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// x is scaled by 160 before adjustRadius; for example, a drag of 0.1 requests a
				// change of 16.
				editorState.adjustRadius(x * 160.0f);
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(180, 50);
				setOffset(357.5f, 27.5f);
				setLabel("Brush Size");
			}
		};
		// Change Height, enabled only for tool 0. It shares the slot at 132.5, 187.5 with Apply
		// and Place, and the three have disjoint enabling conditions.
		new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE)
		{
			@Override public void onLayout()
			{
				setPosition(0, 0);
			}

			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 0);
			}

			@Override public void onPress()
			{
				world.showToast("Drag up/down to change the terrain height.", 0, 3);
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// The amount follows the vertical drag as y × 60. For example, y = 0.05 passes 3
				// to applyBrush, and a negative y passes a negative amount.
				editorState.applyBrush(y * 60.0f);
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(260, 100);
				setOffset(132.5f, 187.5f);
				setLabel("Change Height");
			}
		};
		// Apply, a hold button for the brush tools 1 to 3 and for scenery action 0.
		new DraggableButton(DraggableButton.DragMode.HOLD)
		{
			@Override public void onLayout()
			{
				setPosition(0, 0);
			}

			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN && (editorState.tool == 1 || editorState.tool == 2 ||
						editorState.tool == 3 || (editorState.tool == 4 && editorState.actionIndex == 0)));
			}

			@Override public void onPress()
			{
				world.showToast("Hold to apply.", 0, 3);
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// Scaling by stage.deltaTime ties the amount to elapsed time rather than to the
				// number of calls; a frame of 1/60 s passes about 0.33.
				editorState.applyBrush(stage.deltaTime * 20.0f);
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(260, 100);
				setOffset(132.5f, 187.5f);
				setLabel("Apply");
			}
		};
		// Place, enabled for tool 4 with action 2 or higher. Apply covers tool 4 only at action 0,
		// so the two never overlap in their shared slot.
		new DraggableButton(DraggableButton.DragMode.NONE)
		{
			@Override public void onLayout()
			{
				setPosition(0, 0);
			}

			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 4 && editorState.actionIndex >= 2);
				setLabel("Place");
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// Placement itself is left to the brush tool, which reads its own type, transform
				// and brush position.
				editorState.addObject();
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(260, 100);
				setOffset(132.5f, 187.5f);
				setLabel("Place");
			}
		};
		// Random rotation mode button for placement. The label spells out modes 0, 1 and 2.
		new DraggableButton(DraggableButton.DragMode.NONE)
		{
			@Override public void onRefresh(final Game gm)
			{
				setPosition(gm.getRenderer().getViewportWidth(), 0);
			}

			@Override public void onRelease()
			{
				setEnabled(world.getMode() == World.Mode.TERRAIN && editorState.tool == 4 && editorState.actionIndex >= 2);
				setLabel(editorState.rotationMode == 0 ? "Rnd Rot: Off" :
						(editorState.rotationMode == 1 ? "Rnd Rot: Rot" : "Rnd Rot: All"));
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// Cycles through 0, 1, 2 and back to 0. The label is rewritten at once so the
				// press shows without waiting for onRelease.
				editorState.rotationMode++;
				if (editorState.rotationMode > 2)
					editorState.rotationMode = 0;
				setLabel(editorState.rotationMode == 0 ? "Rnd Rot: Off" :
						(editorState.rotationMode == 1 ? "Rnd Rot: Rot" : "Rnd Rot: All"));
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(200, 50);
				setOffset(-102.5f, 82.5f);
				// The label is also set at init, so the stored mode is visible before the first
				// refresh.
				setLabel(editorState.rotationMode == 0 ? "Rnd Rot: Off" :
						(editorState.rotationMode == 1 ? "Rnd Rot: Rot" : "Rnd Rot: All"));
			}
		};
		
		// Scale X, one of six transform controls (three scales, three rotations) that share one
		// rule: usable in terrain mode with tool 4 and any action other than 0. Each control
		// starts enabled and then passes every excluding condition to disable.
		new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE)
		{
			@Override public void onLayout()
			{
				setPosition(0, 0);
			}
			
			@Override public void onRelease()
			{
				setEnabled(true);
				// Editing with nothing selected marks the control inactive rather than passing the
				// condition to disable.
				setInactive(editorState.actionIndex == 1 && editorState.selectedObject == null);
				disable(world.getMode() != World.Mode.TERRAIN);
				disable(editorState.tool != 4);
				disable(editorState.actionIndex == 0);
				if (isEnabled())
					this.setCaption(GeoUtils.formatTwoDecimals(editorState.scale.x));
			}
			
			@Override public void onDoubleTap()
			{
				editorState.scale.x = 1.0f;
				// The toast echoes the new value, since the caption only refreshes in onRelease.
				world.showToast("<Scale x: " + GeoUtils.formatTwoDecimals(editorState.scale.x) + ">", 0, 3);
			}
			
			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// Drag scales multiplicatively by (2x + 1). For example, x = 0.1 gives ×1.2 and x
				// = -0.1 gives ×0.8. Any x of -0.5 or less makes the factor zero or negative,
				// which the clamp lifts to 0.05; the upper limit is 1000.
				editorState.scale.x = GeoUtils.clamp(editorState.scale.x * (x * 2 + 1), 0.05f, 1000);
				world.showToast("<Scale x: " + GeoUtils.formatTwoDecimals(editorState.scale.x) + ">", 0, 3);
			}
			
			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(180, 50);
				setOffset(92.5f, 410.0f);
				setLabel("Scale X");
				this.setAssets("Scale X", "", new InputDialog.Validator()
				{
					@Override public String getDefaultValue() {return "1";}
					
					@Override public String getInitialValue() {return GeoUtils.formatTwoDecimals(editorState.scale.x);}
					
					@Override public void onFloatValue(final float f) { editorState.scale.x = f; }
					
					@Override public String checkFloat(final float value)
					{
						// The typed-value limits match the drag clamp of 0.05 to 1000.
						if (value < 0.05 || value > 1000)
							return "Must be between .05 and 1000.";
						return null;
					}
				});
				setValue(2);
			}
		};

		new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE)
		{
			@Override public void onLayout()
			{
				setPosition(0, 0);
			}

			@Override public void onRelease()
			{
				setEnabled(true);
				// Same inactive rule as Scale X, for the same no-selection case.
				setInactive(editorState.actionIndex == 1 && editorState.selectedObject == null);
				disable(world.getMode() != World.Mode.TERRAIN);
				disable(editorState.tool != 4);
				disable(editorState.actionIndex == 0);
				if (isEnabled())
					this.setCaption(GeoUtils.formatTwoDecimals(editorState.scale.y));
			}

			@Override public void onDoubleTap()
			{
				// Double tap copies scale x instead of resetting to 1. Resetting x and then double
				// tapping y and z therefore gives a uniform scale.
				editorState.scale.y = editorState.scale.x;
				world.showToast("<Scale Y: " + GeoUtils.formatTwoDecimals(editorState.scale.y) + ">", 0, 3);
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// Same multiplicative drag and clamp as Scale X, applied to the y component.
				editorState.scale.y = GeoUtils.clamp(editorState.scale.y * (x * 2 + 1), 0.05f, 1000);
				world.showToast("<Scale y: " + GeoUtils.formatTwoDecimals(editorState.scale.y) + ">", 0, 3);
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(180, 50);
				setOffset(92.5f, 350.0f);
				setLabel("Scale Y");
				this.setAssets("Scale Y", "", new InputDialog.Validator()
				{
					@Override public String getDefaultValue() {return "1";}

					@Override public String getInitialValue() {return GeoUtils.formatTwoDecimals(editorState.scale.y);}

					@Override public void onFloatValue(final float f) { editorState.scale.y = f; }

					@Override public String checkFloat(final float value)
					{
						if (value < 0.05 || value > 1000)
							return "Must be between .05 and 1000.";
						return null;
					}
				});
				setValue(2);
			}
		};

		new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE)
		{
			@Override public void onLayout()
			{
				setPosition(0, 0);
			}

			@Override public void onRelease()
			{
				setEnabled(true);
				setInactive(editorState.actionIndex == 1 && editorState.selectedObject == null);
				disable(world.getMode() != World.Mode.TERRAIN);
				disable(editorState.tool != 4);
				disable(editorState.actionIndex == 0);
				if (isEnabled())
					this.setCaption(GeoUtils.formatTwoDecimals(editorState.scale.z));
			}

			@Override public void onDoubleTap()
			{
				// Like Scale Y, double tap copies scale x so the three scales can be matched.
				editorState.scale.z = editorState.scale.x;
				world.showToast("<Scale Z: " + GeoUtils.formatTwoDecimals(editorState.scale.z) + ">", 0, 3);
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// Same multiplicative drag and clamp as Scale X, applied to the z component.
				editorState.scale.z = GeoUtils.clamp(editorState.scale.z * (x * 2 + 1), 0.05f, 1000);
				world.showToast("<Scale Z: " + GeoUtils.formatTwoDecimals(editorState.scale.z) + ">", 0, 3);
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(180, 50);
				setOffset(92.5f, 290.0f);
				setLabel("Scale Z");
				this.setAssets("Scale Z", "", new InputDialog.Validator()
				{
					@Override public String getDefaultValue() {return "1";}

					@Override public String getInitialValue() {return GeoUtils.formatTwoDecimals(editorState.scale.z);}

					@Override public void onFloatValue(final float f) { editorState.scale.z = f; }

					@Override public String checkFloat(final float value)
					{
						if (value < 0.05 || value > 1000)
							return "Must be between .05 and 1000.";
						return null;
					}
				});
				setValue(2);
			}
		};
		
		// Rotation control for the x component of editorState.rotation, following the shared
		// transform enabling rule.
		new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE)
		{
			@Override public void onLayout()
			{
				setPosition(0, 0);
			}
			
			@Override public void onRelease()
			{
				setEnabled(true);
				setInactive(editorState.actionIndex == 1 && editorState.selectedObject == null);
				disable(world.getMode() != World.Mode.TERRAIN);
				disable(editorState.tool != 4);
				disable(editorState.actionIndex == 0);
				if (isEnabled())
					this.setCaption(GeoUtils.formatTwoDecimals(editorState.rotation.x));
			}
			
			@Override public void onDoubleTap()
			{
				editorState.rotation.x = 0.0f;
				world.showToast("<Rotation: " + GeoUtils.formatTwoDecimals(editorState.rotation.x) + ">", 0, 3);
			}
			
			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// 400 units per unit of drag, with no wrap, so the value can run past a full turn
				// in either direction.
				editorState.rotation.x += x * 400;
				world.showToast("<Rotation: " + GeoUtils.formatTwoDecimals(editorState.rotation.x) + ">", 0, 3);
			}
			
			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(180, 50);
				setOffset(92.5f, 470.0f);
				setLabel("Rotation");
				this.setAssets("Rotation", "", new InputDialog.Validator()
				{
					@Override public String getDefaultValue() {return 0 + "";}
					
					@Override public String getInitialValue() {return GeoUtils.formatTwoDecimals(editorState.rotation.x);}
					
					@Override public void onFloatValue(final float f) { editorState.rotation.x = f;}
					
					// The validator accepts any number, so typed rotations are not range-checked.
					@Override public String checkFloat(final float value)
					{
						return null;
					}
				});
				setValue(2);
			}
		};

		// Pitch control for rotation y, anchored to the right edge of the viewport with a negative
		// offset.
		new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE)
		{
			@Override public void onRefresh(final Game gm)
			{
				setPosition(gm.getRenderer().getViewportWidth(), 0);
			}

			@Override public void onRelease()
			{
				setEnabled(true);
				setInactive(editorState.actionIndex == 1 && editorState.selectedObject == null);
				disable(world.getMode() != World.Mode.TERRAIN);
				disable(editorState.tool != 4);
				disable(editorState.actionIndex == 0);
				if (isEnabled())
					this.setCaption(GeoUtils.formatTwoDecimals(editorState.rotation.y));
			}

			@Override public void onDoubleTap()
			{
				editorState.rotation.y = 0.0f;
				world.showToast("<Pitch: " + GeoUtils.formatTwoDecimals(editorState.rotation.y) + ">", 0, 3);
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// Same additive drag as Rotation, applied to the y component.
				editorState.rotation.y += x * 400;
				world.showToast("<Pitch: " + GeoUtils.formatTwoDecimals(editorState.rotation.y) + ">", 0, 3);
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(180, 50);
				setOffset(-92.5f, 470.0f);
				setLabel("Pitch");
				this.setAssets("Pitch", "", new InputDialog.Validator()
				{
					@Override public String getDefaultValue() {return 0 + "";}

					@Override public String getInitialValue() {return GeoUtils.formatTwoDecimals(editorState.rotation.y);}

					@Override public void onFloatValue(final float f) { editorState.rotation.y = f;}

					@Override public String checkFloat(final float value)
					{
						return null;
					}
				});
				setValue(2);
			}
		};

		// Roll control for rotation z, placed on the right side of the HUD above Pitch.
		new DraggableButton(DraggableButton.DragMode.MOUSE_MOVE)
		{
			@Override public void onRefresh(final Game gm)
			{
				setPosition(gm.getRenderer().getViewportWidth(), 0);
			}

			@Override public void onRelease()
			{
				setEnabled(true);
				setInactive(editorState.actionIndex == 1 && editorState.selectedObject == null);
				disable(world.getMode() != World.Mode.TERRAIN);
				disable(editorState.tool != 4);
				disable(editorState.actionIndex == 0);
				if (isEnabled())
					this.setCaption(GeoUtils.formatTwoDecimals(editorState.rotation.z));
			}

			@Override public void onDoubleTap()
			{
				editorState.rotation.z = 0.0f;
				world.showToast("<Roll: " + GeoUtils.formatTwoDecimals(editorState.rotation.z) + ">", 0, 3);
			}

			@Override public void onDrag(final float x, final float y, final float dt)
			{
				// Same additive drag as Rotation, applied to the z component.
				editorState.rotation.z += x * 400;
				world.showToast("<Roll: " + GeoUtils.formatTwoDecimals(editorState.rotation.z) + ">", 0, 3);
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setFixedSize(180, 50);
				setOffset(-92.5f, 410.0f);
				setLabel("Roll");
				this.setAssets("Roll", "", new InputDialog.Validator()
				{
					@Override public String getDefaultValue() {return 0 + "";}

					@Override public String getInitialValue() {return GeoUtils.formatTwoDecimals(editorState.rotation.z);}

					@Override public void onFloatValue(final float f) { editorState.rotation.z = f;}

					@Override public String checkFloat(final float value)
					{
						return null;
					}
				});
				setValue(2);
			}
		};

		// On-screen handle that moves the brush across the ground plane. The HUD places it at a
		// target world position rather than a fixed screen spot.
		new DraggableButton(DraggableButton.DragMode.HORIZONTAL)
		{
			// The selection seen at the previous layout, used to tell when the selection has
			// changed.
			private SceneryCatalog.SceneryItem.ItemInstance lastItem = null;

			@Override public void onLayout()
			{
				// While editing (action 1), the brush jumps to the selected object only when the
				// selection changes. Later layouts therefore do not undo the user's handle drags.
				if (editorState.actionIndex == 1)
				{
					if (lastItem != editorState.selectedObject)
					{
						if (editorState.selectedObject != null)
						{
							// Only x and z are taken from the object; y is set to 0.
							editorState.brushPosition.set(editorState.selectedObject.position.x, 0, editorState.selectedObject.position.z);
							setTargetPosition(editorState.brushPosition);
						}
					}

					// Recorded even when it is null, so deselecting and then reselecting the same
					// object counts as a change.
					lastItem = editorState.selectedObject;
				}
				else
				{
					// Outside action 1 the handle follows the brush. Clearing lastItem makes
					// re-entering action 1 resync the brush to the current selection.
					setTargetPosition(editorState.brushPosition);
					lastItem = null;
				}
			}

			@Override public void onRelease()
			{
				// Hidden for water and sky, and while editing with nothing selected.
				setEnabled(world.getMode() == World.Mode.TERRAIN &&
						editorState.tool != 5 &&
						editorState.tool != 6 &&
						!(editorState.tool == 4 && editorState.actionIndex == 1 && editorState.selectedObject == null)
				);
			}

			@Override public void onDrag(final float x, final float y, final float z)
			{
				// Drags more than 200 units beyond the heightmap's half size on either axis are
				// ignored. With a half size of 512, x and z must stay within -712 to 712.
				if (x < -editorState.getHeightmap().getHalfSize() - 200 || x > editorState.getHeightmap().getHalfSize() + 200 ||
						z < -editorState.getHeightmap().getHalfSize() - 200 || z > editorState.getHeightmap().getHalfSize() + 200)
					return;
				// The brush's y is kept; only x and z follow the handle.
				editorState.brushPosition.set(x, editorState.brushPosition.y, z);
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setOffset(0, -64);
				setText("Circle");
				setLabel("+");
			}
		};

		// Vertical handle that sets the height offset used when placing or editing scenery.
		new DraggableButton(DraggableButton.DragMode.VERTICAL)
		{

			@Override public void onLayout()
			{
				if (editorState.selectedObject != null)
				{
					// With a selection, the handle sits on the object itself.
					setTargetPosition(editorState.selectedObject.position);
				}
				else
				{
					// Without a selection, it sits above the ground at the brush point, raised by
					// the current elevation.
					setTargetPosition(editorState.brushPosition.x,
							editorState.getHeightmap().heightAt(editorState.brushPosition.x, editorState.brushPosition.z, false) + editorState.elevation,
							editorState.brushPosition.z);
				}
			}

			@Override public void onRelease()
			{
				setEnabled(true);
				// Unlike the transform controls, having no selection in action 1 turns this handle
				// off through disable instead of marking it inactive.
				disable(editorState.actionIndex == 1 && editorState.selectedObject == null);
				disable(world.getMode() != World.Mode.TERRAIN);
				disable(editorState.tool != 4);
				disable(editorState.actionIndex == 0);
				if (isEnabled())
					this.setCaption(GeoUtils.formatTwoDecimals(editorState.elevation));
			}


			@Override public void onDoubleTap()
			{
				editorState.elevation = 0;
				world.showToast("<Vertical Offset: " + GeoUtils.formatOneDecimal(editorState.elevation) + ">", 0, 3);
			}

			@Override public void onDrag(final float x, final float y, final float z)
			{
				// Elevation is stored relative to the ground under the drag point. For example, a
				// drag to y = 15 where the terrain height is 10 gives an elevation of 5.
				editorState.elevation = y - editorState.getHeightmap().heightAt(x, z, false);
				world.showToast("<Vertical Offset: " + GeoUtils.formatOneDecimal(editorState.elevation) + ">", 0, 3);
			}

			@Override public void init()
			{
				hudScene.addButton(this);
				setOffset(64, 0);
				setText("Circle");
				setLabel("Vert");
			}
		};
	}
}
