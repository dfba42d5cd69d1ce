/*
 * Drives the bottom-right action menu of the HUD: a main button that slides out a row of
 * sub-buttons whose set depends on the current selection (nothing, Human, Warrior, barracks or
 * house, platform). Each frame, draw first resyncs the menu with c.selected, rebuilding it through
 * setupMenu when the selection changes or disappears. It then advances the slide animation and
 * lays the sub-buttons out from left to right. The sprites carry parentClass = this, and onTouch3d
 * acts on touches on them. Build2 and Remove create newBluePrint on ACTION_DOWN and remove it on
 * ACTION_UP, with camera control locked in between.
 */
package hma.kingdomcraft;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import hma.gameengine.Buffers;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Sprite;
import hma.kingdomcraft.creatures.Creature;
import hma.kingdomcraft.creatures.Human;
import hma.kingdomcraft.creatures.Warrior;
import hma.kingdomcraft.objects.ObjectBarracks;
import hma.kingdomcraft.objects.ObjectHouse;
import hma.kingdomcraft.objects.ObjectPlatform;

import java.util.ArrayList;

public class TaskMenu implements GL2Input.GL2InputEventHandler {
	private ArrayList<GL2Sprite> subButtons = new ArrayList<GL2Sprite>();
	private boolean expanded = false;
	public GL2Sprite selected = null;

	private GL2Sprite subButtonEnabled;
	private GL2Sprite subButtonDisabled;
	private GL2Sprite subButtonBack;
	private GL2Sprite subButtonBackMove;
	private GL2Sprite subButtonBackSelected;
	private GL2Sprite mainButtonBack;
	private GL2Sprite topRightBack;
	private GL2Sprite topRightBackDrop;
	private GL2Sprite mainButton;
	private GL2Sprite mainButtonClose;
	public GL2Object newMenuIcon = null; // welke icon moeten we tonen bij
											// drag-en
	public BluePrint newBluePrint = null; // blueprint voor plannen object
											// plaatsing
	public int rotateIcon = 0; // nummer voor indicatie hoe icon wordt getoond

	/**
	 * menuSpeed is positive while opening, negative while closing and 0 at rest; draw adds it each
	 * frame and clamps progress to 0..1, so a speed of 0.1 takes ten frames to slide fully open or
	 * shut.
	 */
	private float menuProgress = 0.0f; // 0->1, menu die open schuift
	private float menuSpeed = 0.0f; // hoe sneller we sliden.
	public String menu = null; // huidige active menu
	private ChunkObject objSelected = null; // welke object is geselecteerd

	/**
	 * Compared in onTouch3d as shopHidden + 250 < Util.TIME; the initial -1 lets the first Build2
	 * release open the shop.
	 */
	private long shopHidden = -1; // tijdstip wanneer shop tijdelijk is
									// verborgen met selecteren
									// blueprint/build

