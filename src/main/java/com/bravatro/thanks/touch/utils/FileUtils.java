package com.bravatro.thanks.touch.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.bravatro.thanks.touch.log.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileUtils {
	/**
	 * Read once at class load, so every method below resolves names against this path even if
	 * storage is remounted later.
	 */
	static String mExternalStorageDirectoryPath = Environment
			.getExternalStorageDirectory().toString();

	public static File getFileAtApplicationDir(Context context, String directory, String filename) {
		// Uses the application context so the returned path does not depend on the caller's
		// activity.
		File dir = getApplicationCacheDir(context.getApplicationContext(), directory);

		// mkdir creates only the last level, so the cache directory itself must already exist.
		if (!dir.exists())
			dir.mkdir();

		return new File(dir, filename);
	}

	/**
	 * @return 외부 저장소 경로
	 */
	public static String getExternalStorageDirectoryPath() {
		return mExternalStorageDirectoryPath;
	}

	public static File getApplicationCacheDir(Context context, String uniqueName) {
		String cachePath;
		// External cache is used when storage is mounted, or when it is built in and cannot be
		// removed, and its directory is available; otherwise the internal cache.
		if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !isExternalStorageRemovable()) && getExternalCacheDir(context) != null) {
			cachePath =  getExternalCacheDir(context).getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		
		return new File(cachePath + File.separator + uniqueName);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static boolean isExternalStorageRemovable() {
		// Before Gingerbread storage counts as removable, so only the mount state decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return Environment.isExternalStorageRemovable();
		}
		return true;
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public static File getExternalCacheDir(Context context) {
		// Before Froyo the path is built by hand under the external storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			return context.getExternalCacheDir();
		}

		// Before Froyo we need to construct the external cache dir ourselves
		final String cacheDir = "/Android/data/" + context.getPackageName()
				+ "/cache/";
		return new File(Environment.getExternalStorageDirectory().getPath()
				+ cacheDir);
	}

	/**
	 * @param path
	 *            저장할 파일 경로
	 * @param data
	 *            저장 할 Byte Data
	 * @param append
	 *            이어쓰기 여부
	 */
	public static void write(File path, byte[] data, boolean append) {
		// With append false the file is truncated first. Failures are only logged, so the caller
		// cannot tell whether the write happened.
		try (OutputStream outputStream = new FileOutputStream(path, append)) {
			outputStream.write(data);
			outputStream.flush();
		} catch (FileNotFoundException e) {
			Debug.exception("write:" + e.getMessage());
		} catch (IOException e) {
			Debug.exception("write:" + e.getMessage());
		}
	}

	/**
	 * @param parentPath
	 *            저장할 파일 경로
	 * @param filename
	 *            저장 할 파일 이름
	 * @param data
	 *            저장 할 Byte Data
	 * @param append
	 *            이어쓰기 여부
	 */
	public static void write(String parentPath, String filename, byte[] data,
			boolean append) {
		// Same as the File overload; parentPath is the directory and filename the name inside it.
		File path = new File(parentPath, filename);
		write(path, data, append);
	}

	/**
	 * 이어 쓰기 함수
	 * 
	 * @param _strFileName
	 *            저장 할 파일 이름
	 * @param _data
	 *            저장 할 Byte Data
	 */
	public static void appendFileInExternalStorage(String _strFileName,
			byte[] _data) {
		// Always appends, and creates the file if it is missing.
		File file = new File(mExternalStorageDirectoryPath, _strFileName);
		try (OutputStream outputStream = new FileOutputStream(file, true)) {
			outputStream.write(_data);
			outputStream.flush();
		} catch (FileNotFoundException e) {
			Debug.exception("appendFileInExternalStorage:" + e.getMessage());
		} catch (IOException e) {
			Debug.exception("appendFileInExternalStorage:" + e.getMessage());
		}
	}

	/**
	 * 파일 복사 함수
	 * 
	 * @param src
	 * @param dst
	 * @throws IOException
	 */
	public static void copy(File src, File dst) throws IOException {
		try (InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}
	
	public static void copy(InputStream inSrc, File dst) throws IOException {
		try (OutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = inSrc.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}

	/**
	 * offset부터 count만큼 fileoffset위치에 _data 쓰기
	 * 
	 * @param _strFileName
	 * @param _data
	 * @param offset
	 * @param count
	 * @param fileoffset
	 */
	public static void writeFileInExternalStorage(String _strFileName,
			byte[] _data, int offset, int count, int fileoffset) {
		File file = new File(mExternalStorageDirectoryPath, _strFileName);
		try {
			// Writes only when the file is longer than _data.length + offset; count and fileoffset
			// are not checked. A 100-byte file with 50 bytes of data at offset 10 passes (100 >
			// 60). Otherwise nothing is written and nothing is logged.
			if (file.length() > _data.length + offset) {
				try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
					raf.seek(fileoffset);
					raf.write(_data, offset, count);
				}
			}

		} catch (FileNotFoundException e) {
			Debug.exception("writeFileInExternalStorage:" + e.getMessage());
		} catch (IOException e) {
			Debug.exception("writeFileInExternalStorage:" + e.getMessage());
		}

	}

	public static boolean writeFileInExternalStorage(String _strFileName,
			byte[] _data) {
		File file = new File(mExternalStorageDirectoryPath, _strFileName);
		// Overwrites any existing content. Returns false on failure instead of throwing.
		try (OutputStream stream = new FileOutputStream(file, false)) {
			stream.write(_data);

			return true;
		} catch (FileNotFoundException e) {
			Debug.exception("writeFileInExternalStorage:" + e.getMessage());
			return false;
		} catch (IOException e) {
			Debug.exception("writeFileInExternalStorage:" + e.getMessage());
			return false;
		}

	}

	/**
	 * File Path를 넣으면 byte data를 return한다.
	 * 
	 * @param strFilePath
	 * @return
	 */
	public static byte[] readFileAtPath(String strFilePath) {
		byte[] bufRead = null;
		File file = new File(strFilePath);

		try {
			// A missing or empty file has length 0, so null is returned for both.
			if (file.length() > 0) {
				// The length is cast to int, so the whole file must fit in one array.
				bufRead = new byte[(int) file.length()];
				try (InputStream is = new FileInputStream(file)) {
					is.read(bufRead);
				}
			}

		} catch (FileNotFoundException e) {
			Debug.exception("readFileAtPath:" + e.getMessage());
		} catch (IOException e) {
			Debug.exception("readFileAtPath:" + e.getMessage());
		}
		return bufRead;
	}

	/**
	 * File이름을 넣으면 byte data를 _data에 넣는다.
	 * 
	 * @param _strFileName
	 *            읽을 파일 이름
	 * @param _data
	 *            데이터를 넣을 byte 배열
	 */
	public static void readFileInExternalSotrage(String _strFileName,
			byte[] _data) {
		File file = new File(mExternalStorageDirectoryPath, _strFileName);
		try (InputStream is = new FileInputStream(file)) {
			// Reads at most _data.length bytes from the start of the file.
			is.read(_data);
		} catch (FileNotFoundException e) {
			Debug.exception("readFileInExternalSotrage:" + e.getMessage());
		} catch (IOException e) {
			Debug.exception("readFileInExternalSotrage:" + e.getMessage());
		}
	}

	/**
	 * File이름을 넣으면 byte data를 _data에 넣는다.
	 * 
	 * @param _strFileName
	 * @param _data
	 * @param offset
	 * @param length
	 */
	public static void readFileInExternalSotrage(String _strFileName,
			byte[] _data, int offset, int length) {
		File file = new File(mExternalStorageDirectoryPath, _strFileName);
		try (InputStream is = new FileInputStream(file)) {
			// Bytes go into _data starting at offset; the file is still read from its beginning.
			is.read(_data, offset, length);
		} catch (FileNotFoundException e) {
			Debug.exception("readFileInExternalSotrage:" + e.getMessage());
		} catch (IOException e) {
			Debug.exception("readFileInExternalSotrage:" + e.getMessage());
		}
	}

	/**
	 * src 파일의 내용을 des 파일에 복사한다. (src 파일은 지우지 않는다.)
	 * 
	 * @param des
	 *            dest filepath
	 * @param src
	 *            copy할 파일
	 */
	public static boolean moveFile(File des, File src) {
		// The destination comes first and src is never deleted. Returns false when src does not
		// exist or on any I/O error.
		byte[] buffer = new byte[8192];

		int numChars;
		if (src.exists()) {
			try (BufferedInputStream fis = new BufferedInputStream(
						new FileInputStream(src));
					BufferedOutputStream fos = new BufferedOutputStream(
						new FileOutputStream(des, false))) {
				// Unlike copy, this stops only at -1, the end of the stream.
				while ((numChars = fis.read(buffer, 0, buffer.length)) != -1) {
					fos.write(buffer, 0, numChars);
				}

				return true;
			} catch (FileNotFoundException e) {
				Debug.exception("moveFile:" + e.getMessage());
			} catch (IOException e) {
				Debug.exception("moveFile:" + e.getMessage());
			}
		}

		return false;
	}
}
