/*
 * Checks AudioCacheMap on its own: how merge combines another map's items and removes the files
 * they replace, how local paths are made for URIs, and how read tells a missing file from a
 * corrupt one. The constructor's listener records each deletion as its key and success.
 */
package com.renrilin.blackpinkalbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mergeTakesTheOtherItemsAndDeletesTheFilesTheyReplace() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Collects each deletion the map reports, as "key success".
        final AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + success));
        final File old = new File(app.getFilesDir(), "old.mp3");
        // A real file, so its removal by merge can be seen.
        assertTrue(old.createNewFile());
        map.setLocalPath("replaced", old.getPath());
        map.setCached("replaced", true);
        map.setLocalPath("same", "/files/same.mp3");
        map.setCached("kept", true);

        final AudioCacheMap other = new AudioCacheMap(null);
        other.setLocalPath("replaced", "/files/new.mp3");
        other.setLocalPath("same", "/files/same.mp3");
        other.setStatus("same", CacheItem.Status.DOWNLOADED);
        // replaced gets the other map's path, loses its cached flag and has its old file deleted
        // once, reporting success; same keeps its unchanged path, deleting nothing, and takes the
        // DOWNLOADED status; kept, absent from other, stays cached.
        map.merge(other);

        assertEquals("/files/new.mp3", map.getLocalPath("replaced"));
        assertFalse(map.hasLocalFile("replaced"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("same"));
        assertTrue(map.getItem("kept").cached);
        assertFalse(old.exists());
        assertEquals(1, deleted.size());
        assertEquals("replaced true", deleted.get(0));
    }

    @Test
    public void localPathsAreUniquePerUriAndEndInItsFileName() {
        final AudioCacheMap map = new AudioCacheMap(null);
        final String first = map.createLocalPath("http://one/album/1.mp3");
        final String second = map.createLocalPath("http://two/album/1.mp3");
        // The same file name on two hosts still gives two paths, both in the cache directory and
        // ending in 1.mp3.
        assertNotEquals(first, second);
        assertTrue(first.endsWith("1.mp3") && second.endsWith("1.mp3"));
        assertEquals(map.getCacheDirectory(), new File(first).getParent());
        // Asking again for a URI returns its earlier path.
        assertEquals(first, map.createLocalPath("http://one/album/1.mp3"));
    }

    @Test
    public void readTellsAMissingFileFromABrokenOne() throws Exception {
        try {
            AudioCacheMap.read(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Valid JSON with an unknown status name must fail as a plain IOException, not as the
            // FileNotFoundException of a missing file.
            out.write("{\"key\": {\"status\": \"NOT_A_STATUS\"}}".getBytes("UTF-8"));
        }
        try {
            AudioCacheMap.read(app, "broken.json");
            fail();
        } catch (FileNotFoundException unexpected) {
            fail();
        } catch (IOException expected) {
        }
    }
}
