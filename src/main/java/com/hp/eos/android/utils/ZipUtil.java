package com.hp.eos.android.utils;

import com.hp.eos.luajava.LuaState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public final class ZipUtil {
	private static final String TAG = ZipUtil.class.getName();

	private ZipUtil() {

	}

	/**
	 * Unzip the contents of a ZIP file into a target directory
	 * 
	 * @param zipFileName
	 *            name of file to unzip
	 * @param destination
	 *            local file system directory to unzip file into
	 * @throws IOException
	 *             if any IO errors
	 */
	public static void unzip(String zipFileName, String destination)
			throws IOException {
		// All path-based overloads end here and are handled by LuaState.unzip, not by the stream
		// code below.
		LuaState.unzip(zipFileName, destination);
	}
	
	/**
	 * Unzip the contents of a ZIP file into a target directory
	 * 
	 * @param zipFile
	 *            file to unzip
	 * @param destination
	 *            local file system directory to unzip file into
	 * @throws IOException
	 *             if any IO errors
	 */
	public static void unzip(File zipFile, File destination)
			throws IOException {
		unzip(zipFile.getAbsolutePath(), destination.getAbsolutePath());
	}
	
	/**
	 * Unzip the contents of a ZIP file into a target directory
	 * 
	 * @param zipFile
	 *            file to unzip
	 * @param destination
	 *            local file system directory to unzip file into
	 * @throws IOException
	 *             if any IO errors
	 */
	public static void unzip(File zipFile, String destination)
			throws IOException {
		unzip(zipFile.getAbsolutePath(), destination);
	}
	
	/**
	 * Unzip the contents of a ZIP stream into a target directory
	 * 
	 * @param zipInputStream
	 *            ZIP stream to unzip
	 * @param destination
	 *            local file system directory to unzip file into
	 * @throws IOException
	 *             if any IO errors
	 */
	public static void unzip(InputStream zipInputStream, File destination)
			throws IOException {
		unzip(zipInputStream, destination.getAbsolutePath());
	}

	/**
	 * Unzip the contents of a input stream into a files
	 * 
	 * @param inputStream
	 *            ZIP File stream. When finish, it will invoke the close()
	 *            function.
	 * @param destinationDir
	 *            Local file system directory to unzip file into
	 * @throws IOException
	 *             If any IO errors occur
	 */
	public static void unzip(InputStream inputStream, String destinationDir)
			throws IOException {
		// The trailing slash lets entry names be appended directly to form paths.
		if (!destinationDir.endsWith("/")) {
			destinationDir += "/";
		}

		ZipInputStream zipInputStream;
		// An existing ZipInputStream is used as is, because wrapping it again would parse
		// already-decoded entry data as a new archive.
		if (inputStream instanceof ZipInputStream) {
			zipInputStream = (ZipInputStream) inputStream;
		} else {
			zipInputStream = new ZipInputStream(inputStream);
		}

		try {
			String canonicalDestination = new File(destinationDir).getCanonicalPath();
			String destinationPrefix = canonicalDestination.endsWith(File.separator)
					? canonicalDestination
					: canonicalDestination + File.separator;
			ZipEntry zipEntry;
			Set<String> dirCache = new HashSet<String>();
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				String fileName = destinationDir + zipEntry.getName();
				File file = new File(fileName);
				String canonicalPath = file.getCanonicalPath();
				// Any entry whose canonical path leaves the destination aborts the whole
				// extraction with an IOException. Files already written stay on disk.
				if (!canonicalPath.equals(canonicalDestination)
						&& !canonicalPath.startsWith(destinationPrefix)) {
					throw new IOException("Zip entry is outside of the target directory: "
							+ zipEntry.getName());
				}

				if (zipEntry.isDirectory()) {
					// dirCache skips repeated exists() checks for directories already seen in this
					// archive.
					if (!dirCache.contains(fileName)) {
						dirCache.add(fileName);

						if (!file.exists()) {
							file.mkdirs();
						}
					}
				} else {
					// make sure the parent directory exists
					String parentDirName = file.getParent();
					if (!dirCache.contains(parentDirName)) {
						dirCache.add(parentDirName);
						File parentDir = file.getParentFile();
						if (!parentDir.exists()) {
							parentDir.mkdirs();
						}
					}

					OutputStream outputStream = null;
					try {
						outputStream = new FileOutputStream(file);
						IOUtils.copy(zipInputStream, outputStream);
					} finally {
						IOUtils.closeQuietly(outputStream);
						try {
							// Failures while closing an entry are ignored, so a copy error
							// surfaces, not the close error.
							zipInputStream.closeEntry();
						} catch (IOException e) {
						}
					}
				}
			}
		} finally {
			// Closes the caller's stream too, as the method contract states.
			IOUtils.closeQuietly(zipInputStream);
		}
	}

}
