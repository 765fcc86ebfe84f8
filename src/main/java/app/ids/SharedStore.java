/*
 * Exposes one process-wide instance that creates a FileHelper on the first getStore call and
 * returns that same object on every later call.
 */
package app.ids;

import storage.FileHelper;

public class SharedStore {

	public static final SharedStore instance = new SharedStore();

	private FileHelper store;

	private SharedStore() {
	}

	public FileHelper getStore() {
		if (null == store) {
			store = new FileHelper();
		}
		return store;
	}

}
