/*
 * Runs two upload steps. MediaUploadTask is driven to completion and, for a path that does not
 * exist, answers its callback with 400 and "file not found". UploadPreparationTask, given a file
 * that is no picture, returns that same file under its own name, not marked temporary.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import version.VersionInfo;

@RunWith(RobolectricTestRunner.class)
public class MediaUploadTaskTest {
    @Test
    public void aMissingFileRepliesFileNotFound() throws Exception {
        // The callback lambda can only write to effectively final locals, so the code and message
        // are captured in a two-slot array.
        Object[] reply = new Object[2];
        MediaUploadTask task = new MediaUploadTask("/no/such/file.jpg", (code, message, data) -> {
            reply[0] = code;
            reply[1] = message;
        }, "avatar", new BridgeHost(), new VersionInfo(), null);
        // runBlocking runs the task as the suspending block and returns only once it has finished,
        // so the reply array is filled before the asserts read it.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, task);
        assertEquals(400, reply[0]);
        assertEquals("file not found", reply[1]);
    }

    @Test
    public void aFileThatIsNoPictureIsUploadedAsItIs() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File input = new File(cache, "notes.txt");
        Files.write(input.toPath(), "hello".getBytes("UTF-8"));
        // A plain text file in the app cache dir goes through preparation. assertSame requires the
        // very same File object back, not an equal one.
        UploadPreparationTask.Prepared prepared = new UploadPreparationTask(input, cache, "chat").run();
        assertSame(input, prepared.getFile());
        assertEquals("notes.txt", prepared.getFileName());
        assertFalse(prepared.getTemporary());
    }
}
