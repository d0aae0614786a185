/*
 * Manages the engine-database file in the app's data directory: it finds the file, reads the
 * version number embedded in its name, replaces it from a bundled asset, or downloads a new one in
 * the background. Each instance is fixed at creation to one file prefix, extension, name length
 * and version position, taken either from app resources (create) or from a FirmwareSource. Every
 * lookup filters data-directory files by that prefix and extension. Both install paths delete the
 * old matching file before moving the new one in, so findInstalledFile, which returns the first
 * match, then sees the new file.
 */
package com.valdatia.commons.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import app.car.AppResourceIds;
import net.jalvovia.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FirmwareUpdater
{
	/**
	 * The source selects the URL and file prefix in the second constructor, and classic is also
	 * the fallback.
	 */
	public enum FirmwareSource
	{classic, btle, cypress_bmw, cypress_dd}

	;

	/**
	 * A file name is accepted only when it is exactly fileNameLength characters long. Its version
	 * is the digits from versionOffset to versionOffset+versionLength-1.
	 */
	final String firmwareUrl;
	final String fileExtension;
	final String fileprefix;
	final int fileNameLength;
	final int versionOffset;
	final int versionLength;

	Context context;

	/**
	 * Kept so that cancelDownload can stop the task started by startDownload.
	 */
	AsyncTask<Void, Void, File> downloadTask;

	public static interface DownloadListener
	{
		void onDownloadFinished(boolean success, FirmwareUpdater context);
	}

	DownloadListener listener;

	/**
	 * In the resource-configured form, names are 16 characters and the version is substring(9,
	 * 13), four digits.
	 */
	private FirmwareUpdater(Context context)
	{
		this.context = context;
		firmwareUrl = context.getString(AppResourceIds.firmware_url);
		fileprefix = context.getString(AppResourceIds.firmware_prefix);
		fileExtension = "db";
		fileNameLength = 16;
		versionOffset = 9;
		versionLength = 4;
	}

	private FirmwareUpdater(Context context, FirmwareSource firmwareSource)
	{
		this.context = context;
		switch (firmwareSource)
		{
			case btle:
				firmwareUrl = "http://download.vendor.example/version/download_firmware_ios.php";
				fileprefix = "drivedeck_ios";
				break;
			case cypress_bmw:
				firmwareUrl = "http://download.vendor.example/version/download_firmware_cyp.php";
				fileprefix = "drivedeck_cyp";
				break;
			case cypress_dd:
				firmwareUrl = "http://download.vendor.example/version/download_firmware_cypdd.php";
				fileprefix = "drivedeck_cdd";
				break;
			case classic:
			default:
				firmwareUrl = "http://download.vendor.example/version/download_firmware_and.php";
				fileprefix = "drivedeck_and";
				break;
		}

		// All four source-based forms use dat files with 21-character names and a two-digit
		// version at substring(15, 17).
		fileExtension = "dat";
		fileNameLength = 21;
		versionOffset = 15;
		versionLength = 2;
	}

	public static FirmwareUpdater create(Context context)
	{
		return new FirmwareUpdater(context);
	}

	public static FirmwareUpdater createClassic(Context context)
	{
		return new FirmwareUpdater(context, FirmwareSource.classic);
	}

	public static FirmwareUpdater createCypress(Context context, boolean navi)
	{
		if (navi)
		{
			return new FirmwareUpdater(context, FirmwareSource.cypress_bmw);
		} else
		{
			return new FirmwareUpdater(context, FirmwareSource.cypress_dd);
		}
	}

	public static FirmwareUpdater createBtle(Context context)
	{
		return new FirmwareUpdater(context, FirmwareSource.btle);
	}

	/**
	 * Copies happen only when exactly one asset matches prefix and extension, its name has the
	 * right length, and its version beats the installed one. Every other case returns without
	 * changing anything.
	 */
	public void downloadFirmware()
	{
		final AssetManager mg = context.getAssets();
		String[] dbList = null;
		try
		{
			dbList = mg.list("");
		} catch (final IOException e)
		{
			// no assets
		}
		if (dbList == null)
			return;

		final List<String> assetFiles = new ArrayList<String>();
		for (final String fileName : dbList)
		{
			if (fileName.endsWith(fileExtension) && fileName.startsWith(fileprefix))
				assetFiles.add(fileName);
		}

		if (assetFiles.size() != 1)
		{
			return;
		}

		final String assetFile = assetFiles.get(0);
		if (assetFile.length() != fileNameLength)
		{
			Log.e("test", "AssetFile falscher Name");
			return;
		}

		// Only the name of this File is used, parsed by isNewer; the asset itself is read later
		// through the AssetManager.
		final File f = new File(assetFile);
		if (isNewer(f))
		{
			final String internalDir = context.getApplicationInfo().dataDir;
			final File copy = new File(internalDir, assetFile);
			final File tmp = new File(internalDir, assetFile + ".tmp");

			InputStream is = null;

			OutputStream os = null;
			try
			{
				is = mg.open(assetFile);
				// The copy goes to a .tmp name first. That name does not end in the extension, so
				// deleteOldFiles, which runs only after the copy succeeds, removes the installed
				// versions but leaves it.
				os = new FileOutputStream(tmp);
				copyStream(is, os);
				os.flush();
				os.close();
				deleteOldFiles();
				// If the rename fails, the temp file is removed; the old files are already gone,
				// so no matching file remains.
				if (!tmp.renameTo(copy))
					tmp.delete();
			} catch (final Exception e)
			{
				Log.e("test", "3", e);
				tmp.delete();
			} finally
			{
				// os may already be closed in the try; a second close of a FileOutputStream has no
				// effect, and close failures are ignored.
				try
				{
					if (os != null)
						os.close();
				} catch (final IOException e2)
				{
				}
				try
				{
					if (is != null)
						is.close();
				} catch (final IOException e2)
				{
				}
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, and closes neither stream.
	 */
	private static void copyStream(InputStream input, OutputStream output)
			throws IOException
	{
		int bytesRead;
		final byte[] buffer = new byte[1024];
		while ((bytesRead = input.read(buffer)) != -1)
		{
			output.write(buffer, 0, bytesRead);
		}
	}

	public void cancelDownload()
	{
		if (downloadTask != null)
			downloadTask.cancel(true);
	}

	/**
	 * Every file with this prefix and extension is removed, whatever its version.
	 */
	void deleteOldFiles()
	{
		final String internalDir = context.getApplicationInfo().dataDir;
		final File dir = new File(internalDir);
		for (final File file : dir.listFiles())
		{
			if (file.getName().endsWith(fileExtension) && file.getName().startsWith(fileprefix))
				file.delete();
		}
	}

	/**
	 * A name of the wrong length returns 0. Otherwise, with the dat layout, "07" at positions 15
	 * and 16 gives 7; non-digits there make parseInt throw NumberFormatException.
	 */
	int parseVersion(File file)
	{
		if (file.getName().length() != fileNameLength)
			return 0;

		final String name = file.getName();
		final String versionString = name.substring(versionOffset, versionOffset + versionLength);
		return Integer.parseInt(versionString);
	}

	/**
	 * -1 stands for no file or a malformed name, which is distinct from parseVersion's 0.
	 */
	public int getInstalledVersion()
	{
		final File file = findInstalledFile();
		if (file == null)
			return -1;

		// Check if file name is okay:
		if (file.getName().length() != fileNameLength)
			return -1;

		return parseVersion(file);
	}

	public File findInstalledFile()
	{
		final String internalDir = context.getApplicationInfo().dataDir;
		final File dir = new File(internalDir);
		final File[] dirFiles = dir.listFiles();
		if (firmwareUrl == "http://download.vendor.example/version/download_firmware_ios.php")
			Log.i("test", "File: " + Arrays.toString(dirFiles));

		final List<File> dirList = new ArrayList<File>();
		for (final File file : dirFiles)
		{
			if (file.getName().endsWith(fileExtension) && file.getName().startsWith(fileprefix))
				dirList.add(file);
		}

		// When several files match, the first in listFiles order wins.
		if (dirList.size() > 0)
			return dirList.get(0);
		else
			return null;
	}

	/**
	 * A missing or malformed installed file counts as older, so any candidate is newer. Otherwise
	 * the versions compare numerically, and an equal version is not newer.
	 */
	boolean isNewer(File newFile)
	{
		final File currentFile = findInstalledFile();

		if (currentFile == null)
			return true;

		// Check if file name is okay:
		if (currentFile.getName().length() != fileNameLength)
			return true;

		final int newVersion = parseVersion(newFile);
		final int currentVersion = parseVersion(currentFile);

		return newVersion > currentVersion;
	}

	/**
	 * Downloads into dataDir/temp/ in the background. onPostExecute runs on the main thread: it
	 * deletes the installed file, moves the new one into dataDir under its own name, then calls
	 * the listener, which must be non-null.
	 */
	public void startDownload(DownloadListener listener)
	{
		this.listener = listener;

		downloadTask = new AsyncTask<Void, Void, File>()
		{
			final String dataDir = context.getApplicationInfo().dataDir;

			@Override
			protected File doInBackground(Void... params)
			{
				final String destinatonDirectory = dataDir + File.separator + "temp" + File.separator;
				return HttpClient.downloadFile(firmwareUrl, null, destinatonDirectory);
			}

			@Override
			protected void onPostExecute(File downloadedFile)
			{
				if (downloadedFile != null)
				{
					final File currentFile = findInstalledFile();
					if (currentFile != null)
						currentFile.delete();
					downloadedFile.renameTo(new File(dataDir, downloadedFile.getName()));
				}
				// Success means only that the download returned a file.
				FirmwareUpdater.this.listener.onDownloadFinished(downloadedFile != null, FirmwareUpdater.this);
			}
		};
		downloadTask.execute();
	}
}
