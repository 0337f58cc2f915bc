/*
 * Writes a zip archive of one file or a whole folder tree to a destination file. zipFileAtPath
 * opens the archive stream and either stores the file under its last path segment or hands the
 * folder to zipSubFolder. zipSubFolder recurses and names each entry by its path relative to that
 * folder. Any exception is logged, the destination is deleted and false is returned instead of
 * throwing.
 */
package com.dalrelor.bdi.helpers;

import android.util.Log;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper
{
    private static final String TAG = ZipHelper.class.getSimpleName();

    private static String getLogTAG() { return TAG; }

    public static boolean zipFileAtPath(final File sourcePath, final File destinationPath)
    {
        final int BUFFER = 2048;

        try
        {
            final FileOutputStream destinationStream = new FileOutputStream(destinationPath);
            final ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(destinationStream));

            if (!sourcePath.isDirectory())
            {
                final byte data[] = new byte[BUFFER];

                final FileInputStream fi = new FileInputStream(sourcePath);
                final BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                // Stored under the text after the last '/', so "/sdcard/x/log.txt" becomes entry
                // "log.txt".
                final ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath.getAbsolutePath()));
                out.putNextEntry(entry);

                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1)
                {
                    out.write(data, 0, count);
                }

                origin.close();
            }
            else
            {
                // The prefix length includes one more character for the separator: "/data/logs"
                // (10 chars) gives 11, so "/data/logs/a/b.txt" becomes entry "a/b.txt".
                zipSubFolder(out, sourcePath, sourcePath.getAbsolutePath().length() + 1);
            }

            // Closing the ZipOutputStream finishes the archive and closes the buffered file stream
            // under it.
            out.close();

            return true;
        }
        catch (final Exception e)
        {
            Log.e(getLogTAG(), "Error zipping " + sourcePath, e);

            // Removes the partly written archive so a failed run leaves no destination file.
            if (destinationPath.exists())
            {
                //noinspection ResultOfMethodCallIgnored
                destinationPath.delete();
            }

            return false;
        }
    }

    /**
     * Only files get entries; folders are never stored as entries, so a folder with no files
     * anywhere below it leaves no trace in the archive.
     */
    private static void zipSubFolder(final ZipOutputStream out, final File folder, final int basePathLength) throws IOException
    {
        final File[] fileList = folder.listFiles();

        for ( final File file : fileList)
        {
            if (!file.isDirectory())
            {
                // if it's a file store it
                final byte data[] = new byte[2048];

                final String unmodifiedFilePath =  file.getPath();

                final String relativePath = unmodifiedFilePath.substring(basePathLength);

                final FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                final BufferedInputStream origin = new BufferedInputStream(fi, 2048);

                final ZipEntry entry = new ZipEntry(relativePath);

                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, 2048)) != -1)
                {
                    out.write(data, 0, count);
                }

                origin.close();
            }
            else
            {
                // it's a folder, so we should bring the folder zipped up
                zipSubFolder(out, file, basePathLength);
            }
        }
    }

    /**
     * Splits on '/' only, so a path with no '/' is returned whole.
     */
    private static String getLastPathComponent(final String filePath)
    {
        final String[] segments = filePath.split("/");

        return segments[segments.length - 1];
    }
}
