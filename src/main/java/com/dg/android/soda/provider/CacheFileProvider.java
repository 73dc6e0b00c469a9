/*
 * Content provider that lets other apps read one file, RemoteLogger's log in the cache directory.
 * A single URI path is matched; getFile turns a matching URI into the cache file and throws
 * FileNotFoundException for anything else, which openFile passes on and query turns into null.
 * openFile opens read only whatever mode is asked, query answers with display name and size
 * columns, and insert, update and delete throw.
 */
package com.dg.android.soda.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.dg.android.soda.util.RemoteLogger;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the log file that RemoteLogger writes into the cache directory, read only, to the app
 * the log is sent with (content://com.dg.soda.cache/soda.log).
 */
public class CacheFileProvider extends ContentProvider
{
	private final static String AUTHORITY = "com.dg.soda.cache";

	private final static int LOG_FILE = 1;

	/**
	 * Static and built in onCreate; getFile, getType and query all rely on onCreate having run
	 * first.
	 */
	private static UriMatcher mUriMatcher;

	private UriMatcher buildUriMatcher()
	{
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, RemoteLogger.LOG_FILE_NAME, LOG_FILE);
		return matcher;
	}

	@Override
	public boolean onCreate()
	{
		// Only the first instance builds the matcher; later instances reuse it.
		if (mUriMatcher == null)
			mUriMatcher = buildUriMatcher();
		return true;
	}

	private File getFile(Uri uri) throws FileNotFoundException
	{
		if (mUriMatcher.match(uri) != LOG_FILE)
			throw new FileNotFoundException(uri.toString());
		// The file may not exist yet; query then reports a size of 0, and opening it throws
		// FileNotFoundException.
		return new File(getContext().getCacheDir(), RemoteLogger.LOG_FILE_NAME);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// The requested mode is ignored, so callers can only read.
		return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri)
	{
		return mUriMatcher.match(uri) == LOG_FILE ? "text/plain" : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		File file;
		try
		{
			file = getFile(uri);
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
		// Display name and size are the two columns clients read about a shared file; the
		// projection, selection and sort order are ignored.
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		cursor.addRow(new Object[] { file.getName(), file.length() });
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException(uri.toString());
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException(uri.toString());
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException(uri.toString());
	}
}
