package com.taltadex.videocollect;

import android.content.Context;

import java.io.File;

/**
 * a path in the app's own storage, that append() extends in place
 */
public class TaltadexFile {

	private File file;

	private TaltadexFile(File file) {
		this.file = file;
	}

	//the app's files folder
	public static TaltadexFile getHomeDir(Context context) {
		return new TaltadexFile(context.getFilesDir());
	}

	//the app's folder of images, made when missing
	public static TaltadexFile getImgDir(Context context) {
		TaltadexFile result = getHomeDir(context);
		result.append("img");
		result.createDirIfNeeded();
		return result;
	}

	public void append(String name) {
		file = new File(file, name);
	}

	public void createDirIfNeeded() {
		if (!file.isDirectory()) {
			file.mkdirs();
		}
	}

	public File getFile() {
		return file;
	}
}