	public TaskMenu(Util c) {

		// bouw een fan om 0,0
		float s = 100.0f * c.GL_PER_DP2;
		// Sub-button backgrounds are centred on the origin, so draw positions them purely by
		// translating the active matrix.
		float s2 = 36.0f * c.GL_PER_DP2;
		subButtonEnabled = GL2Sprite.CreateSprite("subbuttonback", "platformbuttons.png", GL2Sprite.getPlaneFanXY(-s2, s2, -s2, s2), Buffers.getTbFan(2, 1, 4, 4));
		subButtonDisabled = GL2Sprite.CreateSprite("subbuttonback", "platformbuttons.png", GL2Sprite.getPlaneFanXY(-s2, s2, -s2, s2), Buffers.getTbFan(3, 1, 4, 4));
		subButtonBack = GL2Sprite.CreateSprite("subbuttonback", "mainbuttons.png", GL2Sprite.getPlaneFanXY(-s2, s2, -s2, s2), Buffers.getTbFan(2, 1, 4, 4));
		subButtonBackMove = GL2Sprite.CreateSprite("subbuttonback", "mainbuttons.png", GL2Sprite.getPlaneFanXY(-s2, s2, -s2, s2), Buffers.getTbFan(2, 4, 4, 4));
		subButtonBackSelected = GL2Sprite.CreateSprite("subbuttonback", "mainbuttons.png", GL2Sprite.getPlaneFanXY(-s2, s2, -s2, s2), Buffers.getTbFan(3, 1, 4, 4));
		// Anchored to the bottom-right screen corner, s (100 dp) wide and high.
		mainButtonBack = GL2Sprite.CreateSprite("mainbuttonback", "mainbuttons.png", GL2Sprite.getPlaneFanXY(c.GL_HALF_WIDTH - s, c.GL_HALF_WIDTH, -c.GL_HALF_HEIGHT, s - c.GL_HALF_HEIGHT), Buffers.getTbFan(1, 1, 4, 4));
		topRightBack = GL2Sprite.CreateSprite("toprightback", "mainbuttons.png", GL2Sprite.getPlaneFanXY(c.GL_HALF_WIDTH - s, c.GL_HALF_WIDTH, c.GL_HALF_HEIGHT - s, c.GL_HALF_HEIGHT), Buffers.getTbFan(3, 4, 4, 4));
		// Named "drop": onTouch3d makes the selected Human drop its item when this sprite is hit.
		topRightBackDrop = GL2Sprite.CreateSprite("drop", "mainbuttons.png", GL2Sprite.getPlaneFanXY(c.GL_HALF_WIDTH - s, c.GL_HALF_WIDTH, c.GL_HALF_HEIGHT - s, c.GL_HALF_HEIGHT), Buffers.getTbFan(3, 3, 4, 4), 1, 15);
		topRightBackDrop.parentClass = this;
		// s is reused at 80 dp for the main button, and q shifts it 8 dp below the corner
		// background.
		s = 80.0f * c.GL_PER_DP2;
		float q = 8.0f * c.GL_PER_DP2;

		mainButton = GL2Sprite.CreateSprite("mainbutton", "mainbuttons.png", GL2Sprite.getPlaneFanXY(c.GL_HALF_WIDTH - s, c.GL_HALF_WIDTH, -c.GL_HALF_HEIGHT - q, s - c.GL_HALF_HEIGHT - q), Buffers.getTbFan(4, 1, 4, 4), 1, 15);
		// menu close button .. meer links en onderlapping..
		float s3 = 30.0f * c.GL_PER_DP2;
		// Raised by 6 * q (48 dp) above the bottom edge.
		mainButtonClose = GL2Sprite.CreateSprite("mainbuttonclose", "mainbuttons.png", GL2Sprite.getPlaneFanXY(c.GL_HALF_WIDTH - s3, c.GL_HALF_WIDTH, -c.GL_HALF_HEIGHT + 6 * q, s3 - c.GL_HALF_HEIGHT + 6 * q), Buffers.getTbFan(4, 4, 4, 4));
		mainButton.parentClass = this;

		newMenuIcon = GL2Object.Load(c, "brick.obj");

		// Builds the "build" button set and starts the slide-in, so the menu opens on its own at
		// start-up.
		setupMenu(c, null);
		showMenu(c);
	}

	/**
	 * Always restarts from progress 0, so calling it on an open menu replays the slide-in rather
	 * than leaving it open.
	 */
	public void showMenu(Util c) {
		menuProgress = 0.0f;
		this.menuSpeed = 0.1f;
	}

