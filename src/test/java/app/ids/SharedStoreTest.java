/*
 * Checks that the shared store always hands back one helper object, and that a file written
 * through it under a name built from a prefix and a file name reads back with the same bytes.
 */
package app.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import storage.FileHelper;
import sdk.ChatSdk;

@RunWith(RobolectricTestRunner.class)
public class SharedStoreTest {

    @Test
    public void sharedStoreKeepsAFileUnderTheMessagesName() throws Exception {
        // The SDK is initialised before SharedStore.instance is first read, so the store is
        // fetched in the state a host app leaves after init.
        ChatSdk.init(RuntimeEnvironment.getApplication(), "key", "access");
        FileHelper store = SharedStore.instance.getStore();
        // assertSame proves the second call returns the identical object, not an equal one.
        assertSame(store, SharedStore.instance.getStore());

        // getFilePath joins the second argument, an underscore and the file name: "1700000000000"
        // and "notes.txt" give "1700000000000_notes.txt", which the name assertion below checks.
        String name = store.getFilePath("notes.txt", "1700000000000");
        store.writeToFile(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)), name);

        File file = store.getFile(name);
        assertEquals("1700000000000_notes.txt", file.getName());
        // Reading the bytes straight from disk shows writeToFile stored the stream's content
        // unchanged.
        assertEquals("hello", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
