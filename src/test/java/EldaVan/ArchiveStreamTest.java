/*
 * Tests the archive layer end to end: a copy task, zip creation with progress and overwrite
 * handling, FolderDecoder over LZMA, chained LZMA and LZMA2 folders, and the error for a failing
 * encrypted folder. The helpers build the decoder's inputs by hand. folder gives the coders and
 * unpack sizes, packInfo one stream at offset 3, and source an in-memory archive with three bytes
 * before the packed data.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

class ArchiveStreamTest {

	/**
	 * 3000 copies of the 8-byte "entry 42", joined by commas, give 3000 * 8 + 2999 = 26999 bytes
	 * of highly repetitive data.
	 */
	private static final byte[] DATA = String.join(",", java.util.Collections.nCopies(3000, "entry 42"))
		.getBytes(StandardCharsets.UTF_8);

	@Test
	void streamCopyTaskCopiesEveryBlock() {
		StreamCopyTask task = new StreamCopyTask();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Inputs are read functions and outputs are write functions, here bound to in-memory
		// streams.
		task.inputs.add(new ByteArrayInputStream(DATA)::read);
		task.outputs.add(out::write);
		task.execute();
		assertArrayEquals(DATA, out.toByteArray());
	}

	@Test
	void archiveEntryWriterPacksAFileThatZipFileReadsBack(@TempDir Path dir) throws IOException {
		Path file = dir.resolve("notes.txt");
		Files.write(file, DATA);
		int[] progress = {0};
		// The callback adds up each reported delta; translate returns the path of the written
		// archive.
		String archive = new ArchiveEntryWriter(delta -> progress[0] += delta).translate(file.toString());
		try (ZipFile zip = new ZipFile(archive)) {
			assertEquals(1, zip.size());
			byte[] read = new byte[DATA.length];
			// readFully, because one read on the entry stream may return fewer bytes than asked.
			new java.io.DataInputStream(zip.getInputStream(zip.getEntry("notes.txt"))).readFully(read);
			assertArrayEquals(DATA, read);
		}
		// The deltas of a finished job add up to 100.
		assertEquals(100, progress[0]);
	}

	@Test
	void archiveEntryWriterDoesNotOverwriteByDefault(@TempDir Path dir) throws IOException {
		Path file = Files.write(dir.resolve("a.txt"), DATA);
		ArchiveEntryWriter writer = new ArchiveEntryWriter();
		writer.translate(file.toString());
		// The second call meets the archive written by the first; the ApiException arrives as the
		// cause of the unchecked wrapper.
		WrappedApiException ex = assertThrows(WrappedApiException.class, () -> writer.translate(file.toString()));
		assertEquals(305, ((ApiException) ex.getCause()).getCode());
	}

	@Test
	void folderDecoderRunsChainedCodersFromThePackedStream() throws IOException {
		byte[] innerProps = new byte[5];
		byte[] outerProps = new byte[5];
		byte[] inner = lzma(DATA, innerProps);
		// The data is compressed twice, so the outer stream decodes to the inner one.
		byte[] outer = lzma(inner, outerProps);
		// The coders run outer first, with one unpack size per coder in the same order:
		// inner.length after the first, DATA.length after the second.
		FolderInfo folder = folder(Arrays.asList(new LzmaCoder(outerProps), new LzmaCoder(innerProps)), inner.length, DATA.length);
		StreamBuffer out = new StreamBuffer("");
		new FolderDecoder().decode(folder, packInfo(outer.length), source(outer), out);
		assertArrayEquals(DATA, readAll(out));
	}

	@Test
	void folderDecoderDecodesAnLzma2Folder() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		LZMA2Options options = new LZMA2Options(1);
		try (org.tukaani.xz.FinishableOutputStream out = options.getOutputStream(new org.tukaani.xz.FinishableWrapperOutputStream(bytes))) {
			out.write(DATA);
		}
		byte[] packed = bytes.toByteArray();
		// 7-Zip's property byte 16 stands for the 1 MiB dictionary of level 1 (2 << (16 / 2 + 11))
		FolderInfo folder = folder(Arrays.asList(new Lzma2Coder(new byte[] { 16 })), DATA.length);
		StreamBuffer out = new StreamBuffer("");
		new FolderDecoder().decode(folder, packInfo(packed.length), source(packed), out);
		assertArrayEquals(DATA, readAll(out));
	}

	@Test
	void failingEncryptedFolderReportsAWrongPassword() throws IOException {
		byte[] props = new byte[5];
		// Arrays.copyOf keeps only 40 bytes (or pads with zeros if shorter), so decoding cannot
		// finish.
		byte[] packed = Arrays.copyOf(lzma(DATA, props), 40);
		FolderInfo folder = folder(Arrays.asList(new LzmaCoder(props)), DATA.length);
		// With this flag set, the test expects the failure as code 105.
		folder.encrypted = true;
		ArchiveException ex = assertThrows(ArchiveException.class,
			() -> new FolderDecoder().decode(folder, packInfo(packed.length), source(packed), new StreamBuffer("")));
		assertEquals(105, ex.getCode());
	}

	private static FolderInfo folder(java.util.List<Coder> coders, long... sizes) {
		FolderInfo folder = new FolderInfo();
		folder.coders.addAll(coders);
		for (long size : sizes)
			folder.unpackSizes.add(size);
		// Every folder reads pack stream 0.
		folder.packStreamIndices.add(0);
		return folder;
	}

	/** One packed stream after a 3-byte header. */
	private static PackInfo packInfo(long length) {
		PackInfo info = new PackInfo();
		// Offset 3 matches the three bytes that source puts in front.
		info.streams.add(new PackedStream(3, length));
		return info;
	}

	private static ArchiveSource source(byte[] packed) {
		// The first three bytes stay zero.
		byte[] archive = new byte[packed.length + 3];
		System.arraycopy(packed, 0, archive, 3, packed.length);
		return new ArchiveSource(new SeekableInMemoryByteChannel(archive));
	}

	/** Raw LZMA as 7-Zip stores it; props receives the 7-Zip coder properties. */
	private static byte[] lzma(byte[] data, byte[] props) throws IOException {
		LZMA2Options options = new LZMA2Options(1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// false means no end marker, so the decoder relies on the unpack size to know where the
		// data ends; this raw stream has no header either.
		try (LZMAOutputStream out = new LZMAOutputStream(bytes, options, false)) {
			out.write(data);
			props[0] = (byte) out.getProps();
		}
		// The dictionary size goes in little-endian, so preset 1's 1 MiB (0x100000) gives the
		// bytes 0, 0, 16, 0.
		for (int i = 0; i < 4; i++)
			props[1 + i] = (byte) (options.getDictSize() >>> (8 * i));
		return bytes.toByteArray();
	}

	private static byte[] readAll(StreamBuffer buffer) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1000];
		// Reads 1000 bytes at a time until read returns 0 or less.
		for (int n; (n = buffer.read(buf, 0, buf.length)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
