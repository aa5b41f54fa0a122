/*
 * Keeps app data under one root, the external app files dir or else the internal one, split into
 * menu, service, image and record subfolders. Menu lists are written and read with Java
 * serialization, and the file name picks the folder. Image files are temporary, and the whole
 * image or service folder is deleted at once. Folders are created on each access, so a deleted
 * folder comes back on the next write.
 */
package com.pelverel.nvideo.kit;

import android.content.Context;

import com.pelverel.nvideo.NVideoApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 应用的文件目录：菜单数据、服务菜单数据、图片（头像临时文件）和录像。
 * 菜单文件（menu-*.data）保存服务器下发的菜单列表；服务菜单（名字含 "service"）放在服务目录。
 */
public class FileManager {
	private static final String TAG = "FileManager";
	private static final String FOLDER_MENU = "menu";
	private static final String FOLDER_SERVICE = "service";
	private static final String FOLDER_IMAGE = "image";
	private static final String FOLDER_RECORD = "record";

	/** 应用根目录：外部存储的应用目录，不可用时为内部目录 */
	private static File getRoot() {
		Context context = NVideoApp.getContext();
		File root = context.getExternalFilesDir(null);
		return root != null ? root : context.getFilesDir();
	}

	private static File getFolder(String name) {
		File folder = new File(getRoot(), name);
		// mkdirs runs on every call to recreate a folder removed by cleanGarbage or
		// cleanServicePath. Its result is ignored because the folder usually exists already.
		folder.mkdirs();
		return folder;
	}

	private static void delete(File file) {
		// Children are removed first because File.delete only removes empty directories. listFiles
		// returns null for a plain file, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	private static File getFileOfMenu(String fileName) {
		// Any name containing "service", e.g. menu-service.data, goes to the service folder and is
		// wiped by cleanServicePath.
		return new File(getFolder(fileName.contains(FOLDER_SERVICE) ? FOLDER_SERVICE : FOLDER_MENU), fileName);
	}

	/** 删除全部本地文件 */
	public static void cleanAll() {
		File[] children = getRoot().listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
	}

	/** 删除临时文件（拍照、裁剪、下载的头像图片） */
	public static void cleanGarbage() {
		delete(new File(getRoot(), FOLDER_IMAGE));
	}

	/** 删除服务菜单数据，等待重新获取 */
	public static void cleanServicePath() {
		delete(new File(getRoot(), FOLDER_SERVICE));
	}

	public static File createFileOfImage(String fileName) throws IOException {
		File file = new File(getFolder(FOLDER_IMAGE), fileName);
		// createNewFile returns false when the name already exists, for example two names made in
		// the same millisecond, and the existing file is returned.
		file.createNewFile();
		return file;
	}

	/** 每次生成新的图片文件名 */
	public static String getFileNameOfImage() {
		return System.currentTimeMillis() + ".jpg";
	}

	public static File getPathOfRecord() {
		return getFolder(FOLDER_RECORD);
	}

	/**
	 * 读取菜单文件；文件不存在或读不出时为空列表
	 */
	@SuppressWarnings("unchecked")
	public static List<HashMap<String, Object>> readMenu(String fileName) {
		File file = getFileOfMenu(fileName);
		if (file.exists()) {
			ObjectInputStream in = null;
			try {
				in = new ObjectInputStream(new FileInputStream(file));
				return (List<HashMap<String, Object>>) in.readObject();
			} catch (Exception e) {
				Log.e(TAG, "read " + fileName, e);
			} finally {
				close(in);
			}
		}
		// Reached both when the file is missing and after any read or cast failure, so callers
		// never get null.
		return new ArrayList<HashMap<String, Object>>();
	}

	public static void saveMenu(String fileName, List<HashMap<String, Object>> menu) {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(getFileOfMenu(fileName)));
			// The list is copied so the written object is always an ArrayList, whatever list the
			// caller passes in.
			out.writeObject(new ArrayList<HashMap<String, Object>>(menu));
		} catch (IOException e) {
			Log.e(TAG, "save " + fileName, e);
		} finally {
			close(out);
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
