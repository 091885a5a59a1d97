/*
 * Binds each Document in the adapter's list to a reused row view. Each row shows the file's icon,
 * name, uploader and time, plus one of two action areas. Picture types get an inline thumbnail
 * that starts the download service when tapped. Other types get a download button whose label and
 * click action depend on whether the file is downloaded, partly downloaded with a stored record,
 * or absent. Rows are inflated once and their child views cached in a ViewHolder through the view
 * tag, so every visible field is reset on each bind. Click handlers look the document up again by
 * position when tapped, and renaming is passed to the IRenameFileListener given at construction.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.me.FileListActivity;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.Dao;
import cn.jaldavel.android.model.Document;
import cn.jaldavel.android.model.DownloadInfo;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class SamenameFileAdapter extends XFBaseAdapter<Document> {

	private Context context;
	/**
	 * Holds the document of the row bound last; it is overwritten on every getExView call, so the
	 * click listeners below fetch their document by position instead of reading this field.
	 */
	private Document document;
	/**
	 * Receives rename requests from the rename button; if it is null, the button does nothing when
	 * tapped.
	 */
	IRenameFileListener listener;

	public SamenameFileAdapter(Context context, ArrayList<Document> list,
			IRenameFileListener listener) {
		this.context = context;
		this.listener = listener;
		// Stores the initial documents in the base adapter's list, which getList reads back for
		// every row.
		appendToList(list);
	}

	@Override
	protected View getExView(final int position, View mView, ViewGroup arg2) {

		ViewHolder holder;
		document = getList().get(position);
		// Only a new view is inflated and searched with findViewById; a reused view brings back
		// the holder stored in its tag.
		if (mView == null) {
			mView = View.inflate(context, R.layout.item_samename_file, null);
			holder = new ViewHolder();
			holder.v_item_samename_file_list_divider = mView
					.findViewById(R.id.v_item_samename_file_list_divider);
			holder.iv_item_samename_file_list_icon = (ImageView) mView
					.findViewById(R.id.iv_item_samename_file_list_icon);
			holder.iv_item_samename_file_list_icon_lock = (ImageView) mView
					.findViewById(R.id.iv_item_samename_file_list_icon_lock);
			holder.tv_item_samename_file_list_name = (TextView) mView
					.findViewById(R.id.tv_item_samename_file_list_name);
			holder.iv_item_samename_file_list_star = (ImageView) mView
					.findViewById(R.id.iv_item_samename_file_list_star);
			holder.tv_item_samename_file_list_download = (TextView) mView
					.findViewById(R.id.tv_item_samename_file_list_download);
			holder.aiv_item_samename_file_list_image = (AsyncImageView) mView
					.findViewById(R.id.aiv_item_samename_file_list_image);
			holder.tv_item_samename_file_list_upload_date = (TextView) mView
					.findViewById(R.id.tv_item_samename_file_list_upload_date);
			holder.tv_item_samename_file_list_rename = (TextView) mView
					.findViewById(R.id.tv_item_samename_file_list_rename);
			holder.tv_item_samename_file_list_original = (TextView) mView
					.findViewById(R.id.tv_item_samename_file_list_original);
			mView.setTag(holder);
		} else
			holder = (ViewHolder) mView.getTag();
		// The divider is hidden on the first row only, so no line appears above the top item.
		if (position == 0)
			holder.v_item_samename_file_list_divider.setVisibility(View.GONE);
		else
			holder.v_item_samename_file_list_divider.setVisibility(View.VISIBLE);
		holder.iv_item_samename_file_list_icon.setBackgroundResource(GlobalUtil
				.getFileIcon(document.getType()));
		// The extension is added only when a type exists: a document named "report" with type
		// "pdf" shows "report.pdf", and one with no type shows just "report".
		String ft = "";
		if (document.getType() != null && document.getType().length() > 0) {
			ft = "." + document.getType();
		}
		holder.tv_item_samename_file_list_name.setText(document.getName() + ft);
		if (document.getIsIspublic())
			holder.iv_item_samename_file_list_icon_lock
					.setVisibility(View.VISIBLE);
		else
			holder.iv_item_samename_file_list_icon_lock.setVisibility(View.GONE);
		// Important documents show the star and widen the name's right margin to 28dp so the text
		// clears it. Otherwise the margin goes back to 5dp, which must be set because a reused
		// view may come from a starred row.
		if (document.getIsimportant()) {
			holder.iv_item_samename_file_list_star.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) holder.tv_item_samename_file_list_name
					.getLayoutParams();
			l.setMargins(l.leftMargin, l.topMargin,
					GlobalUtil.dip2px(context, 28), l.bottomMargin);
			holder.tv_item_samename_file_list_name.setLayoutParams(l);
		} else {
			holder.iv_item_samename_file_list_star.setVisibility(View.GONE);
			RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) holder.tv_item_samename_file_list_name
					.getLayoutParams();
			l.setMargins(l.leftMargin, l.topMargin,
					GlobalUtil.dip2px(context, 5), l.bottomMargin);
			holder.tv_item_samename_file_list_name.setLayoutParams(l);
		}
		// Lower-casing with the root locale makes "JPG" and "jpg" match alike, and a null type
		// becomes an empty string that matches no picture type.
		String fType = "";
		if (document.getType() != null) {
			fType = document.getType().toLowerCase(Locale.ROOT);
		}
		if (fType.equals("jpg") || fType.equals("jpeg") || fType.equals("bmp")
				|| fType.equals("png") || fType.equals("gif")) {
			if (fType.equals("jpg") || fType.equals("jpeg")
					|| fType.equals("bmp") || fType.equals("png")
					|| fType.equals("gif")) {
				holder.tv_item_samename_file_list_download
						.setVisibility(View.GONE);
				holder.aiv_item_samename_file_list_image
						.setVisibility(View.VISIBLE);
				// Picture rows show a thumbnail loaded by document id instead of the download
				// button, and the name also shows the size in parentheses.
				holder.aiv_item_samename_file_list_image
						.asyncLoadBitmapFromUrl(document.getId(), false);
				holder.tv_item_samename_file_list_name.setText(document
						.getName()
						+ ft
						+ "("
						+ document.getSize()
						+ ")");
				holder.aiv_item_samename_file_list_image
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Tapping the thumbnail starts the download file service for the
								// document at this row's position, passing true as the last
								// argument.
								Document tempDocument = getList().get(position);
								GlobalUtil.startDownloadFileService(
										context,
										tempDocument.getId(),
										tempDocument.getName(),
										tempDocument.getType(),
										tempDocument.getFiletype(), true);

							}
						});
			}
		} else {
			holder.tv_item_samename_file_list_download
					.setVisibility(View.VISIBLE);

			holder.aiv_item_samename_file_list_image.setVisibility(View.GONE);
			// The button label comes from the file's state: a downloaded path gives the open
			// label, and a partial file with a DownloadInfo record for the current user gives the
			// view-downloads label. Otherwise the label is download with the size.
			final String filePath = FileUtil.getDownloadedFilePath(document
					.getId());
			if (TextUtils.isEmpty(filePath)) {
				String downFile = FileUtil.getDownloadingFilePath(document
						.getId());
				if (TextUtils.isEmpty(downFile)) {
					holder.tv_item_samename_file_list_download.setText("下载("
							+ document.getSize() + ")");
				} else {
					Dao addaoDao = new Dao(context);
					DownloadInfo downloadInfo = addaoDao.getInfo(User
							.getInstance().getId(), document.getId());
					if (downloadInfo == null) {
						// A partial file with no download record is stale
						File file = new File(downFile);
						file.delete();
						holder.tv_item_samename_file_list_download
								.setText("下载(" + document.getSize() + ")");
					} else {
						holder.tv_item_samename_file_list_download
								.setText("查看下载");
					}
				}
			} else {
				holder.tv_item_samename_file_list_download.setText("打开");
			}
			holder.tv_item_samename_file_list_download
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The same state checks run again at tap time, because the file may
							// have finished or been removed since the row was bound.
							Document tempDocument = getList().get(position);
							final String filePath = FileUtil
									.getDownloadedFilePath(tempDocument.getId());
							if (TextUtils.isEmpty(filePath)) {
								String downFile = FileUtil
										.getDownloadingFilePath(tempDocument
												.getId());
								if (TextUtils.isEmpty(downFile)) {
									// With nothing on disk, GlobalUtil.checkDownload is left to
									// decide how the download starts.
									GlobalUtil.checkDownload(context,
											tempDocument);
								} else {
									Dao addaoDao = new Dao(context);
									DownloadInfo downloadInfo = addaoDao
											.getInfo(User.getInstance().getId(),
													tempDocument.getId());
									if (downloadInfo == null) {
										// The stale partial file is cleaned up the same way as
										// during binding, and then the download is started again.
										File file = new File(downFile);
										file.delete();
										GlobalUtil.checkDownload(context,
												tempDocument);
									} else {
										// A tracked download in progress opens FileListActivity
										// with isdownloaded set to false.
										Intent browserIntent = new Intent(
												context, FileListActivity.class);
										browserIntent.putExtra("isdownloaded",
												false);
										context.startActivity(browserIntent);
									}
								}
							} else {
								LogUtil.i("打开文件");
								context.startActivity(GlobalUtil.openFile(
										filePath, context));
							}
						}
					});
		}
		// Shows the uploader name, the uploaded-at label, and the time formatted by getTimeShow.
		holder.tv_item_samename_file_list_upload_date.setText(document.getUn()
				+ " 上传于 " + GlobalUtil.getTimeShow(document.getTime(), true));
		holder.tv_item_samename_file_list_original
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Document tempDocument = getList().get(position);
						// Opens the team discussion chat for the document's theme id and data
						// type, passing false as the last argument.
						GlobalUtil.startTeamDiscussChatActivity(
								context,
								tempDocument.getThemeid(),
								tempDocument.getDatatype(),
								false);
					}
				});
		// The rename button appears only for documents with file type 0 that the current user
		// uploaded.
		if (document.getFiletype() == 0
				&& document.getUid().equals(User.getInstance().getId())) {
			holder.tv_item_samename_file_list_rename.setVisibility(View.VISIBLE);
			holder.tv_item_samename_file_list_rename
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(final View v) {
							final Document tempDocument = getList().get(
									position);
							if (listener != null) {
								listener.renameFile(tempDocument);
							}
						}

					});
		} else {
			holder.tv_item_samename_file_list_rename.setVisibility(View.GONE);
		}
		// Documents with file type 3 hide the original button, even though its click listener was
		// set above.
		if (document.getFiletype() == 3)
			holder.tv_item_samename_file_list_original.setVisibility(View.GONE);
		else
			holder.tv_item_samename_file_list_original.setVisibility(View.VISIBLE);

		return mView;
	}

	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated.
	 */
	class ViewHolder {
		private View v_item_samename_file_list_divider;
		private ImageView iv_item_samename_file_list_icon;
		private ImageView iv_item_samename_file_list_star;
		private ImageView iv_item_samename_file_list_icon_lock;
		private TextView tv_item_samename_file_list_name;
		private TextView tv_item_samename_file_list_upload_date;
		private AsyncImageView aiv_item_samename_file_list_image;
		private TextView tv_item_samename_file_list_download;
		private TextView tv_item_samename_file_list_rename, tv_item_samename_file_list_original;

	}

}
