package EldaVan;

import java.util.ArrayList;
import java.util.HashMap;

/* Maps a Git LFS pointer file under tests/offline-files/ to its object
 * in the local LFS cache: pointer in, local object file out.
 */
public class LfsPointerResolver {

	// The version line every pointer starts with, and the size pointers stay below.
	private static final String VERSION = "version https://git-lfs.github.com/spec/v1";
	/**
	 * Files of this size or larger are treated as real content and are never read as pointers.
	 */
	private static final int MAX_POINTER_BYTES = 1024;

	/* Resolves a path to the LFS object if it is a Git LFS pointer for an
	 * object in the local cache; otherwise returns the path unchanged.
	 *
	 * Throws an error when the file is a Git LFS pointer but the object
	 * cannot be produced:
	 * - the pointer is malformed
	 * - the file is not inside a Git repository
	 * - the object is not in the cache
	 * - the object in the cache has another size than the pointer
	 */
	public static String resolve(String path) throws XPathException {
		return resolve(path, true);
	}

	/* report: whether the failure message is passed to the reporter
	 * before the error is thrown.
	 */public static String resolve(String path, boolean report) throws XPathException {
		// Nothing to resolve
		if (StringUtil.isEmpty(path)) return path;

		// Out of scope: only files under tests/offline-files/ are LFS content.
		String normalized = "/" + StringUtil.replace(path, "\\", "/");
		// The leading "/" lets a relative path that starts with tests/offline-files/ still match.
		if (!StringUtil.contains(normalized, "/tests/offline-files/", true)) return path;

		// Only inspect existing files. A missing path is not handled.
		if (!StringUtil.isFile(path)) return path;
		long fileSize = StringUtil.fileSize(path);

		// Only small files can be pointers.
		if (fileSize <= 0 || fileSize >= MAX_POINTER_BYTES) return path;

		// Simple check - Git LFS pointer not present
		String content = StringUtil.readFile(path, "utf-8");
		// A file without the version line is returned unchanged and raises no error; every failure
		// after this throws.
		if (!Pointer.isPointer(content)) return path;

		// Pointer exist - Try to get info
		Pointer pointer = Pointer.parse(content);
		if (pointer == null) throw error(path + " starts like a Git LFS pointer but is malformed: it needs an \"oid sha256:<64 lowercase hex>\" line and a \"size <bytes>\" line.\r\n" + "Restore the file from the repository.", report);

		// Ensure repo exists
		String storageDir = cachedStorageDir(path);
		if (StringUtil.isEmpty(storageDir)) throw error(path + " is a Git LFS pointer but it is not inside a Git repository, so its LFS cache could not be found.", report);

		// Object in LFS cache
		String objectPath = pointer.objectPath(storageDir);
		if (!StringUtil.isFile(objectPath)) {
			throw error(path + " is a Git LFS pointer but its object is not in the LFS cache.\r\n" +
							"Object: " + objectPath + fetchHint(path), report);
		}

		// Check for corrupted data
		long objectSize = StringUtil.fileSize(objectPath);
		// A size mismatch means the cached object is corrupt or incomplete.
		if (objectSize != pointer.getSize()) {
			throw error(path + " is a Git LFS pointer of size " + pointer.getSize() + " but its object has size " + objectSize +
							".\r\nObject: " + objectPath + fetchHint(path), report);
		}

		// Success
		return objectPath;
	}

	// Builds the error for a failure, reporting the message first when asked.
	private static XPathException error(String message, boolean report) throws XPathException {
		if (report) Reporter.instance().report(message);
		return ErrorFactory.create(new ErrorRecord.Builder().setMessage(message).build());
	}

	// -----------------------------------------------------------------
	// LFS storage root cache
	// -----------------------------------------------------------------

	/* The storage root depends only on the repository, so it is keyed by the
	 * containing directory and computed once per directory.
	 */
	private static final HashMap<String, String> cache = new HashMap<>();