	/**
	 * menu defaults to "build"; an object that matches none of the branches leaves subButtons
	 * empty with menu "build" and mainButton.tb unchanged.
	 */
	public void setupMenu(Util c, ChunkObject o) {
		this.menu = "build";
		float s = 36.0f * c.GL_PER_DP2;
		subButtons.clear();// mainbutton niet..
		if (o == null) {
			this.mainButton.tb = Buffers.getTbFan(4, 1, 4, 4);
			// build knop voor spawn objecten zoals hut, basis etc.
			subButtons.add(GL2Sprite.CreateSprite("Build2", "mainbuttons.png", GL2Sprite.getPlaneFanXY(-s, s, -s, s), Buffers.getTbFan(1, 1, 15, 15), -1, 20));
			subButtons.add(GL2Sprite.CreateSprite("mainrotate", "mainbuttons.png", GL2Sprite.getPlaneFanXY(-s, s, -s, s), Buffers.getTbFan(1, 4, 4, 4), 1, 20));
			subButtons.add(GL2Sprite.CreateSprite("Remove", "mainbuttons.png", GL2Sprite.getPlaneFanXY(-s, s, -s, s), Buffers.getTbFan(2, 3, 4, 4), -1, 20));
		} else if (o instanceof Human) {
			this.mainButton.tb = Buffers.getTbFan(4, 3, 4, 4);
			subButtons.add(GL2Sprite.CreateSprite("stop", "mainbuttons.png", GL2Sprite.getPlaneFanXY(-s, s, -s, s), Buffers.getTbFan(4, 2, 4, 4), 1, 20));
			subButtons.add(GL2Sprite.CreateSprite("goto", "platformbuttons.png", GL2Sprite.getPlaneFanXY(-s, s, -s, s), Buffers.getTbFan(1, 3, 4, 4), 1, 20));
			this.menu = "human";
		} else if (o instanceof Warrior) {
			this.mainButton.tb = Buffers.getTbFan(3, 2, 4, 4);
			subButtons.add(GL2Sprite.CreateSprite("stop", "mainbuttons.png", GL2Sprite.getPlaneFanXY(-s, s, -s, s), Buffers.getTbFan(4, 2, 4, 4), 1, 20));
			// is boog warrior..?
			if (((Warrior) o).bBow) {
				subButtons.add(GL2Sprite.CreateSprite("attack", "mainbuttons.png", GL2Sprite.getPlaneFanXY(-s, s, -s, s), Buffers.getTbFan(2, 2, 4, 4), 1, 20));
			}
			subButtons.add(GL2Sprite.CreateSprite("goto", "platformbuttons.png", GL2Sprite.getPlaneFanXY(-s, s, -s, s), Buffers.getTbFan(1, 3, 4, 4), 1, 20));
			this.menu = "warrior";
		} else if (o instanceof ObjectBarracks || o instanceof ObjectHouse) {

			this.mainButton.tb = Buffers.getTbFan(1, 3, 4, 4);
			subButtons.add(GL2Sprite.CreateSprite("info", "platformbuttons.png", GL2Sprite.getPlaneFanXY(-s, s, -s, s), Buffers.getTbFan(2, 3, 4, 4), 1, 20));
			subButtons.add(GL2Sprite.CreateSprite("goto", "platformbuttons.png", GL2Sprite.getPlaneFanXY(-s, s, -s, s), Buffers.getTbFan(1, 3, 4, 4), 1, 20));
			this.menu = "building";
		} else if (o instanceof ObjectPlatform) {
			this.mainButton.tb = Buffers.getTbFan(1, 3, 4, 4);
			subButtons.add(GL2Sprite.CreateSprite("stone", "platformbuttons.png", GL2Sprite.getPlaneFanXY(-s, s, -s, s), Buffers.getTbFan(2, 2, 4, 4), 1, 20));
			subButtons.add(GL2Sprite.CreateSprite("lumber", "platformbuttons.png", GL2Sprite.getPlaneFanXY(-s, s, -s, s), Buffers.getTbFan(3, 2, 4, 4), 1, 20));
			this.menu = "platform";
		}

		// Lets touches on the freshly created sprites be handled by this menu.
		for (GL2Sprite s2 : subButtons) {
			s2.parentClass = this;
		}

		// Replays the slide-in only if the menu was open or partly open and not closing; a closed
		// or closing menu stays so.
		if (menuProgress != 0.0f && menuSpeed >= 0.0f) {
			showMenu(c); // animeer het menu
		}
	}

	/**
	 * Works in two stages: with a selection it only deselects and rebuilds the build menu, and
	 * setupMenu then replays the slide-in because speed is not negative; only a call with nothing
	 * selected starts closing, and the negative speed then stops setupMenu from reopening.
	 */
	public void hideMenu(Util c) {
		if (c.selected != null) {
			c.selected.selected = false;
			c.selected = null;
			this.objSelected = null;
		} else {
			this.menuSpeed = -0.1f;
		}
		setupMenu(c, null); // reset het menu... buttons.
	}

