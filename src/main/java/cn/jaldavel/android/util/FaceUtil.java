/*
 * Maps face names to emoji asset images and back, using three static tables that load builds once
 * from R.raw.face and the emoji asset folders. The public methods other than getEmoji call load
 * first, directly or through getFacePathByName, so no separate setup call is needed. load fills
 * local maps and assigns the static fields only at the end, with pathNames last. Decoded bitmaps
 * sit in a shared map under its own lock, so an image that decodes is decoded once per process.
 */
package cn.jaldavel.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.jaldavel.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 表情：图片在 assets 的 "emoji/&lt;类型&gt;/&lt;文件&gt;" 下，文字中写作 "[名称]"（CommonSource.FaceRegString）。
 * <p>
 * 名称表 R.raw.face（UTF-8 文本，一行一个表情，空行和 # 开头的行忽略）：
 * <pre>
 * &lt;类型&gt;/&lt;文件&gt;,&lt;名称&gt;[,&lt;Unicode 码点，十六进制，多个用 - 连接&gt;]
 * face/smile.png,微笑,1F604
 * </pre>
 * 行的顺序就是表情面板里的顺序。表中没有的 assets 图片也会显示，名称取文件名（去掉扩展名），排在后面。
 * 第三列可选：parseFaceImage 把输入法打出的这个 Unicode 表情换成 "[名称]"。
 */
public class FaceUtil {
	/**
	 * Tables hold paths relative to this folder ("type/file"); the public methods add or strip it.
	 */
	private static final String EMOJI_DIR = "emoji";

