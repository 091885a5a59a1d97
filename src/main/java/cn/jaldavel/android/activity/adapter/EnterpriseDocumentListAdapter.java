/*
 * Binds enterprise documents to list rows, each showing a typed icon, the name with its extension,
 * an importance star, the uploader and upload time, and one of two file actions. Image types get a
 * thumbnail that starts the download service when tapped. Other types get a button whose label and
 * click action depend on whether the file is downloaded, partly downloaded with a record, or
 * absent. Extra links open the older same-name documents or hand the document to the rename
 * listener. Each click handler re-reads its document from the list by position instead of using
 * the shared `document` field, which every bind overwrites.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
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
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.oauth.OAuthCommonUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class EnterpriseDocumentListAdapter extends XFBaseAdapter<Document> {

    /**
     * Holds the row currently being bound and is replaced on each getExView call, so click
     * handlers must not read it.
     */
    private Document document;
    private Context context;
    /**
     * Shared by every row; its pattern is set again before each upload-time format.
     */
    private SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();  //设置时间显示格式
    /**
     * Used here only as an extra passed to SamenameFileActivity.
     */
    private int isimportant;
    /**
     * May be null; the rename click checks before calling it.
     */
    IRenameFileListener listener;
    /**
     * Rename is offered only when this is true and the current user uploaded the document.
     */
    boolean isShowRename = false;

    /**
     * The given documents are appended through the base adapter's appendToList, which getList
     * later returns.
     */
    public EnterpriseDocumentListAdapter(Context context, ArrayList<Document> cLists, int isimportant, IRenameFileListener listener, boolean isShowRename) {
        this.isimportant = isimportant;
        this.context = context;
        this.listener = listener;
        this.isShowRename = isShowRename;
        appendToList(cLists);
    }

    @Override
    protected View getExView(final int position, View convertView, ViewGroup parent) {
        // getList() is indexed by the same position the adapter was asked to bind.
        document = getList().get(position);
        ViewHolder viewHolder = null;

        // A new view gets its child views looked up once and cached in a ViewHolder stored as its
        // tag; a recycled view reuses that holder.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_enterprise_document_list, null);

            viewHolder = new ViewHolder();

            viewHolder.iv_item_enterprise_document_list_icon = (ImageView) convertView.findViewById(R.id.iv_item_enterprise_document_list_icon);
            viewHolder.tv_item_enterprise_document_list_name = (TextView) convertView.findViewById(R.id.tv_item_enterprise_document_list_name);
            viewHolder.iv_item_enterprise_document_list_star = (ImageView) convertView.findViewById(R.id.iv_item_enterprise_document_list_star);
            viewHolder.tv_item_enterprise_document_list_download = (TextView) convertView.findViewById(R.id.tv_item_enterprise_document_list_download);
            viewHolder.aiv_item_enterprise_document_list_image = (AsyncImageView) convertView.findViewById(R.id.aiv_item_enterprise_document_list_image);
            viewHolder.tv_item_enterprise_document_list_upload_date = (TextView) convertView.findViewById(R.id.tv_item_enterprise_document_list_upload_date);
            viewHolder.tv_item_enterprise_document_list_more = (TextView) convertView.findViewById(R.id.tv_item_enterprise_document_list_more);
            viewHolder.tv_item_enterprise_document_list_rename = (TextView) convertView.findViewById(R.id.tv_item_enterprise_document_list_rename);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.iv_item_enterprise_document_list_icon.setBackgroundResource(GlobalUtil.getFileIcon(document.getType()));

        // The extension is appended only for a non-empty type, so name "report" with type "pdf"
        // shows "report.pdf", and a null type shows just "report".
        String ft = "";
        if (document.getType() != null && document.getType().length() > 0) {
            ft = "." + document.getType();
        }
        viewHolder.tv_item_enterprise_document_list_name.setText(document.getName() + ft);

        // Both branches set the right margin because recycled rows keep the previous row's margin:
        // 28dp leaves room for the visible star, and 5dp is used when the star is gone.
        if (document.getIsimportant()) {
            viewHolder.iv_item_enterprise_document_list_star.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.tv_item_enterprise_document_list_name.getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin, GlobalUtil.dip2px(context, 28f), lp.bottomMargin);
            viewHolder.tv_item_enterprise_document_list_name.setLayoutParams(lp);
        } else {
            viewHolder.iv_item_enterprise_document_list_star.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.tv_item_enterprise_document_list_name.getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin, GlobalUtil.dip2px(context, 5f), lp.bottomMargin);
            viewHolder.tv_item_enterprise_document_list_name.setLayoutParams(lp);
        }

        // Lower-casing with Locale.ROOT lets "JPG" match "jpg"; a null type becomes "" and takes
        // the non-image branch.
        String fType = document.getType() != null ? document.getType().toLowerCase(Locale.ROOT) : "";

        // For these image types the download button is hidden and a thumbnail takes its place.
        if (fType.equals("jpg") || fType.equals("jpeg") || fType.equals("bmp") || fType.equals("png") || fType.equals("gif")) {
            viewHolder.tv_item_enterprise_document_list_download.setVisibility(View.GONE);
            viewHolder.aiv_item_enterprise_document_list_image.setVisibility(View.VISIBLE);

            // The thumbnail request URL is built from the document id and the encoded name, and
            // the id is also passed as a string.
            viewHolder.aiv_item_enterprise_document_list_image.asyncLoadBitmapFromUrl(String.format("https://res.docshare.example/AjaxDo.aspx?act=ShowTeamFile&t=EnterpriseFile&i=%s&fn=%s&f=SThumbnail", document.getId(), OAuthCommonUtil.encoded(document.getName())), document.getId().toString(), false);
            viewHolder.aiv_item_enterprise_document_list_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reading by the captured position makes the tap act on this row's document
                    // even after later binds have changed the `document` field.
                    Document tempDocument = getList().get(position);
                    GlobalUtil.startDownloadFileService(context, tempDocument.getId(), tempDocument.getName(), tempDocument.getType(), tempDocument.getFiletype(), true);
                }
            });

        } else {
            viewHolder.tv_item_enterprise_document_list_download.setVisibility(View.VISIBLE);
            viewHolder.aiv_item_enterprise_document_list_image.setVisibility(View.GONE);

            // Chooses the button label: a downloaded path gives "open"; otherwise a downloading
            // path with a download record for the current user gives "view downloads".
            String filePath = FileUtil.getDownloadedFilePath(document.getId());
            if (TextUtils.isEmpty(filePath)) {
                filePath = FileUtil.getDownloadingFilePath(document.getId());
                if (TextUtils.isEmpty(filePath)) {
                    viewHolder.tv_item_enterprise_document_list_download.setText("下载(" + document.getSize() + ")");
                } else {
                    Dao dao = new Dao(context);
                    DownloadInfo info = dao.getInfo(User.getInstance().getId(), document.getId());
                    // A downloading path with no record counts as a stale partial file: it is
                    // deleted and the row falls back to the download label with the size.
                    if (info == null) {
                        File file = new File(filePath);
                        file.delete();
                        viewHolder.tv_item_enterprise_document_list_download.setText("下载(" + document.getSize() + ")");
                    } else {
                        viewHolder.tv_item_enterprise_document_list_download.setText("查看下载");
                    }
                }
            } else {
                viewHolder.tv_item_enterprise_document_list_download.setText("打开");
            }
            // The click repeats the bind-time checks, so it reflects the download state at click
            // time rather than when the label was set.
            viewHolder.tv_item_enterprise_document_list_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Document tempDocument = getList().get(position);
                    String filePath = FileUtil.getDownloadedFilePath(tempDocument.getId());
                    if (TextUtils.isEmpty(filePath)) {
                        filePath = FileUtil.getDownloadingFilePath(tempDocument.getId());
                        if (TextUtils.isEmpty(filePath)) {
                            GlobalUtil.checkDownload(context, tempDocument);
                        } else {
                            Dao dao = new Dao(context);
                            DownloadInfo info = dao.getInfo(User.getInstance().getId(), tempDocument.getId());
                            if (info == null) {
                                File file = new File(filePath);
                                file.delete();
                                // After the stale partial file is deleted, the download is checked
                                // and started fresh, as for an absent file.
                                GlobalUtil.checkDownload(context, tempDocument);
                            } else {
                                // 启动下载文件列表界面
                                Intent intent = new Intent(context, FileListActivity.class);
                                intent.putExtra("isdownloaded", false);
                                context.startActivity(intent);
                            }
                        }
                    } else {
                        LogUtil.i("打开文件");
                        context.startActivity(GlobalUtil.openFile(filePath, context));
                    }
                }
            });
        }

        // The pattern is applied at each bind because the formatter is a shared field; the text is
        // the uploader name, a fixed label, then the formatted time.
        sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
        viewHolder.tv_item_enterprise_document_list_upload_date.setText(document.getUn() + "上传于" + sdf.format(document.getTime()));

        // Count includes this document, so a count of 3 shows a link to the 2 earlier documents
        // with the same name; a count of 1 or less hides the link.
        if (document.getCount() > 1) {
            viewHolder.tv_item_enterprise_document_list_more.setVisibility(View.VISIBLE);
            viewHolder.tv_item_enterprise_document_list_more.setText("查看更早的 " + (document.getCount() - 1) + " 个同名文档");
            viewHolder.tv_item_enterprise_document_list_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Document tempDocument = getList().get(position);
                    Intent intent = new Intent(context, SamenameFileActivity.class);
                    intent.putExtra("filelisttype", 1);
                    intent.putExtra("datatype", 0);
                    intent.putExtra("isimportant", isimportant);
                    // The whole document is passed as an extra along with the list type, data type
                    // and isimportant values.
                    intent.putExtra("document", tempDocument);
                    context.startActivity(intent);
                }
            });
        } else {
            viewHolder.tv_item_enterprise_document_list_more.setVisibility(View.GONE);
        }

        // Compares the uploader id with the current user's id, so getUid() must be non-null here.
        if (isShowRename && document.getUid().equals(User.getInstance().getId())) {
            viewHolder.tv_item_enterprise_document_list_rename.setVisibility(View.VISIBLE);
            viewHolder.tv_item_enterprise_document_list_rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Document tempDocument = getList().get(position);
                    if (listener != null) {
                        listener.renameFile(tempDocument);
                    }
                }
            });
        } else {
            viewHolder.tv_item_enterprise_document_list_rename.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView iv_item_enterprise_document_list_icon;
        TextView tv_item_enterprise_document_list_name;
        ImageView iv_item_enterprise_document_list_star;
        TextView tv_item_enterprise_document_list_download;
        AsyncImageView aiv_item_enterprise_document_list_image;
        TextView tv_item_enterprise_document_list_upload_date;
        TextView tv_item_enterprise_document_list_more;
        TextView tv_item_enterprise_document_list_rename;
    }

}
