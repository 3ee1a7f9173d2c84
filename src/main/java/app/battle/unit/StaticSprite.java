/*
 * Builds a fixed effect when constructed by taking a FrameTable and a SpriteFrame straight from
 * the host caches. Types 0 to 2 share one frame table and differ only in their sprite, and every
 * other type uses a separate pair. No load is requested, so entries are used as they stand in the
 * caches.
 */
package app.battle.unit;

import core.ui.Host;

/**
 * Sprite effect that loads its frame data from the caches by type.
 */

public final class StaticSprite extends SpriteAnimation {
	
	public SpriteFrame frameSet;

	
	
	public StaticSprite(Host host, int type) {
		super(host);

		switch (type) {
			case 0: {
				loadDefault();
				frameSet = (SpriteFrame) host.getMenus()
						.getObjectCache().get(new Integer(140000071));
			} break;
			case 1: {
				loadDefault();
				frameSet = (SpriteFrame) host.getMenus()
						.getObjectCache().get(new Integer(140000073));
			} break;
			case 2: {
				loadDefault();
				frameSet = (SpriteFrame) host.getMenus()
						.getObjectCache().get(new Integer(140000075));
			} break;
			default: {
				frameData = (FrameTable) host.getMenus().getResourceCache().get(new Integer(140000156));
				
				// setAnim(0, 0) returns false when row and direction already equal 0 or when the
				// row is invalid, and loadFrame then reads the current sequence directly.
				if (!setAnim(0, 0)) {
					loadFrame();
				}
				frameSet = (SpriteFrame) host.getMenus()
						.getObjectCache().get(new Integer(140000157));
			}
		}
	}
	
	
	private void loadDefault() {
		frameData = (FrameTable) host.getMenus().getResourceCache().get(new Integer(140000070));
		if(!setAnim(0, 0)) {
			loadFrame();
		}
	}
	
	
	/**
	 * The focus point is fixed at 0, 0.
	 */
	public final int getFocusX() {
		return 0;
	}

	public final int getFocusY() {
		return 0;
	}

}