	// Resolves the storage root, caching by containing directory; a miss computes it
	private static String cachedStorageDir(String path) throws XPathException {
		// Check and store are separate locked steps, so concurrent misses may compute the same
		// directory twice. Null results are cached too and never cleared.
		String root = StringUtil.parent(path);
		synchronized (cache) {
			if (cache.containsKey(root)) return cache.get(root);
		}

		// Compute and store the result regardless of success
		String value = storageDir(path);
		synchronized (cache) {
			cache.put(root, value);
		}
		return value;
	}

	/* Finds <storage>/objects, where <storage> is the lfs.storage setting
	 * (relative to the common git dir) when present, else <common git dir>/lfs.
	 * Worktrees and submodules are recognised through the gitdir pointer
	 * and commondir. Returns null when no repository is found.
	 */static String storageDir(String path) throws XPathException {
		// Git dir for the current path
		String gitDir = gitDir(path);
		if (gitDir == null) return null;

		// Common git dir from commondir, else the dir itself
		String commonDir = gitDir;
		String commondir = StringUtil.join(gitDir, "commondir");
		// commondir is set for worktrees; a relative value is taken from the worktree's git dir.
		if (StringUtil.isFile(commondir)) {
			String relative = StringUtil.trim(StringUtil.readFile(commondir, "utf-8"));
			if (!StringUtil.isEmpty(relative)) {
				// Relative to the Git dir
				commonDir = StringUtil.isAbsolute(relative) ? relative : StringUtil.normalize(StringUtil.join(gitDir, relative));
			}
		}

		/* lfs.storage is defined as one setting, but the rule that applies is
		 * the last value when Git reads configuration so a user-level config
		 * would be overridden by a later repository-level config.
		 */
		ArrayList configFiles = globalConfigFiles(homeDir());
		// The repository config goes last so that its lfs.storage overrides any global value.
		configFiles.add(StringUtil.join(commonDir, "config"));
		String storage = null;
		for (int i = 0; i < configFiles.size(); i++) {
			String value = readConfigValue((String) configFiles.get(i), "lfs", "storage");
			// Later files win; an empty value also wins and then falls back to the default below.
			if (value != null) storage = value;
		}

		// Default: lfs under the common git dir
		if (StringUtil.isEmpty(storage)) {
			storage = StringUtil.join(commonDir, "lfs");
		} else if (!StringUtil.isAbsolute(storage)) {
			// Relative to the common git dir
			storage = StringUtil.normalize(StringUtil.join(commonDir, storage));
		}
		return StringUtil.join(storage, "objects");
	}

	// Builds the global config search order: the file GIT_CONFIG_GLOBAL names
	// when set, else the XDG file followed by ~/.gitconfig.
	private static ArrayList<String> globalConfigFiles(String home) {
		ArrayList<String> files = new ArrayList<>();
		// GIT_CONFIG_GLOBAL replaces the other global files
		String globalConfig = ValueEncoder.env("GIT_CONFIG_GLOBAL", null, null);
		// When GIT_CONFIG_GLOBAL is set, only that file is read.
		if (!StringUtil.isEmpty(globalConfig)) {
			files.add(globalConfig);
			return files;
		}

		// XDG config, else ~/.config/git/config
		String xdg = ValueEncoder.env("XDG_CONFIG_HOME", null, null);
		// The XDG file comes before ~/.gitconfig, so ~/.gitconfig wins when both set the key.
		if (!StringUtil.isEmpty(xdg)) {
			files.add(StringUtil.join(StringUtil.join(xdg, "git"), "config"));
		} else if (!StringUtil.isEmpty(home)) {
			files.add(StringUtil.join(StringUtil.join(StringUtil.join(home, ".config"), "git"), "config"));
		}

		// ~/.gitconfig
		if (!StringUtil.isEmpty(home)) {
			files.add(StringUtil.join(home, ".gitconfig"));
		}
		return files;
	}

	// Returns the home directory from HOME, else USERPROFILE, or null.
	private static String homeDir() {
		String home = ValueEncoder.env("HOME", null, null);
		if (StringUtil.isEmpty(home)) {
			home = ValueEncoder.env("USERPROFILE", null, null);
		}
		if (StringUtil.isEmpty(home)) return null;
		return home;
	}

