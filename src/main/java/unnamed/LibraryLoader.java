package unnamed;

/**
 * Loads the native UDT binding, udtjni, from java.library.path.
 */
class LibraryLoader {

	/**
	 * The revision argument is kept for callers; one build of the library exists.
	 */
	static void load(String revision) {
		System.loadLibrary("udtjni");
	}
}
