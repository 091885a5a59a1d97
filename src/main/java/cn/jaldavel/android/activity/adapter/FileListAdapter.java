/*
 * Binds XFFile items to file rows. Each row shows an icon chosen from the file's extension, the
 * file name, and either its size on disk or a download progress bar with a status note.
 * filelisttype picks the selection behaviour: 0 is multi-select, with checkboxes shown only after
 * setShowCTV(true), and 1 is single-select, where xfFile remembers the last item tapped. Checkbox
 * taps change the XFFile's checked flag and then call notifyDataSetChanged, so the checked
 * drawable is applied on the next bind rather than in the click itself.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.model.XFFile;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.GlobalUtil;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends XFBaseAdapter<XFFile> {
	Context context;
	/**
	 * Read only in getExView, so changing it through setShowCTV affects rows only as they are next
	 * bound.
	 */
	private boolean isShowCTV = false;
	private int filelisttype = 0;
	/**
	 * Last item tapped in single-select mode; its check is cleared when another tap arrives.
	 */
	private XFFile xfFile;

	public FileListAdapter(Context context, ArrayList<XFFile> list, int filelisttype) {
		this.context = context;
		this.filelisttype = filelisttype;
		appendToList(list);
	}

	public boolean isShowCTV() {
		return isShowCTV;
	}

	@Override
	protected View getExView(final int position, View convertView, ViewGroup parent) {
		View view;
		final ViewHolder holder;
		// A recycled row carries the ViewHolder set as its tag below, which avoids repeating the
		// findViewById lookups.
		if (convertView != null) {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		} else {
			view = View.inflate(context, R.layout.item_file_list, null);
			holder = new ViewHolder();
			holder.v_file_list_divider = view.findViewById(R.id.v_file_list_divider);
			holder.ctv_item_file_list = (CheckedTextView) view.findViewById(R.id.ctv_item_file_list);
			holder.iv_item_file_list_icon = (ImageView) view.findViewById(R.id.iv_item_file_list_icon);
			holder.tv_item_file_list_filename = (TextView) view.findViewById(R.id.tv_item_file_list_filename);
			holder.pb_item_file_list = (ProgressBar) view.findViewById(R.id.pb_item_file_list);
			holder.tv_item_file_list_filesize = (TextView) view.findViewById(R.id.tv_item_file_list_filesize);

			view.setTag(holder);
		}

		XFFile tempFile = getItem(position);
		File tfile = tempFile.getFile();
		// Only rows backed by an existing file are bound. Otherwise the row's text, progress and
		// checkbox listener are cleared.
		if (tfile != null && tfile.exists()) {
			// 第一项分组条设置为不可见
			if (position == 0) {
				holder.v_file_list_divider.setVisibility(View.GONE);
			} else {
				holder.v_file_list_divider.setVisibility(View.VISIBLE);
			}

			switch (filelisttype) {
			case 0:
				// 是否展示ctv
				if (isShowCTV) {
					holder.ctv_item_file_list.setVisibility(View.VISIBLE);
					if (tempFile.isChecked()) {
						holder.ctv_item_file_list.setBackgroundResource(R.drawable.new_checked);
					} else {
						holder.ctv_item_file_list.setBackgroundResource(R.drawable.new_unchecked);
					}
				} else {
					holder.ctv_item_file_list.setChecked(false);
					holder.ctv_item_file_list.setBackgroundResource(R.drawable.new_unchecked);
					holder.ctv_item_file_list.setVisibility(View.GONE);
				}
				break;
			case 1:
				holder.ctv_item_file_list.setVisibility(View.VISIBLE);
				if (tempFile.isChecked()) {
					holder.ctv_item_file_list.setBackgroundResource(R.drawable.new_single_checked);
				} else {
					holder.ctv_item_file_list.setBackgroundResource(R.drawable.new_single_unchecked);
				}

				break;
			default:
				break;
			}

			holder.ctv_item_file_list.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					XFFile tempFile = getList().get(position);
					switch (filelisttype) {
					case 0:
						tempFile.setChecked(tempFile.isChecked() ? false : true);
						break;
					case 1:
						// Single-select trace: tapping A with nothing remembered stores A and
						// toggles it on. Tapping B then clears A, toggles B on and remembers B.
						// Tapping B again clears B and toggles it back on, so the selected item
						// stays selected.
						if (xfFile == null) {
							xfFile = tempFile;
						} else {
							xfFile.setChecked(false);
						}
						tempFile.setChecked(tempFile.isChecked() ? false : true);
						xfFile = tempFile;
						break;
					default:
						break;
					}
					// 更新checked之后的列表
					notifyDataSetChanged();
				}
			});

			String fileName = tfile.getName();
			String fileEnd = "";
			// Takes the text after the last dot as the extension, so report.pdf gives pdf. A
			// leading dot, as in .profile, or a trailing dot, as in notes., leaves it empty.
			int endIdx = fileName.lastIndexOf(".");
			if (endIdx > 0 && endIdx != (fileName.length() - 1)) {
				fileEnd = fileName.substring(endIdx + 1);
			}

			holder.iv_item_file_list_icon.setImageResource(GlobalUtil.getFileIcon(fileEnd));
			holder.tv_item_file_list_filename.setText(fileName);
			if (tempFile.getDownloader() == null) {
				holder.pb_item_file_list.setVisibility(View.GONE);
				holder.tv_item_file_list_filesize.setText(FileUtil.getAutoFileOrFilesSize(tfile));// 获取文件大小
			} else {
				// 需要显示进度
				holder.pb_item_file_list.setVisibility(View.VISIBLE);

				holder.pb_item_file_list.setMax(100);
				// The bar's maximum is getEndPos() + 1 and its progress is the completed size. An
				// end position of 999 with 500 completed shows the bar half full, and the same two
				// values feed the completed/total text below.
				holder.pb_item_file_list.setMax(tempFile.getDownloader().getDownloadInfo().getEndPos() + 1);
				holder.pb_item_file_list.setProgress(tempFile.getDownloader().getDownloadInfo().getCompeleteSize());
				String statusString = "";
				// Statuses 1, 2 and 3 add an initializing, downloading or paused note to the size
				// text; any other status adds nothing.
				switch (tempFile.getDownloader().getStatus()) {
				case 1:
					statusString = "(正在初始化下载...)";
					break;
				case 2:
					statusString = "(正在下载，点击暂停下载)";
					break;
				case 3:
					statusString = "(已暂停，点击继续下载)";
					break;
				}

				holder.tv_item_file_list_filesize.setText(FileUtil.FormetFileSize(tempFile.getDownloader()
						.getDownloadInfo().getCompeleteSize())
						+ "/"
						+ FileUtil.FormetFileSize(tempFile.getDownloader().getDownloadInfo().getEndPos() + 1)
						+ statusString);
			}
		} else {
			holder.tv_item_file_list_filename.setText("");
			holder.tv_item_file_list_filesize.setText("");
			holder.pb_item_file_list.setVisibility(View.GONE);
			holder.ctv_item_file_list.setOnClickListener(null);
		}

		return view;
	}

	public void setShowCTV(boolean isShowCTV) {
		this.isShowCTV = isShowCTV;
	}

	class ViewHolder {
		View v_file_list_divider;
		CheckedTextView ctv_item_file_list;
		ImageView iv_item_file_list_icon;
		TextView tv_item_file_list_filename;
		ProgressBar pb_item_file_list;
		TextView tv_item_file_list_filesize;
	}
}
