/*
 * Zip packer driven by setters: the owner sets the options and then calls convert. convert
 * resolves the source, collects the files and their entry names, and writes each entry with
 * commons-compress, reporting progress per file. Every failure, from a missing source to an I/O
 * error, surfaces as an ApiException with code 305.
 */
package EldaVan;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Writes zip archives through commons-compress. convert packs a file, or the files of a folder,
 * into an archive named after it with ".zip" added, and returns the archive's path.
 */
class ArchiveWriter
{
	/** Raised by the owner while it applies its defaults. */
	public boolean configuring;

	private final ProgressListener listener;
	private boolean overwrite;
	private String baseDirectory = "";
	private String fileFilter = "";
	private String password = "";
	private int encryption;
	/**
	 * Octal 0644: read-write for the owner and read-only for everyone else.
	 */
	private int defaultMode = 0644;
	private boolean recurse;
	private int compressionLevel = 6;

	/**
	 * @param listener receives the progress of convert
	 * @param owner the object the writer works for
	 */
	ArchiveWriter(ProgressListener listener, Object owner)
	{
		this.listener = listener;
	}

	public void setOverwrite(boolean overwrite)
	{
		this.overwrite = overwrite;
	}

	/** Folder that relative source paths are taken from ("" = the working folder). */
	public void setBaseDirectory(String baseDirectory)
	{
		this.baseDirectory = baseDirectory;
	}

	/** Wildcard pattern ('*', '?') that file names must match ("" = all). */
	public void setFileFilter(String fileFilter)
	{
		this.fileFilter = fileFilter;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	/** Encryption algorithm; used only with a password, which this writer refuses. */
	public void setEncryption(int encryption)
	{
		this.encryption = encryption;
	}

	/** Unix mode of the entries, in octal digits. */
	public void setDefaultMode(String mode) throws ApiException
	{
		try
		{
			// Digits are read in base 8, so "755" gives 493, while "9" or "" fails with code 305.
			this.defaultMode = Integer.parseInt(mode, 8);
		}
		catch (NumberFormatException ex)
		{
			throw new ApiException(305, "Invalid file mode: " + mode);
		}
	}

	/** Whether sub-folders of a source folder are packed as well. */
	public void setRecurse(boolean recurse)
	{
		this.recurse = recurse;
	}

	/** Deflate level, 0 (store) to 9. */
	public void setCompressionLevel(int compressionLevel)
	{
		this.compressionLevel = compressionLevel;
	}

	/**
	 * Packs the file or folder at source into source + ".zip" and returns the archive's path.
	 */
	public String convert(String source) throws ApiException
	{
		if (password != null && password.length() > 0)
		{
			// A non-empty password is refused before any file is touched.
			throw new ApiException(305, "Encrypted archives are not supported.");
		}
		File src = new File(source);
		// An absolute path ignores the base folder, and so does a relative one when no base folder
		// is set.
		if (!src.isAbsolute() && baseDirectory != null && baseDirectory.length() > 0)
		{
			src = new File(baseDirectory, source);
		}
		if (!src.exists())
		{
			throw new ApiException(305, "File not found: " + src);
		}
		// The archive sits next to its source; e.g. data becomes data.zip.
		File archive = new File(src.getPath() + ".zip");
		// Without overwrite, an existing archive stops the call before anything is written.
		if (archive.exists() && !overwrite)
		{
			throw new ApiException(305, "The archive already exists: " + archive);
		}
		List<File> files = new ArrayList<File>();
		List<String> names = new ArrayList<String>();
		if (src.isDirectory())
		{
			collect(src, "", files, names);
		}
		else
		{
			files.add(src);
			// A single file is stored under its bare name, with no folder part.
			names.add(src.getName());
		}
		// Closing the stream at the end of the try block completes the archive. A folder with no
		// matching files still yields an empty archive and no progress reports.
		try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(archive))
		{
			out.setLevel(compressionLevel);
			for (int i = 0; i < files.size(); i++)
			{
				ZipArchiveEntry entry = new ZipArchiveEntry(files.get(i), names.get(i));
				entry.setUnixMode(defaultMode);
				out.putArchiveEntry(entry);
				Files.copy(files.get(i).toPath(), out);
				out.closeArchiveEntry();
				// Reports the increment, not the total: with 3 files the steps are 33, 33 and 34,
				// which always add up to 100.
				listener.reportProgress(100 * (i + 1) / files.size() - 100 * i / files.size());
			}
		}
		catch (IOException ex)
		{
			throw new ApiException(305, "An I/O exception has occurred: " + ex.getMessage());
		}
		return archive.getPath();
	}

	private void collect(File dir, String prefix, List<File> files, List<String> names)
	{
		File[] children = dir.listFiles();
		// An unreadable folder yields null and is skipped without an error.
		if (children == null)
		{
			return;
		}
		// Sorting fixes the entry order to the path order of the files.
		java.util.Arrays.sort(children);
		for (File child : children)
		{
			if (child.isDirectory())
			{
				if (recurse)
				{
					// Each sub-folder adds its name and "/" to the prefix, so entry names mirror
					// the relative path, e.g. sub/a.txt.
					collect(child, prefix + child.getName() + "/", files, names);
				}
			}
			else if (TextUtil.matches(child.getName(), fileFilter))
			{
				files.add(child);
				names.add(prefix + child.getName());
			}
		}
	}
}
