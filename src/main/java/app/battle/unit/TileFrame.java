package app.battle.unit;

import game.GameConfig;

import javax.microedition.lcdui.Image;

/** Single tile animation frame with optional alternate image. */
public final class TileFrame {
	public int index = 0;
	public boolean mirrored;
	public byte flipMode = 0;
	public byte rotation = 0;
	public byte alpha = 0;
	public Image image;
	public Image altImage;
	public int duration = 0;

	/** Return the alternate image for mirrored flip modes when enabled. */
	public final Image getImage() {
		// altImage is returned for flip modes 4 to 7, and only while GameConfig.connected.
		if (GameConfig.connected && flipMode > 3) {
			return altImage;
		}
		return image;
	}

	/** Map semantic flip id to Graphics transform bitfield. */
	public static int mapTransform(int flipId) {
		// Ids 0 to 7 give the MIDP Sprite transforms none, rot90, rot180, rot270, mirror,
		// mirror-rot90, mirror-rot180, mirror-rot270; any other id gives 0.
		switch (flipId) {
			case 0: return 0;
			case 1: return 5;
			case 2: return 3;
			case 3: return 6;
			case 4: return 2;
			case 5: return 7;
			case 6: return 1;
			case 7: return 4;
		}
		return 0;
	}
}
