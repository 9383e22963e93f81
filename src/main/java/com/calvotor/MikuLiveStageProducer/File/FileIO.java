package com.calvotor.MikuLiveStageProducer.File;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Small text files in the app's private storage, one name at a time: set the name, then write or
 * read that file whole.
 */
public class FileIO
{
	private static final String TAG = "FileIO";
	private Context context;
	private String fileName;

	public FileIO(Context ctx)
	{
		context = ctx;
	}

	public void FileIoSetName(String name)
	{
		fileName = name;
	}

	/** Replaces the whole content of the file; "" leaves it empty. */
	public void FileWrite(String text)
	{
		try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.e(TAG, "write " + fileName, e);
		}
	}

	/** The whole content of the file, or null when it does not exist. */
	public String FileRead()
	{
		try (FileInputStream in = context.openFileInput(fileName)) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n; (n = in.read(chunk)) > 0; ) {
				buf.write(chunk, 0, n);
			}
			return new String(buf.toByteArray(), StandardCharsets.UTF_8);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			Log.e(TAG, "read " + fileName, e);
			return null;
		}
	}
}
