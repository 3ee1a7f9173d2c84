/*
 * On construction, seeds the given store once: if INIT_FINISHED reads 0 (as it does when the key
 * is absent) and at least 2000 bytes are free, it saves gridWidth spaces under the account key and
 * gridHeight spaces under the password key, then sets the flag to 1.
 */
package app.recordstore;

import game.GameConfig;

public final class Initializer {
    private static int threshold;
    private static RecordStoreHelper store = null;

    public Initializer(RecordStoreHelper recordStore) {
        store = recordStore;
        threshold = 2000;
        initIfNeeded();
    }

    private void initIfNeeded() {
        try {
            int initFinished;

            if ((initFinished = store.getInt("INIT_FINISHED")) == 0 && store.getAvailableSize() >= threshold) {
                String s = "";
                for (int i = 0; i < GameConfig.gridWidth; i++) {
                    s = s.concat(" ");
                }
                store.saveString(GameConfig.accountKey, s);
                s = "";
                for (int i = 0; i < GameConfig.gridHeight; i++) {
                    s = s.concat(" ");
                }
                store.saveString(GameConfig.passwordKey, s);
                // Saved after both strings, so a throw from either save skips it and the next
                // construction tries again.
                store.saveInt("INIT_FINISHED", 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }
}
