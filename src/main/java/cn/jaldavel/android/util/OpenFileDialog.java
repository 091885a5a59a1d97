/*
 * Builds a file-picker dialog over external storage. createDialog wraps a FileSelectView in an
 * AlertDialog and then gives the view that dialog. The view lists the storage root first. Tapping
 * a folder calls open, which refills the shared entries list and hasParent flag that the adapter
 * renders. Tapping a file dismisses the dialog and passes its path and name to the callback in a
 * Bundle.
 */
package cn.jaldavel.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldavel.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * A file browser dialog over external storage, for Activity.onCreateDialog. Folders open in
 * place; picking a file closes the dialog and hands its path to the callback as "path".
 */
public class OpenFileDialog {

	/**
	 * Receives the picked file: "path" (absolute path) and "name" (file name).
	 */
	public interface CallbackBundle {
		void callback(Bundle bundle);
	}

	/**
	 * @param suffix ";"-separated extensions of the files to list, such as "doc;pdf"; null or
	 *        empty lists every file
	 */
	public static Dialog createDialog(int id, Context context, String title,
			CallbackBundle callback, String suffix) {
		FileSelectView fileSelectView = new FileSelectView(context, callback,
				suffix);
		Dialog dialog = new AlertDialog.Builder(context).setTitle(title)
				.setView(fileSelectView).create();
		// This is set after create because the view has to exist before the dialog does.
		// onItemClick skips the dismiss while this is null.
		fileSelectView.dialog = dialog;
		return dialog;
	}

	/**
	 * The list of one folder: its parent (except at the storage root), then folders, then files,
	 * each sorted by name.
	 */
	static class FileSelectView extends ListView implements
			AdapterView.OnItemClickListener {

		/**
		 * open shows no ".." row at this folder, so the user cannot browse above it.
		 */
		private final File root = Environment.getExternalStorageDirectory();
		private final CallbackBundle callback;
		/**
		 * Lower-cased extension list, or null to accept every file. For example, "doc;.PDF"
		 * becomes ["doc", ".pdf"], and accept trims and drops dots when comparing.
		 */
		private final String[] suffixes;
		private Dialog dialog;
		private final ArrayList<File> entries = new ArrayList<File>();
		/**
		 * True when entries[0] is the parent folder; the adapter then draws that row as "..".
		 */
		private boolean hasParent;
		private final FileAdapter adapter = new FileAdapter();

		FileSelectView(Context context, CallbackBundle callback, String suffix) {
			super(context);
			setBackgroundResource(R.color.white);
			this.callback = callback;
			this.suffixes = (suffix == null || suffix.trim().length() == 0) ? null
					: suffix.toLowerCase(Locale.getDefault()).split(";");
			setAdapter(adapter);
			setOnItemClickListener(this);
			open(root);
		}

		private void open(File folder) {
			entries.clear();
			hasParent = !folder.equals(root) && folder.getParentFile() != null;
			if (hasParent) {
				entries.add(folder.getParentFile());
			}
			File[] files = folder.listFiles();
			if (files != null) {
				// Sorted once, then split into two passes so folders come before files and each
				// group stays in name order. Hidden entries are skipped.
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File a, File b) {
						return a.getName().compareToIgnoreCase(b.getName());
					}
				});
				for (File f : files) {
					if (f.isDirectory() && !f.isHidden()) {
						entries.add(f);
					}
				}
				for (File f : files) {
					if (f.isFile() && !f.isHidden() && accept(f.getName())) {
						entries.add(f);
					}
				}
			}
			adapter.notifyDataSetChanged();
			// Scrolls back to the top of the newly opened folder.
			setSelection(0);
		}

		private boolean accept(String name) {
			if (suffixes == null) {
				return true;
			}
			// The comparison ignores case, so a suffix of "pdf" also accepts files whose extension
			// is "PDF".
			String ext = FileUtil.getFileExtention(name).toLowerCase(
					Locale.getDefault());
			for (String s : suffixes) {
				if (s.trim().replace(".", "").equals(ext)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			File file = entries.get(position);
			if (file.isDirectory()) {
				open(file);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("path", file.getAbsolutePath());
				bundle.putString("name", file.getName());
				if (dialog != null) {
					dialog.dismiss();
				}
				callback.callback(bundle);
			}
		}

		class FileAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				return entries.size();
			}

			@Override
			public Object getItem(int position) {
				return entries.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Context context = parent.getContext();
				LinearLayout row = (LinearLayout) convertView;
				// A row is built only when there is no recycled view. The icon is always child 0
				// and the name child 1, which the lookups below rely on.
				if (row == null) {
					int padding = GlobalUtil.dip2px(context, 8);
					int iconSize = GlobalUtil.dip2px(context, 32);
					row = new LinearLayout(context);
					row.setOrientation(LinearLayout.HORIZONTAL);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setPadding(padding, padding, padding, padding);
					ImageView icon = new ImageView(context);
					row.addView(icon, new LinearLayout.LayoutParams(iconSize,
							iconSize));
					TextView name = new TextView(context);
					name.setPadding(padding, 0, 0, 0);
					name.setSingleLine(true);
					row.addView(name, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				ImageView icon = (ImageView) row.getChildAt(0);
				TextView name = (TextView) row.getChildAt(1);
				File file = entries.get(position);
				// This is checked before isDirectory because the parent is itself a folder and
				// would otherwise show its own name instead of "..".
				if (hasParent && position == 0) {
					icon.setImageResource(R.drawable.filedialog_folder_up);
					name.setText("..");
				} else if (file.isDirectory()) {
					icon.setImageResource(R.drawable.filedialog_folder);
					name.setText(file.getName());
				} else {
					icon.setImageResource(GlobalUtil.getFileIcon(FileUtil
							.getFileExtention(file.getName())));
					name.setText(file.getName());
				}
				return row;
			}
		}
	}
}
