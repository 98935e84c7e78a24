/*
 * Builds a repository in a JUnit temporary directory holding a Git LFS pointer file and, when
 * asked, an object for it in the local LFS object store. It checks that LfsPointerResolver.resolve
 * maps the pointer to the object's path and returns other files' paths unchanged. When the object
 * is missing or has the wrong size, resolve must throw XPathException with a message that includes
 * a fetch command.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LfsPointerResolverTest {

	/**
	 * OID has 64 characters. Its first two pairs, aa and bb, are the two directory levels that
	 * object() stores the file under.
	 */
	private static final String OID = "aabb" + repeat('0', 60);

	@TempDir
	Path repo;

	private static String repeat(char c, int n) {
		// Builds n copies of c by replacing the NUL characters of a new array.
		return new String(new char[n]).replace('\0', c);
	}

	// Writes tests/offline-files/<name> in the repository and returns its path.
	private String write(String name, String content) throws Exception {
		Path file = repo.resolve("tests/offline-files").resolve(name);
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
		return file.toString();
	}

	private String pointer(long size) throws Exception {
		// The .git directory marks repo as the repository root; the pointer text states the oid
		// and the declared size.
		Files.createDirectories(repo.resolve(".git"));
		return write("x.bin", "version https://git-lfs.github.com/spec/v1\noid sha256:" + OID + "\nsize " + size + "\n");
	}

	private Path object(int size) throws Exception {
		Path object = repo.resolve(".git/lfs/objects/aa/bb").resolve(OID);
		Files.createDirectories(object.getParent());
		// The object's content is all zero bytes; only its length is compared with the pointer's
		// size.
		Files.write(object, new byte[size]);
		return object;
	}

	@Test
	void resolvesPointerToCachedObjectAndLeavesOtherFiles() throws Exception {
		String path = pointer(5);
		Path object = object(5);
		assertEquals(object.toString(), LfsPointerResolver.resolve(path));

		String plain = write("plain.txt", "just text\n");
		assertEquals(plain, LfsPointerResolver.resolve(plain));
	}

	@Test
	void missingOrWrongSizedObjectFailsWithFetchHint() throws Exception {
		String path = pointer(5);
		// With no object in the cache, the two-argument form throws. The message says the object
		// is missing and gives a git lfs fetch command limited to tests/offline-files.
		XPathException missing = assertThrows(XPathException.class, () -> LfsPointerResolver.resolve(path, false));
		assertTrue(missing.getMessage().contains("its object is not in the LFS cache"), missing.getMessage());
		assertTrue(missing.getMessage().contains("git lfs fetch --include=\"tests/offline-files/**\" -X \"\""), missing.getMessage());

		// A 3-byte object under a pointer that declares 5 bytes is rejected, and the message gives
		// both sizes.
		object(3);
		XPathException size = assertThrows(XPathException.class, () -> LfsPointerResolver.resolve(path, false));
		assertTrue(size.getMessage().contains("of size 5 but its object has size 3"), size.getMessage());
	}
}
