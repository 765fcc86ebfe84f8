package app.ids;

import app.articles.FileStorage;

public class SharedStore {

	public static final SharedStore instance = new SharedStore();

	private FileStorage store;

	private SharedStore() {
	}

	/**
	 * Takes the SDK's file store on first call and returns that same one afterwards.
	 */
	public FileStorage getStore() {
		if (null == store) {
			store = FileStorage.INSTANCE;
		}
		return store;
	}

}
