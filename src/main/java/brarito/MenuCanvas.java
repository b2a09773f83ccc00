/*
 * Draws the splash, main menu and sound options on a full-screen canvas and reacts to keys. It
 * asks the MIDlet for a new game, a load, instructions or the about screen by setting screen to
 * 4–7, which Brarito.run() polls and acts on. Images come from the MIDlet's packed resource file,
 * and the sound choice is written back through saveSettings.
 */
package brarito;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * screen 1 is the splash, 2 the main menu and 3 sound options. Values 4–7 are requests that
 * Brarito.run() consumes.
 */
public class MenuCanvas extends FullCanvas {

	public Brarito midlet;

	public int screen;

	public int frame;

	/**
	 * After loadImages, entries hold resources 19–21; during the splash, [0] and [1] hold the two
	 * splash images.
	 */
	private Image[] images;

	private Image[] sprites;

	private int cursor;

	/**
	 * Counts the sequence: Down moves 0 to 1, 7 moves 1 to 2, 3 moves 2 to 3 and sets the flag;
	 * choosing the instructions resets it.
	 */
	private int cheatStep;

	/**
	 * Set the first time the main menu is painted, so keys are ignored during the splash.
	 */
	private boolean ready;

	public MenuCanvas(Brarito app,boolean loadLogo) {
		midlet = app;
		screen = 1;
		images = new Image[3];
		sprites = new Image[2];
		if(loadLogo){
			app.loadResourceFile("image");
			images[0]=app.loadImage(0);
			images[1]=app.loadImageFile("funline.png");
			app.releaseResources();
		}
	}

	protected void keyPressed(int keyCode) {
		if(!ready)
			return;
		int action = getGameAction(keyCode);
		if (screen == 2) {
			if (action == Canvas.DOWN) {
				// The cursor wraps over the six entries 0–5.
				if (cursor == 5)
					cursor = 0;
				else
					cursor++;
				// hidden key sequence: Down, 7, 3 unlocks the bonus
				if (cheatStep < 1)
					cheatStep++;
			} else if (action == Canvas.UP) {
				if (cursor == 0)
					cursor = 5;
				else
					cursor--;
			} else if (action == Canvas.FIRE || keyCode == -6) {
				switch (cursor) {
				case 0:
					screen = 4;
					break;
				case 1:
					if (midlet.hasSave)
						screen = 5;
					break;
				case 2:
					screen = 3;
					// The cursor starts on the current setting: 0 for on, 1 for off.
					if (midlet.soundEnabled)
						cursor = 0;
					else
						cursor = 1;
					break;
				case 3:
					screen = 7;
					break;
				case 4:
					screen = 6;
					cheatStep = 0;
					break;
				case 5:
					midlet.quitGame();
					break;
				}
			} else if (keyCode == Canvas.KEY_NUM3) {
				if (cheatStep >= 2)
					cheatStep++;
				if (cheatStep == 3)
					midlet.bonusUnlocked = true;
			} else if (keyCode == Canvas.KEY_NUM7 && cheatStep == 1)
				cheatStep++;
		} else if (screen == 3) {
			if (action == Canvas.DOWN)
				cursor = 1;
			else if (action == Canvas.UP)
				cursor = 0;
			else if (action == Canvas.FIRE || keyCode == -6 || keyCode == -7) {
				switch (cursor) {
				case 0:
					if (!midlet.soundEnabled) {
						midlet.soundEnabled = true;
						midlet.playMusic("/res/battle.out", -1);
					}
					break;
				case 1:
					if (midlet.soundEnabled) {
						midlet.stopMusic();
						midlet.soundEnabled = false;
					}
					break;
				}
				// Back on the main menu the cursor sits on entry 2, the sound entry.
				cursor = 2;
				midlet.saveSettings();
				screen = 2;
			}
		}
	}

	protected void paint(Graphics g) {
		// Repaints drive timing: run() repaints about every 100 ms, so each splash image stays
		// about 2 seconds.
		frame = (frame < 99999) ? frame + 1 : 0;
		if (screen == 1) {
			if (frame < 20)
				g.drawImage(images[0], 30, 58, 0);
			else if (frame < 40)
				g.drawImage(images[1], 0, 0, 0);
			else {
				images[0] = null;
				images[1] = null;
				loadImages();
			}
		} else if (screen == 2) {
			g.drawImage(images[0], 0, 0, 0);
			g.drawImage(images[1], 45, 148, 0);
			// A 51 × 16 window shows one band of the label strip, which shifts up 16 px per entry;
			// cursor 3 draws it at 108. With no save, entry 1 draws it at 60, showing the band 96
			// px down instead.
			g.setClip(62, 156, 51, 16);
			if (!midlet.hasSave && cursor == 1)
				g.drawImage(images[2], 62, 60, 0);
			else
				g.drawImage(images[2], 62, 156 - cursor * 16, 0);
			ready=true;
		} else if (screen == 3) {
			g.drawImage(images[0], 0, 0, 0);
			g.drawImage(sprites[0], 62, 124, 0);
			// The option marker moves 17 px per choice.
			g.drawImage(sprites[1], 71, 150 + cursor * 17, 0);
		}
		// restart the menu music once it has stopped
		if (screen != 1 && midlet.soundEnabled && midlet.player != null
				&& midlet.player.getState() == Player.PREFETCHED)
			midlet.playMusic("/res/battle.out", -1);
	}

	public void clearImages() {
		for (int i = 0; i < 3; i++) {
			images[i] = null;
		}
		for (int i = 0; i < 2; i++) {
			sprites[i] = null;
		}
	}

	/**
	 * Loads all menu images in one pass over the resource file, releases it, starts the looping
	 * menu music and switches to the main menu.
	 */
	public void loadImages() {
		midlet.loadResourceFile("image");
		for (int i = 0; i < 3; i++) {
			images[i] = midlet.loadImage(19 + i);
		}
		sprites[0] = midlet.loadImage(18);
		sprites[1] = midlet.loadImage(12);
		midlet.releaseResources();
		midlet.playMusic("/res/battle.out", -1);
		screen=2;
	}

}
