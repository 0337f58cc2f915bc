/*
 * Static file utilities: reading files or streams into text, bytes or Base64, taking the tail of a
 * file, filtering directory listings, trimming extensions, and deleting, moving, copying and
 * writing files. Reads that work chunk by chunk go through the private consume method, which
 * passes each filled buffer to a FileConsumer callback. The Base64 and byte-list readers are built
 * on that callback. The directory copy and delete methods recurse through child entries and report
 * failures by logging or printing rather than throwing.
 */
package uk.co.elririx.cphelpers;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {
	/**
	 * Chunk size used by the two-argument consume overload.
	 */
	private static int BUFFER_SIZE = 4096;

	/**
	 * Each line gets "\n" appended whatever its original terminator, so non-empty output always
	 * ends in a newline; bytes are decoded with the platform default charset.
	 */
	public static String convertFileToString(File theFile) throws IOException {
		FileInputStream fis = new FileInputStream(theFile);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
			StringBuilder result = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				result.append(line).append("\n");
			}
			return result.toString();
		}
	}

	public static String getLastNLines(File source, int lastNLines) throws IOException {
		try (RandomAccessFile file = new RandomAccessFile(source, "r")) {

			long length = source.length();

			int n = lastNLines;
			StringBuilder sb = new StringBuilder();
			// Reading starts one byte before the end, so a trailing newline is skipped and does
			// not count as a line break.
			file.seek(length - 1);

			// Walks backwards one byte at a time, taking each byte as one char, and stops at the
			// lastNLines-th newline. For "a\nb\nc\n" with lastNLines 2, it collects 'c', '\n',
			// 'b', then breaks at index 1, giving "b\nc" after the reverse.
			for (long seek = length - 2; seek >= 0; --seek) {
				file.seek(seek);
				char c = (char) file.read();

				if (c == '\n') {
					n--;
					if (n <= 0)
						break;
				}

				sb.append(c);
			}

			sb.reverse();
			return sb.toString();
		}
	}

	public static String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		return sb.toString();
	}

	public static String getStringFromFile(String filePath) throws IOException {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		fin.close();
		return ret;
	}

	public static byte[] readFile(File file) throws IOException {
		// The array is sized from the file length cast to int, and readFully fills exactly that
		// many bytes.
		byte[] result = new byte[(int) file.length()];
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(
				new FileInputStream(file)))) {
			dis.readFully(result);
		}
		return result;
	}

	public static String convertFileToBase64String(File file) throws IOException {
		final StringBuilder sb = new StringBuilder();
		// a zero-length buffer would never reach the end of the stream
		consume(file, new FileConsumer() {
			@Override
			public void consume(byte[] buffer, int count) {
				byte[] chunk = Base64.encode(buffer, 0,  count, Base64.DEFAULT);
				sb.append(new String(chunk));
			}
		}, Math.max((int)file.length(), 1));
		return sb.toString();
	}

	public static List<Byte> getBytes(File file) throws IOException {
		final List<Byte> byteList = new ArrayList<>();

		consume(file, new FileConsumer() {
			@Override
			public void consume(byte[] buffer, int count) {
				// Only the first count bytes are valid, because the buffer is reused between
				// reads.
				for (int i = 0; i < count; ++i) {
					byteList.add(buffer[i]);
				}
			}
		});

		return byteList;
	}

	/**
	 * A null listing, which happens when the path is not a readable directory, becomes an empty
	 * array. A null or empty excludes list returns the listing as-is. Otherwise any name
	 * containing any exclude string as a substring is dropped.
	 */
	public static File[] getFileInDirectory(File directory, List<String> excludes) {

		File[] result = directory.listFiles();

		if (result == null || result.length == 0) {
			return new File[0];
		}

		if (excludes != null && excludes.size() > 0) {
			List<File> filesArray = new ArrayList<>();

			for (File file : result) {
				boolean excluded = false;
				for (String exclude : excludes) {
					if (file.getName().contains(exclude)) {
						excluded = true;
						break;
					}
				}
				if (!excluded) {
					filesArray.add(file); // add the file if it is NOT an excluded file
				}
			}

			result = new File[filesArray.size()];

			filesArray.toArray(result);
		}

		return result;
	}

	public static File removeExtension(File file) {
		String filePath = file.getAbsolutePath();

		// The dot is searched across the whole absolute path, so for "/data/app.v2/readme" the
		// result is "/data/app".
		int lastDot = filePath.lastIndexOf(".");
		if (lastDot == -1 || lastDot == 0) {
			return file;
		}
		String newFilePath = filePath.substring(0, lastDot);

		return new File(newFilePath);
	}

	public static int getIndexOfExtension(String filename) {
		if (filename == null) {
			return -1;
		}
		int extensionPos = filename.lastIndexOf('.');
		int lastSeparator = filename.lastIndexOf('/');
		// A dot counts only if it comes after the last '/': "a/b.txt" gives 3, and "dir.x/file"
		// gives -1.
		return lastSeparator > extensionPos ? -1 : extensionPos;
	}

	/**
	 * Receives the shared read buffer together with the number of valid bytes in it.
	 */
	public interface FileConsumer {
		void consume(byte[] buffer, int count);
	}

	public static void consume(File file, FileConsumer consumer) throws IOException {
		consume(file, consumer, BUFFER_SIZE);
	}

	/**
	 * nukes some file or folder by delting it. folders and files within folders
	 * will also be deleted too
	 */
	public static void forceDelete(File toDie) {
		deleteRecursive(toDie);
	}

	/**
	 * Children are deleted first so that the directory is empty when its own delete runs; a failed
	 * delete is only logged.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (String child : fileOrDirectory.list()) {
				deleteRecursive(new File(fileOrDirectory, child));
			}
		}
		if (!fileOrDirectory.delete()) {
			Log.d("FileHelper", "deleteRecursive failed");
		}
	}

	public static void moveDirectory(File from, File to) {
		// When the rename fails, the target is deleted, which succeeds only for a file or an empty
		// directory.
		if (from.renameTo(to)) {
			deleteRecursive(from);
		} else {
			to.delete();
		}
	}

	/**
	 * copies a file to another location.
	 */
	public static void copyDirectory(File from, File to) {
		// The second argument is the parent of to, and the String overload appends the source's
		// own name, so from=/a/src with to=/b/dst copies into /b/src.
		copyDirectory(from.getAbsolutePath(), to.getParentFile().getAbsolutePath());
	}

	/**
	 * Recurses once per child, using each target subdirectory as the parent for the next level;
	 * any exception is printed and the copy stops there.
	 */
	public static void copyDirectory(String from, String to) {

		try {
			File sourceLocation = new File(from);
			File targetLocation = new File(to, sourceLocation.getName());
			if (sourceLocation.isDirectory()) {

				for (String child : sourceLocation.list()) {
					copyDirectory(new File(sourceLocation, child).getPath(), targetLocation.getPath());
				}

			} else {
				copy(sourceLocation, targetLocation);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void copy(File from, File to) throws IOException {
		// Any existing target is removed and its parent directories are created, so createNewFile
		// returns false only when the file still cannot be created.
		to.delete();
		to.getParentFile().mkdirs();
		if (!to.createNewFile()) {
			throw new IOException("Could now create file at " + to.getAbsolutePath());
		}

		try (InputStream in = new FileInputStream(from);
			 OutputStream out = new FileOutputStream(to)) {
			byte[] bytes = new byte[1024];
			int len;
			while ((len = in.read(bytes)) > 0) {
				out.write(bytes, 0, len);
			}
		}
	}

	public static void write(String thisString, File saveTo) throws IOException {
		try (Writer writer = new OutputStreamWriter(
				new FileOutputStream(saveTo, false), StandardCharsets.UTF_8)) {
			writer.append(thisString);
		}
	}

	/**
	 * Reads until end of stream, reusing one buffer, so a consumer that keeps data must copy it
	 * before returning.
	 */
	private static void consume(File file, FileConsumer consumer, int bufferSize) throws IOException {
		InputStream in = new FileInputStream(file);
		byte[] buffer = new byte[bufferSize];
		int bytesRead;

		while ((bytesRead = in.read(buffer)) != -1) {
			consumer.consume(buffer, bytesRead);
		}

		in.close();
	}
}