	/* Builds the remediation: one git-lfs command to fill the cache, plus a
	 * second that also replaces pointer files with content. The include path
	 * is relative to the repository root when the file is in a repository.
	 */private static String fetchHint(String path) throws XPathException {

		// Convert path to use '/'
		String include = StringUtil.replace(StringUtil.normalize(path), "\\", "/");
		String root = repoRoot(path);
		if (root != null) {
			String normRoot = StringUtil.replace(StringUtil.normalize(root), "\\", "/");
			// A trailing slash makes the prefix end at a directory, and it is dropped from the
			// relative path.
			if (normRoot.length() > 0 && normRoot.charAt(normRoot.length() - 1) != '/') normRoot += "/";

			// Make the path relative to the repository root
			if (StringUtil.startsWith(include, normRoot, true)) {
				include = include.substring(normRoot.length());
			}
		}

		// Restrict the include to the offline-files tree that holds this pointer
		String tail = StringUtil.canonicalize("/" + include);
		int idx = tail.indexOf("/tests/offline-files/");
		if (idx >= 0) {
			include = ("/" + include).substring(1, idx + "/tests/offline-files/".length()) + "**";
		}

		// Use same filter path
		include = " --include=\"" + include + "\" -X \"\"";
		return "\r\nTo download the objects into the LFS cache, run:\r\n" +
						"  git lfs fetch" + include + "\r\n" +
						"To also replace the pointer files with their content, run:\r\n" +
						"  git lfs pull" + include;
	}

	/* Resolves the Git dir for the path's repository: the .git directory,
	 * or the gitdir named by a .git file (worktree / submodule). Returns
	 * null when the path is not inside a repository.
	 */private static String gitDir(String path) throws XPathException {
		String root = repoRoot(path);
		if (root == null) return null;

		// .git folder exists
		String marker = StringUtil.join(root, ".git");
		if (StringUtil.isDirectory(marker)) return marker;

		// Handle work tree or submodule
		String content = StringUtil.trim(StringUtil.readFile(marker, "utf-8"));
		// A .git file without a gitdir: line is not taken as a repository.
		if (!StringUtil.startsWith(content, "gitdir:", true)) return null;
		String pointed = StringUtil.trim(content.substring("gitdir:".length()));

		// Relative to the worktree that contains it
		return StringUtil.isAbsolute(pointed) ? pointed : StringUtil.normalize(StringUtil.join(root, pointed));
	}

	// Walks up to the directory holding .git, else null
	private static String repoRoot(String path) throws XPathException {
		String dir = StringUtil.parent(path);
		while (!StringUtil.isEmpty(dir)) {
			// nearest .git dominates
			String git = StringUtil.join(dir, ".git");
			// A .git file (worktree or submodule) marks a root just like a .git directory.
			if (StringUtil.isDirectory(git) || StringUtil.isFile(git)) {
				return dir;
			}
			// Guard against infinite loop
			String parent = null;
			try {
				parent = StringUtil.parent(dir);
			} catch (Exception ignore) {parent = null;}
			// Stops at the file system root, where the parent is missing or the same directory.
			if (parent == null || StringUtil.isSame(parent, dir)) {
				return null;
			}
			dir = parent;
		}
		return null;
	}