	public void draw(Util c) {
		if (c.selected != null) {
			// A null parent marks an object already taken out of the world, so the stale selection
			// is dropped before the menu is synced.
			if (c.selected.parent == null) {
				// object is er niet meer...
				c.selected.selected = false;
				c.selected = null;
			}
		}
		if (this.objSelected == null && c.selected != null) {
			this.objSelected = c.selected;
			setupMenu(c, objSelected);
		} else if(objSelected!=null && objSelected.equals(c.selected) == false){
			// ander object
			this.objSelected = c.selected;
			setupMenu(c, objSelected);
		}
		
		
		// The animation step and all drawing run only once the button texture is bound.
		if (c.tex.setTexture(c, "mainbuttons.png", false)) {

			if(menuSpeed!=0){
				menuProgress += menuSpeed;
				if (menuProgress > 1.0f) {
					menuProgress = 1.0f;
					menuSpeed = 0;
				}
				if (menuProgress < 0.0f) {
					menuProgress = 0.0f;
					menuSpeed = 0;
				}
			}
			if (expanded || menuProgress != 0.0f) {
				c.matrixPush();
				// Start x = right edge - 36 dp - n * 62 dp * progress, and each button then steps
				// 62 dp * progress to the right; with 3 buttons fully open, they sit at W/2 - 222,
				// - 160 and - 98 dp, and at progress 0 they all stack at W/2 - 36 dp.
				Matrix.translateM(c.activeMatrix, 0, c.GL_HALF_WIDTH - 36.0f * c.GL_PER_DP2 - subButtons.size() * 62.0f * c.GL_PER_DP2 * menuProgress, -c.GL_HALF_HEIGHT + 52.0f * c.GL_PER_DP2, 0.0f);
				// loop door buttons heen
				for (GL2Sprite b : subButtons) {
					// Pushes the current translation before each background and icon are drawn.
					c.publishMatrix();
					if (b.name.equals("Build2")) {
						subButtonBackMove.draw(c);

						// The 3D preview of the object to place is shown only while no placement
						// blueprint is being dragged; a remove drag still shows it.
						if (newBluePrint == null || newBluePrint.isRemoveTask) {
							// rotateIcon
							c.matrixPush();
							Matrix.scaleM(c.activeMatrix, 0, 1.2f, 1.2f, 1.2f);

							// Applies the camera's pan and Z rotation so the icon is seen from the
							// same angle as the world.
							Matrix.rotateM(c.activeMatrix, 0, c.camera.rotatePan, 1.0f, 0.0f, 0.0f);
							Matrix.rotateM(c.activeMatrix, 0, c.camera.rotateZ, 0.0f, 0.0f, 1.0f);
							// A log is first laid down 90 degrees about X and then turned by
							// rotateIcon * 90 about Y; other models turn about Z. With rotateIcon
							// 4, neither branch rotates.
							if (newMenuIcon.filename.equals("log.obj")) {
								if (rotateIcon >= 0 && rotateIcon < 4) {
									Matrix.rotateM(c.activeMatrix, 0, 90.0f, 1.0f, 0.0f, 0.0f);
									if (rotateIcon > 0) {
										Matrix.rotateM(c.activeMatrix, 0, rotateIcon * 90, 0.0f, 1.0f, 0.0f);
									}
								}
							} else {
								// digitale rotatie..ipv fysieke verplaatsing
								if (rotateIcon > 0 && rotateIcon < 4) {
									Matrix.rotateM(c.activeMatrix, 0, rotateIcon * 90, 0.0f, 0.0f, 1.0f);
								}
							}
							// Combined with the 1.2 scale above, house and barracks icons end up
							// at 0.6.
							if (newMenuIcon.filename.equals("house.obj") || newMenuIcon.filename.equals("barracks.obj")) {
								Matrix.scaleM(c.activeMatrix, 0, 0.5f, 0.5f, 0.5f);
							}
							// Depth testing is enabled only for the 3D model; the lines after it
							// restore the 2D sprite state (hasColor off, button texture rebound,
							// premultiplied-alpha blending) that the model draw may have changed.
							GLES20.glEnable(GLES20.GL_DEPTH_TEST);
							// teken 3d object
							newMenuIcon.draw(c);
							GLES20.glDisable(GLES20.GL_DEPTH_TEST);
							c.matrixPop();
							GLES20.glUniform1i(GLES20.glGetUniformLocation(c.activeProgram, "hasColor"), 0);
							// reset kleur
							c.tex.setTexture(c, "mainbuttons.png", false);
							GLES20.glEnable(GLES20.GL_BLEND);
							GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
						}
					} else if (b.name.equals("stop")) {
						// stop only if we can
						String task = null;
						// The stop button is hidden and not drawn unless the selected creature
						// currently has a task.
						if (objSelected instanceof Human) {
							task = ((Human) objSelected).task;
						}
						if (objSelected instanceof Warrior) {
							task = ((Warrior) objSelected).task;
						}
						b.visible = (task != null);
						if (b.visible) {
							subButtonBack.draw(c);
						}
					} else if (b.name.equals("Remove")) {

						subButtonBackMove.draw(c);

					} else if (b.name.equals("stone")) {
						// The background shows whether the selected platform currently accepts
						// stone; if the selection is not a platform, no background is drawn.
						if (c.selected != null && c.selected instanceof ObjectPlatform) {
							if (((ObjectPlatform) c.selected).acceptStone) {
								subButtonEnabled.draw(c);
							} else {
								subButtonDisabled.draw(c);
							}
						}
					} else if (b.name.equals("attack")) {
						if (objSelected instanceof Warrior && ((Warrior) objSelected).attackMode) {
							subButtonEnabled.draw(c);
						} else {
							subButtonBack.draw(c);
						}
					} else if (b.name.equals("lumber")) {
						if (c.selected != null && c.selected instanceof ObjectPlatform) {
							if (((ObjectPlatform) c.selected).acceptLumber) {
								subButtonEnabled.draw(c);
							} else {
								subButtonDisabled.draw(c);
							}
						}
					} else if (b.equals(selected)) {
						subButtonBackSelected.draw(c);
					} else {
						subButtonBack.draw(c);
					}
					b.draw(c);
					// During a remove drag, the move background is drawn again over the Remove
					// icon.
					if (b.name.equals("Remove") && newBluePrint != null && newBluePrint.isRemoveTask) {
						subButtonBackMove.draw(c);
					}
					// Moves to the next button's slot; the spacing scales with progress, so the
					// buttons fan out as the menu opens.
					Matrix.translateM(c.activeMatrix, 0, 62.0f * c.GL_PER_DP2 * menuProgress, 0.0f, 0.0f);
				}
				c.matrixPop();
			}

			c.publishMatrix();
			mainButtonBack.draw(c);
			mainButton.draw(c);
			// The drop button appears only while the selected Human is carrying something.
			if (c.selected instanceof Human) {
				if (((Human) c.selected).isCarrying) {
					topRightBack.draw(c);
					topRightBackDrop.draw(c);
				}
			}

			// The close button is shown for every menu except "build" while the menu is at least
			// partly open.
			if (menuProgress != 0.0f && menu != null) {
				if (!"build".equals(menu)) {
					mainButtonClose.draw(c);
				}
			}
		}
	}

