/*
 * Runs the MIDlet: a background thread checks state every 100 ms and switches the display between
 * the menu canvas, the game canvas and help forms, reacting to request codes those screens write
 * into menu.screen and game.scene. Packed resources are read whole by loadResourceFile into a
 * shared byte array with an offset/length table; loadImage, loadTiles and loadWorldMap slice from
 * it, and releaseResources drops it, so every slice must happen between those two calls. The sound
 * setting lives in record 1 of the "brarito" record store, and a second record there marks a saved
 * game. Music goes through one shared Player that a worker thread replaces.
 */
package brarito;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Brarito extends MIDlet implements Runnable {

	Display display = Display.getDisplay(this);

	public Brarito app;

	public MenuCanvas menu = null;

	public CaravanCanvas game = null;

	public HelpScreen overlay=null;

	public Player player;

	private PlayerListener playerListener;

	/**
	 * Bytes of the last resource file loaded; null once releaseResources runs.
	 */
	public static byte[] resourceData = null;

	/**
	 * One row per resource: [0] is its byte offset into resourceData, [1] its length.
	 */
	private static int[][] resourceTable = null;

	private static int resourceCount;

	/**
	 * Filled row by row by loadTiles from 13 × 11 = 143 consecutive resource bytes.
	 */
	public static byte[][] tileMap = new byte[13][11];

	public static byte[][] worldMap = new byte[40][75];

	/**
	 * Set only when the record store holds exactly two records.
	 */
	public boolean hasSave;

	public boolean quit;

	public Thread thread;

	/**
	 * 0 shows the menu, 1 polls the menu, 2 drives the game; 99 and -99, set while a help form is
	 * up, match no branch in run(), so the loop just sleeps until resumeGame or showMainMenu
	 * resets it.
	 */
	public int screenState;

	public boolean bonusUnlocked;

	/**
	 * Scene that resumeGame writes back into game.scene.
	 */
	public int resumeState;

	public boolean soundEnabled = true;

	/**
	 * Kept in fields so the worker thread started by playMusic reads the latest request when it
	 * runs.
	 */
	public String musicPath = null;

	public int loopCount;

	/**
	 * The menu is built first because its constructor loads the logo through this object; settings
	 * and save state are read before the polling thread starts.
	 */
	public Brarito() {
		app = this;
		menu = new MenuCanvas(app, true);
		loadSettings();
		checkSaveRecord();
		thread = new Thread(this);
		thread.start();
	}

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}

	/**
	 * Rebuilds a PNG image from the packed resource data by adding the
	 * PNG signature and IHDR chunk header in front and the IEND chunk behind.
	 */
	public Image loadImage(int index) {
		Image image = null;
		// Room for the resource plus 16 bytes in front and 12 behind; a 100-byte resource gives a
		// 128-byte array.
		byte png[] = new byte[resourceTable[index][1] + 16 + 12];
		byte header[] = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73,
				72, 68, 82 };
		System.arraycopy(header, 0, png, 0, 16);
		System.arraycopy(resourceData, resourceTable[index][0], png, 16,
				resourceTable[index][1]);
		byte footer[] = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
		System.arraycopy(footer, 0, png, resourceTable[index][1] + 16, 12);
		try {
			if (0 <= index && index < resourceCount)
				image = Image.createImage(png, 0, png.length);
			png = null;
		} catch (Exception e) {
			// On any failure the index and stack trace are printed and null is returned.
			System.out.println(index);
			e.printStackTrace();
		}
		return image;
	}

	public Image loadImageFile(String name) {
		try {
			return Image.createImage("/res/" + name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads only the header: an int total size, a char count, then one char length per resource,
	 * with offsets as running sums; lengths 10, 20, 5 give offsets 0, 10, 30. The caller reads the
	 * data itself.
	 */
	public void readResources(DataInputStream dis) {
		try {
			resourceData = new byte[dis.readInt()];
			resourceCount = dis.readChar();
			resourceTable = new int[resourceCount][2];
			int offset = 0;
			for (int i = 0; i < resourceCount; i++) {
				resourceTable[i][0] = offset;
				resourceTable[i][1] = dis.readChar();
				offset += resourceTable[i][1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkSaveRecord() {
		try {
			// With create set to false this throws when no store exists; the catch then leaves
			// hasSave as it was.
			RecordStore rs = RecordStore.openRecordStore("brarito", false);
			if (rs.getNumRecords() == 2)
				hasSave = true;
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Any failure, including a missing store, falls through to saveSettings, which creates the
	 * store holding the current (default true) sound flag.
	 */
	private void loadSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("brarito", false);
			ByteArrayInputStream bais = new ByteArrayInputStream(rs
					.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);
			soundEnabled = dis.readBoolean();
			dis.close();
			dis = null;
			bais.close();
			bais = null;
			rs.closeRecordStore();
			rs = null;
			System.gc();
		} catch (Exception e) {
			saveSettings();
		}
	}

	/**
	 * Byte (y, x) comes from offset + y * 11 + x; resources are released afterwards, so the next
	 * load needs loadResourceFile again.
	 */
	public void loadTiles(int resID) {
		try {
			for (int y = 0; y < 13; y++) {
				for (int x = 0; x < 11; x++)
					tileMap[y][x] = resourceData[resourceTable[resID][0] + y
							* tileMap[y].length + x];
			}
			releaseResources();
		} catch (Exception e) {
		}
	}

	/**
	 * Same row-major copy for a 40 × 75 map, 3000 bytes, then the resources are released.
	 */
	public void loadWorldMap(int resID) {
		try {
			for (int y = 0; y < worldMap.length; y++) {
				for (int x = 0; x < worldMap[y].length; x++)
					worldMap[y][x] = resourceData[resourceTable[resID][0] + y
							* worldMap[y].length + x];
			}
			releaseResources();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void pauseApp() {
	}

	/**
	 * When sound is off only the fields are updated; the path is read again inside the thread, so
	 * it uses whatever request is newest when it runs.
	 */
	public void playMusic(String path, int loop) {
		musicPath = path;
		loopCount = loop;
		if (soundEnabled) {
			Thread thread = new Thread() {
				public void run() {
					// One loader at a time, so a second request sees the first one's player.
					synchronized (app) {
						try {
							// A player that is still playing is left alone and the new request is
							// dropped; any other player is torn down first.
							if (player != null) {
								if (player.getState() == Player.STARTED)
									return;
								if (player.getState() == Player.PREFETCHED)
									player.deallocate();
								player.removePlayerListener(playerListener);
								player.close();
								player = null;
							}
							InputStream is = getClass().getResourceAsStream(
									musicPath);
							is.skip(8);
							// The player is built from the stream after its first 8 bytes and
							// stepped UNREALIZED, REALIZED, PREFETCHED before start.
							player = Manager.createPlayer(is, "audio/midi");
							if (player.getState() == Player.UNREALIZED)
								player.realize();
							if (player.getState() == Player.REALIZED)
								player.prefetch();
							player.setLoopCount(loopCount);
							if (player.getState() == Player.PREFETCHED)
								player.start();
							is.close();
							is = null;
						} catch (Exception e) {
						}
					}
				}
			};
			thread.start();
		}
	}

	/**
	 * Setting quit ends run() after its current pass; music is stopped before the MIDlet reports
	 * itself destroyed.
	 */
	public void quitGame() {
		quit = true;
		thread = null;
		stopMusic();
		try {
			destroyApp(true);
			this.notifyDestroyed();
		} catch (Exception e) {
		}
	}

	public void releaseResources() {
		resourceData = null;
		resourceTable = null;
		System.gc();
	}

	/**
	 * Opens /res/<path>.out, reads the table header, then fills resourceData with exactly the
	 * total size given in that header.
	 */
	public void loadResourceFile(String path) {
		try {
			DataInputStream dis = new DataInputStream(getClass()
					.getResourceAsStream("/res/" + path + ".out"));
			readResources(dis);
			dis.readFully(resourceData);
			dis.close();
			dis = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		while (!quit) {
			if (screenState == 0) {
				display.setCurrent(menu);
				screenState = 1;
			} else if (screenState == 1) {
				// Menu codes: 4 starts a new game, 5 loads the saved one, 6 opens the instructions
				// and 7 the about form, both with mode 0 so Back returns to the menu.
				if (menu.screen == 4) {
					menu.clearImages();
					// The menu is dropped while a game runs and rebuilt without the splash when
					// the game reports scene 9.
					menu = null;
					System.gc();
					game = new CaravanCanvas(app);
					if (soundEnabled)
						stopMusic();
					screenState = 2;
					display.setCurrent(game);
				} else if (menu.screen == 5) {
					menu.clearImages();
					menu = null;
					System.gc();
					game = new CaravanCanvas(app);
					game.loadGame();
					game.switchMode(9);
					if (soundEnabled)
						stopMusic();
					screenState = 2;
					display.setCurrent(game);
				} else if (menu.screen == 6) {
					if (soundEnabled)
						stopMusic();
					overlay=new HelpScreen(app,0);
					display.setCurrent(overlay);
					screenState = 99;
				} else if (menu.screen == 7) {
					if (soundEnabled)
						stopMusic();
					overlay=new HelpScreen(app,0,0);
					display.setCurrent(overlay);
					screenState = 99;
				} else
					menu.repaint();
			} else if (screenState == 2) {
				if (game.scene == 9) {
					game.releaseSharedImages();
					game = null;
					System.gc();
					System.out.println(Runtime.getRuntime().freeMemory()+"free game");
					// Save state is read again because the game may have written a save.
					checkSaveRecord();
					menu = new MenuCanvas(app, false);
					menu.loadImages();
					display.setCurrent(menu);
					screenState = 1;
				} else if (game.scene == 10) {
					// Scene 10 shows the instructions in mode 1, whose Back calls resumeGame.
					display.setCurrent(null);
					overlay=new HelpScreen(app,1);
					display.setCurrent(overlay);
					screenState = -99;
				} else
					game.tick();
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The store holds the single boolean in record 1: it is overwritten when any record exists,
	 * otherwise added as the first record; failures are ignored.
	 */
	public void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("brarito", true);
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeBoolean(soundEnabled);
			byte[] record = baos.toByteArray();
			baos.close();
			dos.close();
			if (rs.getNumRecords() != 0)
				rs.setRecord(1, record, 0, record.length);
			else
				rs.addRecord(record, 0, record.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public void resumeGame() {
		game.scene = resumeState;
		display.setCurrent(game);
		overlay=null;
		screenState = 2;
	}

	/**
	 * Screen 2 is the main menu, so returning from a help form skips the splash.
	 */
	public void showMainMenu() {
		menu.screen = 2;
		display.setCurrent(menu);
		overlay=null;
		screenState = 1;
	}

	/**
	 * Re-shows the current screen when the platform resumes the MIDlet; state 0 is left to run().
	 */
	protected void startApp() throws MIDletStateChangeException {
		if (screenState == 1)
			display.setCurrent(menu);
		else if (screenState == 2)
			display.setCurrent(game);
	}

	/**
	 * The player is only stopped, not closed, which returns it to PREFETCHED; MenuCanvas.paint
	 * watches for that state to restart music.
	 */
	public void stopMusic() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
		}
	}

}
