package app.articles;

import storage.FileHelper;

/**
 * The SDK's one file store, under the name the chat screen and the message rows use.
 */
public class FileStorage extends FileHelper {

    public static final FileStorage INSTANCE = new FileStorage();

    private FileStorage() {
    }
}
