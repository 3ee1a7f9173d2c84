package app.battle.unit;

/** Frame/offset tables for sprite animations. */
public final class FrameTable {
	/**
	 * Per row, pairs of sequence index and transform, read by SpriteAnimation.setAnim.
	 */
	public int[][] frames;
	/**
	 * Four ints per frame: imageId, period, width, height.
	 */
	public int[][] offsets;

	public final String toString() {
		return super.toString();
	}
}