	/** "type/file" → name, in panel order */
	private static LinkedHashMap<String, String> pathNames;
	/** name → "type/file" */
	private static HashMap<String, String> namePaths;
	/** Unicode sequence → name */
	private static LinkedHashMap<String, String> codeNames;
	/**
	 * Keyed by full asset path. Only successful decodes are stored, so a missing image is tried
	 * again on every call.
	 */
	private static HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	/**
	 * 读取 assets 中的表情图片，assetPath 如 "emoji/face/smile.png"；读不到时为 null
	 */
	public static Bitmap getEmoji(String assetPath, Context context) {
		InputStream is = null;
		try {
			is = context.getAssets().open(assetPath);
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			LogUtil.i("FaceUtil_getEmoji：" + e.toString());
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 表情面板中 type 类表情的文件名列表：先按 R.raw.face 的顺序，再是表中没有的其他文件
	 */
	public static ArrayList<String> getFaceFiles(String[] files, Context context, String type) {
		ArrayList<String> result = new ArrayList<String>();
		if (files == null) {
			return result;
		}
		load(context);
		List<String> all = new ArrayList<String>();
		for (String file : files) {
			all.add(file);
		}
		String prefix = type + "/";
		// Table entries of this type come first, and only if the file is really present. For
		// example, table order b.png, a.png with files [a.png, c.png, b.png] gives b.png, a.png,
		// then c.png from the second loop.
		for (String path : pathNames.keySet()) {
			if (path.startsWith(prefix)) {
				String file = path.substring(prefix.length());
				if (all.contains(file) && !result.contains(file)) {
					result.add(file);
				}
			}
		}
		for (String file : all) {
			if (!result.contains(file)) {
				result.add(file);
			}
		}
		return result;
	}

	/**
	 * 点选表情后插入输入框的文字 "[名称]"，assetPath 如 "emoji/face/smile.png"
	 */
	public static String getFaceNameByPath(String assetPath, Context context) {
		load(context);
		// Strips the "emoji/" prefix so the key matches the table's "type/file" form; a path
		// without it is looked up as given.
		String path = assetPath.startsWith(EMOJI_DIR + "/") ? assetPath.substring(EMOJI_DIR.length() + 1) : assetPath;
		String name = pathNames.get(path);
		// A path in neither table falls back to its file name without extension, e.g.
		// emoji/face/wave.png gives "[wave]".
		if (name == null) {
			name = baseName(path);
		}
		return "[" + name + "]";
	}

	/**
	 * 发送前处理输入的文字：输入法打出的 Unicode 表情（R.raw.face 第三列）换成 "[名称]"，
	 * 其余文字不变
	 */
	public static String parseFaceImage(String text, Context context) {
		if (text == null || text.length() == 0) {
			return text;
		}
		load(context);
		// Each entry rewrites the whole text before the next is tried. Where keys overlap, the
		// longest-first order set in load decides which one wins.
		for (Map.Entry<String, String> entry : codeNames.entrySet()) {
			String token = "[" + entry.getValue() + "]";
			// U+FE0F (emoji presentation selector) after the character is dropped with it.
			text = text.replace(entry.getKey() + "\uFE0F", token).replace(entry.getKey(), token);
		}
		return text;
	}

	/**
	 * 表情名称对应的 assets 路径（"emoji/类型/文件"），不是表情时为 null
	 */
	public static String getFacePathByName(String name, Context context) {
		load(context);
		String path = namePaths.get(name);
		return path == null ? null : EMOJI_DIR + "/" + path;
	}

	/**
	 * 表情名称对应的图片（缓存），不是表情时为 null
	 */
	public static Bitmap getFaceBitmapByName(String name, Context context) {
		String path = getFacePathByName(name, context);
		if (path == null) {
			return null;
		}
		// Locking the map keeps two threads from decoding the same image at once and from changing
		// the HashMap together.
		synchronized (bitmaps) {
			Bitmap bitmap = bitmaps.get(path);
			if (bitmap == null) {
				bitmap = getEmoji(path, context);
				if (bitmap != null) {
					bitmaps.put(path, bitmap);
				}
			}
			return bitmap;
		}
	}

	/**
	 * Builds the tables once: first the lines of R.raw.face, then every image under
	 * assets/emoji/&lt;type&gt;/ that the file does not name.
	 */
	private static synchronized void load(Context context) {
		// Because pathNames is assigned last, a non-null value means every table is complete. The
		// method is synchronized, so concurrent first calls build the tables only once.
		if (pathNames != null) {
			return;
		}
		LinkedHashMap<String, String> paths = new LinkedHashMap<String, String>();
		HashMap<String, String> names = new HashMap<String, String>();
		LinkedHashMap<String, String> codes = new LinkedHashMap<String, String>();

		BufferedReader reader = null;
		try {
			// If the resource is missing or a read fails, the rows read so far are kept and
			// loading goes on to the asset scan.
			reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.face), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// Columns after the third are ignored, and a name that contains a comma is cut at
				// that comma.
				String[] parts = line.split(",");
				if (parts.length < 2 || parts[0].trim().length() == 0 || parts[1].trim().length() == 0) {
					continue;
				}
				String path = parts[0].trim();
				String name = parts[1].trim();
				// A repeated path keeps its first position but takes the later name, because
				// LinkedHashMap keeps the original insertion order on re-put.
				paths.put(path, name);
				// When two rows share a name, name lookups use the first row's path.
				if (!names.containsKey(name)) {
					names.put(name, path);
				}
				if (parts.length > 2 && parts[2].trim().length() > 0) {
					String sequence = toUnicode(parts[2].trim());
					if (sequence != null) {
						codes.put(sequence, name);
					}
				}
			}
		} catch (Resources.NotFoundException e) {
			LogUtil.i("FaceUtil_load：" + e.toString());
		} catch (IOException e) {
			LogUtil.i("FaceUtil_load：" + e.toString());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		try {
			String[] types = context.getAssets().list(EMOJI_DIR);
			if (types != null) {
				for (String type : types) {
					String[] files = context.getAssets().list(EMOJI_DIR + "/" + type);
					if (files == null) {
						continue;
					}
					for (String file : files) {
						String path = type + "/" + file;
						// Files the table already names keep their table name and position. The
						// rest are appended in listing order, named by the file name without its
						// extension.
						if (!paths.containsKey(path)) {
							String name = baseName(file);
							paths.put(path, name);
							if (!names.containsKey(name)) {
								names.put(name, path);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			LogUtil.i("FaceUtil_load：" + e.toString());
		}

		// Longer sequences are replaced first, so a flag pair is not split by a single code.
		List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(codes.entrySet());
		java.util.Collections.sort(entries, new java.util.Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
				// Sorts by descending UTF-16 length. Equal lengths keep table order because
				// Collections.sort is stable. The subtraction cannot overflow, since lengths are
				// never negative.
				return rhs.getKey().length() - lhs.getKey().length();
			}
		});
		codeNames = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> entry : entries) {
			codeNames.put(entry.getKey(), entry.getValue());
		}
		namePaths = names;
		pathNames = paths;
	}

	/**
	 * "1F1E8-1F1F3" → the characters of those code points; null when not valid hex
	 */
	private static String toUnicode(String codes) {
		StringBuilder sb = new StringBuilder();
		for (String code : codes.split("-")) {
			try {
				// Each hyphen-separated part is one hex code point: "1F604" parses to 128516 and
				// is appended as two UTF-16 chars. One bad part rejects the whole sequence.
				int cp = Integer.parseInt(code.trim(), 16);
				if (!Character.isValidCodePoint(cp)) {
					return null;
				}
				sb.appendCodePoint(cp);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	private static String baseName(String path) {
		String file = path.substring(path.lastIndexOf('/') + 1);
		int dot = file.lastIndexOf('.');
		// dot > 0 keeps a leading-dot name such as ".hidden" whole; "a.b.png" gives "a.b".
		return dot > 0 ? file.substring(0, dot) : file;
	}
}
