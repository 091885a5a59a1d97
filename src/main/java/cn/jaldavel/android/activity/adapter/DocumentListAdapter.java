/*
 * Binds each Document in the adapter's list to one row of a document list, showing its icon, name,
 * owner and upload time, download state, source group and a link to earlier same-name documents.
 * getExView is the only binding method: it reuses a recycled row through the ViewHolder stored in
 * the view's tag, then sets every widget from the document at that position. Row taps start
 * downloads, open files or launch other screens. The constructor flags and ids are kept in fields
 * and read during binding and inside the click handlers.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.application.SamenameFileActivity;
import cn.jaldavel.android.activity.me.FileListActivity;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.Dao;
import cn.jaldavel.android.model.Document;
import cn.jaldavel.android.model.DownloadInfo;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.ClickableUtil;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.oauth.OAuthCommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * 文档适配器
 */
public class DocumentListAdapter extends XFBaseAdapter<Document> {
	/**
	 * Both visibility flags start as true, but each constructor overwrites them with its
	 * arguments.
	 */
	private boolean isShowSource = true;
	private boolean isShowStar = true;

	/**
	 * When true, rows whose document belongs to the current user get a rename button that reports
	 * to listener.
	 */
	boolean isShowRename = false;

	private Context context;
	/**
	 * filelisttype, datatype, isimportant and teamgroupid are only forwarded as extras to
	 * SamenameFileActivity. The shorter constructor leaves them at 0 and null.
	 */
	int filelisttype;
	int datatype;
	int isimportant;
	UUID teamgroupid;
	/**
	 * Receives renameFile calls from the rename button and may be null; the click handler checks
	 * before calling it.
	 */
	IRenameFileListener listener;

	/**
	 * Full form, for lists that can open the same-name document screen with the list's type,
	 * importance and team group.
	 */
	public DocumentListAdapter(Context context,
							   ArrayList<Document> documents, boolean isShowSource,
							   boolean isShowStar,int filelisttype,int datatype,int isimportant,UUID teamgroupid,
							   IRenameFileListener listener,boolean isShowRename) {
		this.context = context;
		this.isShowSource = isShowSource;
		this.isShowStar = isShowStar;
		this.filelisttype=filelisttype;
		this.datatype=datatype;
		this.isimportant=isimportant;
		this.teamgroupid=teamgroupid;
		this.listener=listener;
		this.isShowRename=isShowRename;
		appendToList(documents);
		
	}

	/**
	 * Short form: the same-name screen then receives the Java defaults for the extra fields.
	 */
	public DocumentListAdapter(Context context,
			ArrayList<Document> documents, boolean isShowSource,
			boolean isShowStar,IRenameFileListener listener,boolean isShowRename) {
		this.context = context;
		this.isShowSource = isShowSource;
		this.isShowStar = isShowStar;
		this.listener=listener;
		this.isShowRename=isShowRename;
		appendToList(documents);

	}

