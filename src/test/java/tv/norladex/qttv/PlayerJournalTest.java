/*
 * Checks PlayerJournal. Creating NativePlayerActivity should log a "player open vod" line with the
 * title. A file over 1 MiB should move to the ".1" name on the next write, leaving a fresh file
 * with only the new line. drain runs before each read so queued lines reach the file, and the
 * private static sFile field is read by reflection to locate it.
 */
package tv.norladex.qttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlayerJournalTest {

    @Test
    public void thePlayerJournalsItsOpeningAndRotatesPastOneMebibyte() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativePlayerActivity.class)
                .putExtra("stream_url", "http://127.0.0.1:1/movie/u/p/sample.mp4")
                .putExtra("title", "Journal");
        Robolectric.buildActivity(NativePlayerActivity.class, intent).create();
        // Lets queued journal lines reach the file before it is read.
        PlayerJournal.drain(2000);
        // The journal is anchored once a process, at the first player's files dir.
        Field anchored = PlayerJournal.class.getDeclaredField("sFile");
        anchored.setAccessible(true);
        File f = (File) anchored.get(null);
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("player open vod \"Journal\""));

        // One byte over 1,048,576 puts the file past the limit for the next log call.
        Files.write(f.toPath(), new byte[1024 * 1024 + 1]);
        PlayerJournal.log("after the rotation");
        PlayerJournal.drain(2000);
        // The oversized file moves to the .1 name intact, all 1,048,577 bytes.
        assertEquals(1024 * 1024 + 1, new File(f.getPath() + ".1").length());
        String fresh = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // The fresh file holds a single line, ending with two spaces and the message after
        // whatever prefix log writes.
        assertTrue(fresh, fresh.endsWith("  after the rotation\n") && fresh.split("\n").length == 1);
    }
}
