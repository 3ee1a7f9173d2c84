/*
 * Checks that keyed records in one record store keep their own data when they sit beside short
 * data, data whose first bytes read 12, 0, 0, 0, and a record rewritten through an opened store.
 */
package app.recordstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import core.ui.GameDriver;

import org.junit.Test;

/** The keyed records the client caches downloads in, in MicroEmulator's memory record stores. */
public class RecordStoreCacheTest {
  @Test
  public void keyedRecordsKeepToTheirKeysBesideShortDataAndDataThatBeginsLikeAKey() throws Exception {
    RecordStoreHelper store = GameDriver.start("0001").canvas.getStorage();
    // Record 11's data begins 12, 0, 0, 0; reading key 12 must not land on it.
    byte[] likeKey12 = {12, 0, 0, 0, 5, 6};
    assertTrue(store.putKeyedBytes(11, 4, likeKey12));
    assertTrue(store.putKeyedBytes(12, 4, new byte[] {7, 7, 7, 7, 7}));
    assertTrue(store.putKeyedBytes(13, 4, new byte[] {1}));
    store.openStoreById(4); // as a download batch is saved
    // putKeyedBytesLazy takes no store id and writes into store 4 opened just before; close ends
    // that open before the reads.
    assertTrue(store.putKeyedBytesLazy(12, new byte[] {8, 8, 8, 8, 8}));
    store.close();
    assertArrayEquals(likeKey12, store.getKeyedRecord(11, 4));
    assertArrayEquals(new byte[] {8, 8, 8, 8, 8}, store.getKeyedRecord(12, 4));
    assertArrayEquals(new byte[] {1}, store.getKeyedRecord(13, 4));
  }
}