	@Override
	public boolean onTouch3d(Util c, GL2Input.GestureEvent event) {
		Log.e("onTouch3d", "task menu:" + event.hitObjectName);
		// The main button closes an open screen first; otherwise it opens a closed menu, or calls
		// hideMenu, which deselects before it closes.
		if (mainButton.equals(event.hitObject)) {
			this.selected = null;
			// expand heen en weer, of close als we geselected hebben
			if (c.screen != null) {
				c.screen = null;
			} else if (menuProgress == 0.0f) {
				this.showMenu(c);
			} else {
				this.hideMenu(c);
			}
		} else if (event.hitObject instanceof GL2Sprite) {
			GL2Sprite s = (GL2Sprite) event.hitObject;
			if (s.name.equals("Build2")) {
				// Pressing Build2 locks the camera, routes moves to the chunks and starts a
				// blueprint for the current icon; an open shop is hidden and the time is noted.
				if (event.eventAction == MotionEvent.ACTION_DOWN) {
					// open drag / detect move
					// disable camera move..
					c.camera.lockCameraControl = true;
					c.chunks.handleMove = true;
					// nieuwe blueprint
					this.newBluePrint = new BluePrint(c, newMenuIcon);
					if (c.screen instanceof Shop) {
						c.screen = null;
						c.menu.selected = null;
						shopHidden = Util.TIME;
					}
				} else if (event.eventAction == MotionEvent.ACTION_UP) {
					// enable camera move..
					c.camera.lockCameraControl = false;
					c.chunks.handleMove = false;
					// verwijder dummy blueprint, we moeten nog
					// ergens anders klikken om wat op te nemen
					if (newBluePrint != null) {
						// The drag blueprint is discarded on release.
						newBluePrint.remove(c);
					}
					newBluePrint = null;
					// Tap sequence: a press at T with the shop open hides it and sets shopHidden =
					// T; a release at T + 100 sees no Shop, and T + 250 < T + 100 is false, so the
					// shop is not reopened by the same tap.
					if (c.screen instanceof Shop) {
						c.screen = null;
						// remove selected.
						this.selected = null;
					} else if (shopHidden + 250 < Util.TIME) {
						if (c.shop == null) {
							c.shop = new Shop(c);
						}
						c.screen = c.shop;
						this.selected = s;
					}
				}
			} else if (s.name.equals("attack") && objSelected instanceof Warrior) {
				// toggle aanvalsmodus
				Warrior warr = (Warrior) objSelected;
				// Toggles attack mode only for a warrior still in the world that carries a bow.
				if (warr.parent != null) {// bestaat en boog
					if (warr.bBow) {
						warr.attackMode = !warr.attackMode;
					}
				}
			} else if (s.name.equals("Remove")) {
				// open drag / detect move
				if (event.eventAction == MotionEvent.ACTION_DOWN) {
					// disable camera move..
					c.camera.lockCameraControl = true;
					c.chunks.handleMove = true;
					// nieuwe blueprint
					this.newBluePrint = new BluePrint(c, null);
					newBluePrint.isRemoveTask = true;
				} else if (event.eventAction == MotionEvent.ACTION_UP && newBluePrint != null) {
					// enable camera move..
					c.camera.lockCameraControl = false;
					c.chunks.handleMove = false;
					// voer uit, dan newBluePrint verwijderen wel.
					newBluePrint.remove(c);
					newBluePrint = null;
				}
			} else if (s.name.equals("mainrotate")) {
				// rotate
				rotateIcon++;
				if (rotateIcon > 4) {
					rotateIcon = 0;
				}
				Log.e("rotateIcon", "" + rotateIcon);
			} else if (s.name.equals("stone")) {
				// Flips the selected platform's acceptStone flag; the lumber branch below does the
				// same for acceptLumber.
				if (c.selected != null && c.selected instanceof ObjectPlatform) {
					if (((ObjectPlatform) c.selected).acceptStone) {
						((ObjectPlatform) c.selected).acceptStone = false;
					} else {
						((ObjectPlatform) c.selected).acceptStone = true;
					}
				}
			} else if (s.name.equals("lumber")) {
				if (c.selected != null && c.selected instanceof ObjectPlatform) {
					if (((ObjectPlatform) c.selected).acceptLumber) {
						((ObjectPlatform) c.selected).acceptLumber = false;
					} else {
						((ObjectPlatform) c.selected).acceptLumber = true;
					}
				}
			} else if (s.name.equals("drop") && c.selected instanceof Human) {
				// laat item vallen
				Human h = (Human) c.selected;
				h.dropItem(c);
			} else if (s.name.equals("info")) {
				if (c.selected instanceof ObjectBarracks) {
					((ObjectBarracks) c.selected).showInfoMenu(c);
				}
				if (c.selected instanceof ObjectHouse) {
					((ObjectHouse) c.selected).showInfoMenu(c);
				}
			} else if (s.name.equals("goto")) {

				// Moves the camera to the current selection.
				c.camera.lookAt(c, c.selected);

			} else if (s.name.equals("stop") && objSelected instanceof Creature) {
				Creature cr = (Creature) objSelected;
				// Clears the selected creature's actions, which the stop button offers only while
				// it has a task.
				cr.actionClear(c);

			}
		}
		// Plays the knock sound on press and release, except on releasing Build2.
		if (event.eventAction == MotionEvent.ACTION_DOWN || event.eventAction == MotionEvent.ACTION_UP) {
			//drag build niet...
			if(!(event.eventAction == MotionEvent.ACTION_UP && "Build2".equals(event.hitObjectName))){
				c.sound.playSound(R.raw.knock, 50.0f);
			}
		}
		// Always returns true for every touch it receives.
		return true;
	}

}
