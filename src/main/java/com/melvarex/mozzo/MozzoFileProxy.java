/*
 * Maps file names onto a directory under external storage, creating it on demand, and manages
 * temporary subdirectories there: extracting zip entries into them, refusing entries whose names
 * resolve outside, and deleting them recursively. A second getFile variant checks free space
 * before returning the path.
 */
package com.melvarex.mozzo;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MozzoFileProxy
{
	public static File getFile(String fileName)
	{
		File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MozzoConsts.MOZZO_DIR);

		if (!root.exists())
			root.mkdirs();
		return new File(root, fileName);
	}

	public static File getDir()
	{
		File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + MozzoConsts.MOZZO_DIR);
		if (!root.exists())
			root.mkdirs();
		return root;
	}

	public static File getFileInTempDir(String tmpDir, String file)
	{
		File root = getDir();
		File tempDir = new File(root, tmpDir);
		if (!tempDir.exists())
			tempDir.mkdirs();
		File ret = new File(tempDir, file);
		return ret;
	}

	// Rejects zip entries whose name would resolve outside the target directory
	private static boolean isInsideDir(File dir, File file)
	{
		try
		{
			// The added separator stops a sibling such as tmpX from matching the prefix of tmp,
			// and a failed canonicalisation counts as outside.
			return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Returns the extracted file or directory, or null when the entry escapes tempDir or copying
	 * fails.
	 */
	public static File unzipInTempDir(String tmpDir, ZipFile file, ZipEntry entry)
	{
		File returnedFile = null;
		File root = getDir();
		File tempDir = new File(root, tmpDir);
		if (!tempDir.exists())
			tempDir.mkdirs();

		if (entry.isDirectory())
		{
			returnedFile = new File(tempDir, entry.getName());
			if (!isInsideDir(tempDir, returnedFile))
				return null;
			if (!returnedFile.exists()) {
				returnedFile.mkdir();
			}
		}
		else
		{
			try
			{
				InputStream is = file.getInputStream(entry);
				byte[] buffer = new byte[1024];
				int len;
				returnedFile = new File(tempDir, entry.getName());
				if (!isInsideDir(tempDir, returnedFile))
				{
					is.close();
					return null;
				}
				FileOutputStream fileOutputStream = new FileOutputStream(returnedFile);

				// read returns -1 at the end of the entry, ending the copy, which moves data in 1
				// KB chunks.
				while ((len = is.read(buffer)) > 0) {
					fileOutputStream.write(buffer, 0, len);
				}

				is.close();
				fileOutputStream.close();
			}
			catch (IOException e)
			{
				Log.e("MOZZO", "IOException caught while unzipping file", e);
				returnedFile = null;
			}
		}
		return returnedFile;
	}

	public static void deleteTmpDir(String name)
	{
		File root = getDir();
		// Nested directories are emptied first, so that they and tempDir can be deleted.
		File tempDir = new File(root.getAbsolutePath() + "/" + name);
		File[] files = tempDir.listFiles();
		if (files != null) {
			for (File file : files) {
				// The nested name stays relative to the storage root, since the recursion rebuilds
				// tempDir from root.
				if (file.isDirectory())
					deleteTmpDir(name + "/" + file.getName());
				file.delete();
			}
		}
		tempDir.delete();
	}

	public static File getFile(String fileName, long forcedSize)
			throws MozzoNotEnoughSpaceException
	{
		File root = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + MozzoConsts.MOZZO_DIR);

		if (!root.exists())
			root.mkdirs();

		// Example: 1000 free blocks of 4096 bytes give 4096000 bytes, so asking for 5000000
		// throws; nothing is reserved, so space can still run out afterwards.
		StatFs stat = new StatFs(root.getAbsolutePath());

		long blocks = stat.getAvailableBlocks();
		long blockSize = stat.getBlockSize();
		long availSize = blocks * blockSize;

		if (availSize < forcedSize)
			throw new MozzoNotEnoughSpaceException(fileName, forcedSize);

		return new File(root, fileName);
	}
}