	/* Reads the last value of a key in a section of a Git config file.
	 * Lines outside the target section are skipped; values are kept as
	 * written, without surrounding double quotes.
	 */private static String readConfigValue(String file, String section, String key) throws XPathException {
		if (!StringUtil.isFile(file)) return null;
		String[] lines = StringUtil.split(StringUtil.readFile(file, "utf-8"), "\n");
		boolean inSection = false;
		String value = null;
		for (int i = 0; i < lines.length; i++) {
			String line = StringUtil.trim(lines[i]);
			// Only whole-line comments are skipped; a value keeps any text after its key.
			if (line.length() == 0 || line.charAt(0) == '#' || line.charAt(0) == ';') continue;

			// Section header
			if (line.charAt(0) == '[') {
				int close = line.indexOf(']');
				String name = StringUtil.trim(close > 0 ? line.substring(1, close) : line.substring(1));
				inSection = StringUtil.isSame(name, section);
			} else if (inSection) {
				int eq = line.indexOf('=');
				// Lines with no '=' are ignored, even inside the section.
				if (eq >= 0 && StringUtil.isSame(StringUtil.trim(line.substring(0, eq)), key)) {
					// Last occurrence in the file wins.
					String v = StringUtil.trim(line.substring(eq + 1));
					// Strip matched surrounding double quotes
					if (v.length() >= 2 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"') {
						v = v.substring(1, v.length() - 1);
					}
					value = v;
				}
			}
		}
		return value;
	}

	// -----------------------------------------------------------------
	// Git LFS pointer
	// -----------------------------------------------------------------

	// A parsed Git LFS pointer: the SHA-256 object id and size of the real file.
	static class Pointer {

		private final String oid;
		private final long size;

		private Pointer(String oid, long size) {
			this.oid = oid;
			this.size = size;
		}

		public long getSize() {
			return size;
		}

		// True when the content starts like a pointer i.e. with the required version line.
		public static boolean isPointer(String content) {
			return StringUtil.startsWith(content, VERSION, false);
		}

		/* Parses a pointer, returning null if it is malformed. When valid,
		 * the version line and both required keys are present exactly once
		 * with valid values; unknown keys are accepted.
		 */
		public static Pointer parse(String content) {
			// Quick check
			if (!isPointer(content) || content.length() >= MAX_POINTER_BYTES) return null;

			String[] lines = StringUtil.split(content, true, "\n");
			if (lines.length == 0 || !lines[0].equals(VERSION)) return null;

			String oid = null;
			long size = -1;
			for (int i = 1; i < lines.length; i++) {
				String line = lines[i];
				// <key> is the substring before the single space, value from after it.
				int space = line.indexOf(' ');
				// No space, or a space at index 0, makes the pointer malformed; the value keeps
				// any later spaces.
				if (space <= 0) return null;

				// Get key & value
				String key = line.substring(0, space);
				String value = line.substring(space + 1);

				if (key.equals("oid")) {
					// A second oid line makes the pointer malformed.
					if (oid != null || !StringUtil.startsWith(value, "sha256:", false)) return null;
					oid = value.substring("sha256:".length());
					if (!isValidOid(oid)) return null;
				} else if (key.equals("size")) {
					// A second size line makes the pointer malformed.
					if (size >= 0) return null;
					size = parseSize(value);
					if (size < 0) return null;
				}
			}

			// Oid and size are required so missing them make the pointer invalid
			if (oid == null || size < 0) return null;
			return new Pointer(oid, size);
		}

		/* The object's path in the LFS store:
		 * <storage>/<oid chars 0-1>/<oid chars 2-3>/<oid>.
		 */
		public String objectPath(String storageDir) {
			// Example: oid "ab12…" maps to <storage>/ab/12/ab12….
			return StringUtil.join(
				StringUtil.join(StringUtil.join(storageDir, oid.substring(0, 2)), oid.substring(2, 4)), oid);
		}

		// A LFS object id is 64 lowercase hex characters.
		public static boolean isValidOid(String oid) {
			return oid != null && isLowerHex(oid, 64);
		}

		// True when the text is exactly that many lowercase hex characters.
		private static boolean isLowerHex(String text, int length) {
			if (text.length() != length) return false;
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
			}
			return true;
		}

		/* Parses a decimal byte count of at most 18 digits. Returns -1
		 * when the text is empty, too long or not all digits.
		 */private static long parseSize(String text) {
			// At most 18 digits stays below Long.MAX_VALUE, which has 19 digits, so the sum cannot
			// overflow.
			if (StringUtil.isEmpty(text) || text.length() > 18) return -1;
			long value = 0;
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c < '0' || c > '9') return -1;
				value = value * 10 + (c - '0');
			}
			return value;
		}
	}
}
