/*
 * Base for animations driven by a FrameTable. setAnim picks a row and direction in
 * frameData.frames, which yield a sequence index into frameData.offsets and a transform index.
 * loadFrame and nextFrame read four ints per frame from that sequence: image id, period, width and
 * height. draw passes imageId and imageIndex to a SpriteFrame. posX is the horizontal centre and
 * posY the bottom of the box.
 */
package app.battle.unit;

import javax.microedition.lcdui.Graphics;

import core.ui.Host;

public abstract class SpriteAnimation extends GameObject {

	public int imageId; // 当前图像ID
	public int imageIndex; // 当前帧的变换方式

	public FrameTable frameData; // 序列帧信息

	private int animRow; // 当前动画行
	private int sequenceIndex; // 记录当前的序列帧索引
	public int frameIndex; // 图片帧索引
	private int frameCount; // 当前动画可用序列数

	// 当前帧的宽高
	private int width;
	public int height;
	
	public SpriteAnimation(Host host) {
		super(host);
	}
	

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Each direction takes two entries in a row, the sequence index and then the transform, so
	 * direction 1 reads entries 2 and 3. It returns false both when nothing changed and when the
	 * row is invalid, so callers check isValidAnim before calling loadFrame themselves.
	 */
	public final boolean setAnim(int index, int frame) {
		if (animRow == index && direction == frame) {
			return false; // 和当前播放的动画一致
		}
		animRow = index; // 播放动画参数
		direction = frame;
		if (isValidAnim()) {
			sequenceIndex = frameData.frames[animRow][direction << 1];
			imageIndex = frameData.frames[animRow][(direction << 1) + 1];
			loadFrame();
			return true; // 播放成功
		}
		return false; // 没找到该动画序列
	}

	public final void loadFrame() { // 从序列帧表偏移量映射表中读取信息
		// Four ints per frame, so a sequence of 12 ints holds 3 frames.
		frameCount = frameData.offsets[sequenceIndex].length >> 2;
		frameIndex = 0;

		imageId = frameData.offsets[sequenceIndex][0];
		// period and the cleared elapsed restart the Ticker timing for the first frame.
		period = frameData.offsets[sequenceIndex][1];
		elapsed = 0;

		width = frameData.offsets[sequenceIndex][2];
		height = frameData.offsets[sequenceIndex][3];
	}

	public final int nextFrame() {
		frameIndex++;
		// Wrapping to 0 makes the sequence loop, so any limit on frames is kept by the caller.
		if (frameIndex >= frameCount) {
			frameIndex = 0; // 超出可用序列范围
		}
		if (hasData() && sequenceIndex >= 0
				&& sequenceIndex < frameData.offsets.length) {
			// Reads the frame only if its four ints lie inside the sequence; otherwise the
			// previous image, period and size stay.
			if (frameIndex >= 0
					&& (frameIndex << 2) + 4 <= frameData.offsets[sequenceIndex].length) {
				imageId = frameData.offsets[sequenceIndex][frameIndex << 2]; // 读取当前帧资源信息
				period = frameData.offsets[sequenceIndex][(frameIndex << 2) + 1];
				elapsed = 0;
				width = frameData.offsets[sequenceIndex][(frameIndex << 2) + 2];
				height = frameData.offsets[sequenceIndex][(frameIndex << 2) + 3];
			}
		}
		return frameIndex;
	}

	public final boolean hasData() {
		return (frameData == null || frameData.frames == null || frameData.offsets == null) ? false
				: true;
	}

	public final boolean isValidAnim() {
		if (hasData()) {
			// Only the row is checked here, not the direction.
			if (animRow < 0 || animRow >= frameData.frames.length) {
				return false; // 不允许的动画没找到
			}
			return true;
		}
		return false;
	}

	
	// 判断当前帧的矩形是否与给定矩形相交
	public final boolean hitTest(int x, int y, int w, int h) {
		// Overlap test in which touching edges count as a hit. The sprite box is getWidth() wide and
		// getHeight() tall.
		return (getLeft() <= x + w && getTop() <= y + h
				&& getLeft() + getWidth() >= x && getTop() + getHeight() >= y);
	}

	public final void draw(Graphics g, SpriteFrame sprite, int x, int y) {
		sprite.setFrame(imageId);
		// select positions each part of the current image frame, and draw paints only the parts it
		// accepts.
		for (int i = 0; i < sprite.frameCount; i++) {
			if (sprite.select(i, imageIndex, x, y)) {
				sprite.draw(g);
			}
		}
	}

	public int getLeft() {
		// Left edge, with posX as the horizontal center.
		return posX - (width >> 1);
	}

	public int getTop() {
		// Top edge, with posY as the bottom.
		return posY - height;
	}

}
