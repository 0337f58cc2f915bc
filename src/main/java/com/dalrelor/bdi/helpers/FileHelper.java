/*
 * Static file utilities: reading a file or stream into text or bytes, listing a folder with a name
 * filter, copying or deleting whole trees, locating a file extension and reporting external
 * storage state. The methods share no state apart from the log tag. getStringFromFile passes a
 * FileInputStream to convertStreamToString, and removeExtension relies on getIndexOfExtension.
 * copyDirectory and deleteRecursive call themselves for each subfolder and handle plain files at
 * the leaves.
 */
package com.dalrelor.bdi.helpers;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class FileHelper
{

	private static String getLogTAG()
	{
		return TAG;
	}

	private final static String TAG = FileHelper.class.getSimpleName();

	/**
	 * Reads line by line with the platform default charset and appends "\n" after every line,
	 * including the last, so "a\r\nb" becomes "a\nb\n" and an empty stream gives "". The stream is
	 * left open for the caller to close.
	 */
	public static String convertStreamToString(final InputStream inputStream) throws IOException
	{
		final java.io.BufferedReader bufferedReader = new java.io.BufferedReader(new java.io.InputStreamReader(inputStream));
		final StringBuilder        stringBuilder    = new StringBuilder();

		String stringLine;

		while ((stringLine = bufferedReader.readLine()) != null)
		{
			stringBuilder.append(stringLine).append("\n");
		}

		return stringBuilder.toString();
	}

	public static String getStringFromFile(final String filePathAndName) throws IOException
	{
		final File         file = new File(filePathAndName);
		final InputStream fileInputStream = new FileInputStream(file);
		final String       fileContent = convertStreamToString(fileInputStream);

		//Make sure you close all streams.
		fileInputStream.close();

		return fileContent;
	}

	public static byte[] readFileAsByteArray(final File file) throws IOException
	{
		// The buffer is sized from the length reported before opening, and one read call fills it;
		// an empty file gives a zero-length buffer, read returns 0 and an empty array comes back.
		final byte[] buffer      = new byte[(int)file.length()];
		final InputStream inputStream = new FileInputStream(file);

		try
		{
			// -1 means the stream ended before any byte was read; the catch logs this exception
			// like any other read error and rethrows it, and finally closes the stream either way.
			if (inputStream.read(buffer) == -1)
			{
				throw new IOException("EOF reached while trying to read the whole file");
			}
		}
                catch (final IOException e)
		{
			Log.e(getLogTAG(), "Unable to read file " + file.getAbsolutePath() + ": " + e.getMessage());
			throw e;
		}
		finally
		{
			if(inputStream != null)
			{
				inputStream.close();
			}
		}

		return buffer;
	}

	/**
	 * Returns the directory's entries, subfolders included, or an empty array when listFiles gives
	 * null (not a directory, or an I/O error) or nothing. With a non-empty ignore list, ignoring
	 * ["tmp"] drops "a.tmp" and "tmpdata" but keeps "a.txt"; a null or empty list returns the
	 * listFiles array unfiltered.
	 */
	public static File[] getFileInDirectory(final File directory, final List<String> ignoredSubstrings)
	{
		final File[] files = directory.listFiles();

		if(files == null || files.length == 0)
		{
			Log.v(TAG, String.format("No files found in folder %s", directory.getAbsolutePath()));
			return new File[0];
		}

		Log.v(TAG, String.format("%d files found in folder %s", files.length, directory.getAbsolutePath()));

		if (ignoredSubstrings != null && ignoredSubstrings.size() > 0)
		{
			final List<File> keptFiles = new ArrayList<>();

			for (File file : files)
			{
				// Keep a file only once, and only if its name contains none of the substrings
				boolean ignored = false;

				for (String string : ignoredSubstrings)
				{
					if (file.getName().contains(string))
					{
						ignored = true;
						break;
					}
				}

				if (!ignored)
				{
					keptFiles.add(file);
				}
			}

			final File[] array = new File[keptFiles.size()];
			keptFiles.toArray(array);
			return array;
		}

		return files;
	}

	/**
	 * Folders are created with mkdir, which makes only one level, so the target's parent must
	 * already exist; each child is copied under the same name. With deleteAfterCopy the children
	 * are deleted before their folder, because File.delete removes only empty directories, so the
	 * whole call acts as a move.
	 */
	public static void copyDirectory(File sourceLocation , File targetLocation, boolean deleteAfterCopy)
			throws IOException
	{

		if (sourceLocation.isDirectory())
		{
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (int i=0; i<children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]),deleteAfterCopy);
			}

			if(deleteAfterCopy)
			{
				sourceLocation.delete();
			}

		} else {

			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);

			// Copy the bits from instream to outstream
			byte[] buf = new byte[in.available()];
			int len;

			// The buffer is sized by in.available(); when that reports 0 the loop is skipped and
			// the target file is created empty.
			if(buf.length > 0)
			{
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
			in.close();
			out.close();

			if(deleteAfterCopy)
			{
				sourceLocation.delete();
			}
		}
	}


	/**
	 * Depth-first, so every child is gone before its folder's delete is tried; a failed delete is
	 * only logged, so the caller gets no error.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
		{
			for (File child : fileOrDirectory.listFiles())
			{
				deleteRecursive(child);
			}
		}

		if(!fileOrDirectory.delete())
		{
			Log.d(getLogTAG(),"deleteRecursive failed");
		}
	}

	public static String removeExtension(final String fileName)
	{
		if (fileName == null)
		{
			return null;
		}

		final int index = getIndexOfExtension(fileName);

		if (index == -1)
		{
			return fileName;
		}

		return fileName.substring(0, index);
	}


	/**
	 * Returns the index of the last '.', or -1 when there is none or a '/' follows it, as in
	 * "dir.v2/file" (dot at 3, slash at 6). Only '/' counts as a separator. "a/b.txt" gives 3, so
	 * removeExtension yields "a/b".
	 */
	public static int getIndexOfExtension(final String fileName)
	{
		if (fileName == null)
		{
			return -1;
		}

		final int extensionPos = fileName.lastIndexOf('.');
		final int lastUnixPos = fileName.lastIndexOf('/');

		if (lastUnixPos > extensionPos)
		{
			Log.w(getLogTAG(), "A directory separator appears after the file extension, assuming there is no file extension");
			return -1;
		}

		return extensionPos;
	}

	/**
	 * Filled by getExternalStorageState; writable is true only when available is also true.
	 */
	public static class GetExternalStorageStateResult
	{
		public boolean ExternalStorageAvailable;
		public boolean ExternalStorageWritable;
	}

	/**
	 * Maps MEDIA_MOUNTED to readable and writable, MEDIA_MOUNTED_READ_ONLY to readable only, and
	 * any other state to neither.
	 */
	public static GetExternalStorageStateResult getExternalStorageState()
	{
		GetExternalStorageStateResult result = new GetExternalStorageStateResult();

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// We can read and write the media
			result.ExternalStorageAvailable = true;
			result.ExternalStorageWritable = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			// We can only read the media
			result.ExternalStorageAvailable = true;
			result.ExternalStorageWritable = false;
		}
		else
		{
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			result.ExternalStorageAvailable = false;
			result.ExternalStorageWritable = false;
		}

		return result;
	}
}