	@Override
	protected View getExView(int position, View convertView, ViewGroup parent) {
		Document document = getList().get(position);
		ViewHolder holder;
		if (null == convertView) {
			// Inflated with a null parent; the holder caches each findViewById result so that
			// reused rows skip the lookups.
			convertView = View.inflate(context, R.layout.item_document_list,
					null);
			holder = new ViewHolder();
			holder.v_document_list_divider = convertView
					.findViewById(R.id.v_document_list_divider);
			holder.iv_item_document_list_icon = (ImageView) convertView
					.findViewById(R.id.iv_item_document_list_icon);
			holder.iv_item_document_list_icon_lock = (ImageView) convertView
					.findViewById(R.id.iv_item_document_list_icon_lock);
			holder.tv_item_document_list_name = (TextView) convertView
					.findViewById(R.id.tv_item_document_list_name);
			holder.iv_item_document_list_star = (ImageView) convertView
					.findViewById(R.id.iv_item_document_list_star);
			holder.tv_item_document_list_download = (TextView) convertView
					.findViewById(R.id.tv_item_document_list_download);
			holder.aiv_item_document_list_image=(AsyncImageView) convertView
					.findViewById(R.id.aiv_item_document_list_image);
			holder.tv_item_document_list_upload_date = (TextView) convertView
					.findViewById(R.id.tv_item_document_list_upload_date);
            holder.tv_item_document_list_rename=(TextView) convertView
                    .findViewById(R.id.tv_item_document_list_rename);
			holder.tv_item_document_list_original = (TextView) convertView
					.findViewById(R.id.tv_item_document_list_original);
			holder.tv_item_document_list_fromgroup = (TextView) convertView
					.findViewById(R.id.tv_item_document_list_fromgroup);
			holder.tv_item_document_list_more = (TextView) convertView
					.findViewById(R.id.tv_item_document_list_more);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The first row has no divider above it.
		if (position == 0) {
			holder.v_document_list_divider.setVisibility(View.GONE);
		} else {
			holder.v_document_list_divider.setVisibility(View.VISIBLE);
		}

		holder.iv_item_document_list_icon.setBackgroundResource(GlobalUtil
				.getFileIcon(document.getType()));
		String ft="";
		// An extension is added only for a non-empty type, so name "report" with type "pdf" shows
		// "report.pdf", and a null type shows "report".
		if (document.getType()!=null&&document.getType().length()>0) {
			ft="."+document.getType();
		}
		holder.tv_item_document_list_name.setText(document.getName()+ft);
		// The lock icon is shown when getIsIspublic is true and hidden otherwise, so a recycled
		// row never keeps it.
		if (document.getIsIspublic()) {
			holder.iv_item_document_list_icon_lock.setVisibility(View.VISIBLE);
		}else {
			holder.iv_item_document_list_icon_lock.setVisibility(View.GONE);
		}

		if (isShowStar) {
			holder.iv_item_document_list_star.setVisibility(View.VISIBLE);
			// A starred name keeps a 28dp right margin to leave room for the star icon; every
			// other case resets the margin to 5dp.
			if (document.getIsimportant()) {
				holder.iv_item_document_list_star.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.tv_item_document_list_name.getLayoutParams();
				params.setMargins(params.leftMargin, params.topMargin, GlobalUtil.dip2px(context, 28), params.bottomMargin);
				holder.tv_item_document_list_name.setLayoutParams(params);
			} else {
				
				holder.iv_item_document_list_star.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.tv_item_document_list_name.getLayoutParams();
				params.setMargins(params.leftMargin, params.topMargin, GlobalUtil.dip2px(context, 5), params.bottomMargin);
				holder.tv_item_document_list_name.setLayoutParams(params);
			}
		} else {
			holder.iv_item_document_list_star.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.tv_item_document_list_name.getLayoutParams();
			params.setMargins(params.leftMargin, params.topMargin, GlobalUtil.dip2px(context, 5), params.bottomMargin);
			holder.tv_item_document_list_name.setLayoutParams(params);
		}

        String fType="";
		if (document.getType()!=null) {
			// Lower-casing with Locale.ROOT makes the image check ignore case and locale, so a
			// type of "PNG" is treated as "png".
			fType=document.getType().toLowerCase(Locale.ROOT);
		}
        // Image files show a thumbnail in place of the download button, and their size is appended
        // to the name. Tapping the thumbnail starts the download service for that document.
        if (fType.equals("jpg")||fType.equals("jpeg")||fType.equals("bmp")||fType.equals("png")||fType.equals("gif")) {
            holder.tv_item_document_list_download.setVisibility(View.GONE);
            holder.aiv_item_document_list_image.setVisibility(View.VISIBLE);
            String url="https://res.example/AjaxDo.aspx?act=ShowTeamFile&t=TeamDiscussFile&i="
                    +document.getId()+"&fn="
                    + OAuthCommonUtil.encoded(document.getName())
                    + "&f=SThumbnail";
			// The document id string is passed along with the thumbnail URL, whose file name is
			// encoded through OAuthCommonUtil.
			holder.aiv_item_document_list_image.asyncLoadBitmapFromUrl(url,document.getId().toString(),false);
			holder.tv_item_document_list_name.setText(document.getName()+ft+"("+document.getSize()+")");
			holder.aiv_item_document_list_image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Click handlers read the document at the captured position when tapped, not
					// the one bound here.
					Document tempDocument=getList().get(position);
					GlobalUtil.startDownloadFileService(context, tempDocument.getId(), tempDocument.getName(), tempDocument.getType(), tempDocument.getFiletype(), true);
				}
			});
        }else {
            holder.tv_item_document_list_download.setVisibility(View.VISIBLE);
            holder.aiv_item_document_list_image.setVisibility(View.GONE);
            // The label follows the file's local state: a finished download shows "open", and an
            // in-progress download that has a database record shows "view downloads". Any other
            // case shows "download(size)".
            String filePath = FileUtil.getDownloadedFilePath(document.getId());
            if (TextUtils.isEmpty(filePath)) {
                filePath = FileUtil.getDownloadingFilePath(document.getId());
                if (TextUtils.isEmpty(filePath)) {
                    holder.tv_item_document_list_download.setText("下载("
                            + document.getSize() + ")");
                } else {
                    // 检查数据库中是否存在此文件的信息，存在则提示正在下载，否则认为是无效文件并删除
                    Dao dao=new Dao(context);
                    DownloadInfo downloadInfo=dao.getInfo(User.getInstance().getId(), document.getId());
                    // A partial file with no DownloadInfo row for this user is deleted, and the
                    // row then offers a fresh download.
                    if (downloadInfo==null) {
                        File file = new File(filePath);
                        file.delete();
                        holder.tv_item_document_list_download.setText("下载("
                                + document.getSize() + ")");
                    }else {
                        holder.tv_item_document_list_download.setText("查看下载");
                    }

                }
            } else {
                holder.tv_item_document_list_download.setText("打开");

            }

            holder.tv_item_document_list_download
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 获取文件路径
                            Document tempDocument = getList().get(position);
                            // The state is checked again at tap time, because a download may have
                            // finished, started or lost its record since the row was bound.
                            String filePath = FileUtil
                                    .getDownloadedFilePath(tempDocument.getId());
                            if (TextUtils.isEmpty(filePath)) {
                                filePath = FileUtil
                                        .getDownloadingFilePath(tempDocument.getId());

                                if (TextUtils.isEmpty(filePath)) {
                                    // No local file exists, so GlobalUtil.checkDownload decides
                                    // how to start the download.
                                    GlobalUtil.checkDownload(context,
                                            tempDocument);
                                } else {
                                    Dao dao=new Dao(context);
                                    DownloadInfo downloadInfo=dao.getInfo(User.getInstance().getId(), tempDocument.getId());
                                    if (downloadInfo==null) {
                                        File file = new File(filePath);
                                        file.delete();
                                        // The orphaned partial file is removed before the download
                                        // is requested again.
                                        GlobalUtil.checkDownload(context,
                                                tempDocument);
                                    }else {
                                        Intent intent = new Intent(
                                                context,
                                                FileListActivity.class);
                                        // A download already in progress sends the user to
                                        // FileListActivity with isdownloaded set to false.
                                        intent.putExtra("isdownloaded", false);
                                        context.startActivity(intent);

                                    }
                                }
                            } else {
                                LogUtil.i("打开文件");
                                // 点击文件选项直接打开
                                context.startActivity(GlobalUtil.openFile(filePath,
                                        context));
                            }

                        }
                    });
        }



		// Shows the uploader name, then "uploaded at", then the time formatted by
		// GlobalUtil.getTimeShow.
		holder.tv_item_document_list_upload_date.setText(document.getUn()+" 上传于 "+GlobalUtil.getTimeShow(document.getTime(), true));
		holder.tv_item_document_list_original
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						LogUtil.i("查看原贴");
						Document tempDocument = getList().get(position);
						// Goes to the theme id unless GlobalUtil.isUUIDNull reports it empty; in
						// that case the document's did opens the discussion.
						UUID uuid=GlobalUtil.isUUIDNull(tempDocument.getThemeid())?tempDocument.getDid():tempDocument.getThemeid();
						GlobalUtil.startTeamDiscussChatActivity(context, uuid, tempDocument.getDatatype(), false);
					}
				});
        if (isShowRename) {
            // Only the uploader sees the rename button; the comparison calls equals on getUid, so
            // the document needs a uid.
            if (document.getUid().equals(User.getInstance().getId())) {
                holder.tv_item_document_list_rename.setVisibility(View.VISIBLE);
                holder.tv_item_document_list_rename.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Document tempDocument = getList().get(position);
                        if (listener!=null) {
                            listener.renameFile(tempDocument);
                        }
                    }
                });
            }else {
                holder.tv_item_document_list_rename.setVisibility(View.GONE);
            }
        }else {
            holder.tv_item_document_list_rename.setVisibility(View.GONE);
        }


		// Made visible on every bind, because only the platform-library case below hides it.
		holder.tv_item_document_list_original.setVisibility(View.VISIBLE);
		// Filetype 3 replaces the original-post link with a fixed "from platform library" label,
		// whatever isShowSource says.
		if (document.getFiletype()==3) {
			holder.tv_item_document_list_original.setVisibility(View.GONE);
			holder.tv_item_document_list_fromgroup.setVisibility(View.VISIBLE);
			holder.tv_item_document_list_fromgroup.setText("来自平台资料库");
		}else if (!isShowSource || TextUtils.isEmpty(document.getGn())) {
			holder.tv_item_document_list_fromgroup.setVisibility(View.GONE);
		} else {
			holder.tv_item_document_list_fromgroup.setVisibility(View.VISIBLE);
			// The text is cleared first because the group name is appended below. Gt 0 gives a
			// "from project:" prefix, gt 1 gives "from group:", and any other value leaves no
			// prefix.
			holder.tv_item_document_list_fromgroup.setText("");
			if (document.getGt()==0) {
				holder.tv_item_document_list_fromgroup.setText("来自项目：");
			}else if (document.getGt()==1) {
				holder.tv_item_document_list_fromgroup.setText("来自小组：");
			}

			SpannableString ss = new SpannableString(document.getGn());
			// Only the group name is clickable and drawn in blue_text. Tapping it opens that team
			// group with its gid and gt.
			ss.setSpan(new ClickableUtil(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Document tempDocument = getList().get(position);
					GlobalUtil.startTeamGroupActivity(context, tempDocument.getGid(), tempDocument.getGt());

				}
			}, context.getResources().getColor(R.color.blue_text), true), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tv_item_document_list_fromgroup.append(ss);
			// LinkMovementMethod lets the clickable span on the group name respond to taps.
			holder.tv_item_document_list_fromgroup.setMovementMethod(LinkMovementMethod.getInstance()); 
		}

		// Count includes this document, so a count of 4 shows "view the earlier 3 same-name
		// documents". The link is offered only when stars are shown.
		if (document.getCount() > 1&&isShowStar) {
			holder.tv_item_document_list_more.setVisibility(View.VISIBLE);
			holder.tv_item_document_list_more.setText("查看更早的 "
					+ (document.getCount() - 1) + " 个同名文档");
			holder.tv_item_document_list_more.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Document tempDocument = getList().get(position);
							// The tapped document and the list context go to SamenameFileActivity
							// so it can list the earlier versions.
							Intent intent = new Intent(context, SamenameFileActivity.class);
							intent.putExtra("filelisttype", filelisttype);
							intent.putExtra("datatype", datatype);
							intent.putExtra("isimportant", isimportant);
							intent.putExtra("teamgroupid", teamgroupid);
							intent.putExtra("document", tempDocument);
							context.startActivity(intent);
						}
					});
		} else {
			holder.tv_item_document_list_more.setVisibility(View.GONE);
		}

		return convertView;

	}

	/**
	 * Holds the row's views after the first inflate, kept in the row's tag so that recycled rows
	 * can be bound again.
	 */
	class ViewHolder {
		ImageView iv_item_document_list_icon;// 图标
		ImageView iv_item_document_list_icon_lock;// 图标锁
		TextView tv_item_document_list_name;// 文档名
		ImageView iv_item_document_list_star;// 星标
		TextView tv_item_document_list_download;// 下载
        TextView tv_item_document_list_rename;// 重命名
		AsyncImageView aiv_item_document_list_image;// 图片
		TextView tv_item_document_list_upload_date;// 上传时间

		TextView tv_item_document_list_original;// 查看原贴

		TextView tv_item_document_list_fromgroup;// 来自小组 ...

		TextView tv_item_document_list_more;// 小组文档-查看更早的同名文档 ......

		View v_document_list_divider;// 分隔线

	}

}
