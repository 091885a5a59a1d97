/*
 * Renders a list of Reply items as chat-style rows, drawing a "me" layout when the reply's uid
 * equals the current user's id and an "other" layout for every other reply. getExView inflates
 * item_reply_list only when no view is offered for reuse, caches its child views in a ViewHolder
 * kept as the view's tag, and then fills in the time, avatar, text, status icon, attachment block
 * and source label for the reply at the given position. Long-pressing an avatar passes an
 * @-mention string to the IAddAtListioner. Tapping the "me" status icon passes the reply to the
 * IResendListioner. Tapping a document link either starts a download, opens the download list or
 * opens the file, depending on what is found on disk and in the download table. The current user
 * is read once, in the constructor, so if User.getInstance returns null then every row comes back
 * unfilled.
 */
package cn.jaldavel.android.activity.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jaldavel.android.R;
import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.activity.me.FileListActivity;
import cn.jaldavel.android.activity.view.AsyncImageView;
import cn.jaldavel.android.model.Dao;
import cn.jaldavel.android.model.DownloadInfo;
import cn.jaldavel.android.model.Reply;
import cn.jaldavel.android.model.User;
import cn.jaldavel.android.util.ClickableUtil;
import cn.jaldavel.android.util.FileUtil;
import cn.jaldavel.android.util.GlobalUtil;
import cn.jaldavel.android.util.LogUtil;
import cn.jaldavel.android.util.oauth.OAuthCommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ReplyListAdapter extends XFBaseAdapter<Reply> {

	/**
	 * Activity used to inflate rows, read colors, build dialogs and start activities from click
	 * handlers.
	 */
	private Activity context;
	/**
	 * Receives the mention string built on an avatar long-press; it is called without a null check
	 * whenever the author is known locally.
	 */
	IAddAtListioner addAtListioner;
	/**
	 * Receives the reply when a "me" status icon is tapped; it is called without a null check.
	 */
	IResendListioner resendListioner;
	/**
	 * Snapshot taken from User.getInstance in the constructor; its id decides which side each
	 * reply is drawn on.
	 */
	User currentUser;

	/**
	 * Callback for inserting a mention. The argument is the whole token including its trailing
	 * space, e.g. a user named Li with a usable email a@b gives "@[Li:a@b] ".
	 */
	public interface IAddAtListioner {
		void addAt(String name);
	}

	public interface IResendListioner {
		void resend(Reply r);
	}

	/**
	 * Hands the replies to the base adapter through appendToList and stores both listeners;
	 * neither the list nor the listeners are checked for null here.
	 */
	public ReplyListAdapter(Activity myActivity, ArrayList<Reply> replies, IAddAtListioner addAtListioner,
			IResendListioner resendListioner) {
		this.context = myActivity;
		this.appendToList(replies);
		this.addAtListioner = addAtListioner;
		this.resendListioner = resendListioner;
		currentUser = User.getInstance();
	}

	/**
	 * Builds or refills the row for position. The method reads the reply and its author, picks one
	 * of the two layouts and fills it. Click handlers read the list again at the captured position
	 * when they fire.
	 */
	@Override
	protected View getExView(final int position, View contentView, ViewGroup parent) {
		final ViewHolder holder;

		// A null contentView means there is nothing to reuse, so the layout is inflated and every
		// child is looked up once. Otherwise the holder stored in the tag is reused, so every
		// visibility and text below has to be set on each call, or values from another reply would
		// remain.
		if (contentView == null) {
			contentView = View.inflate(context, R.layout.item_reply_list, null);
			holder = new ViewHolder();
			holder.tv_reply_list_datetime = (TextView) contentView.findViewById(R.id.tv_reply_list_datetime);
			holder.rl_reply_list_other = (RelativeLayout) contentView.findViewById(R.id.rl_reply_list_other);
			holder.aiv_reply_list_other_logo = (AsyncImageView) contentView
					.findViewById(R.id.aiv_reply_list_other_logo);
			holder.tv_reply_list_other_content = (TextView) contentView
					.findViewById(R.id.tv_reply_list_other_content);
			holder.tv_reply_list_other_username = (TextView) contentView
					.findViewById(R.id.tv_reply_list_other_username);

			holder.ll_reply_list_other_attachment = (LinearLayout) contentView
					.findViewById(R.id.ll_reply_list_other_attachment);
			holder.ll_reply_list_other_document = (LinearLayout) contentView
					.findViewById(R.id.ll_reply_list_other_document);
			holder.iv_reply_list_other_document_icon = (ImageView) contentView
					.findViewById(R.id.iv_reply_list_other_document_icon);
			holder.tv_reply_list_other_document_name = (TextView) contentView
					.findViewById(R.id.tv_reply_list_other_document_name);
			holder.tv_reply_list_other_document_download = (TextView) contentView
					.findViewById(R.id.tv_reply_list_other_document_download);

			holder.aiv_reply_list_other_image = (AsyncImageView) contentView
					.findViewById(R.id.aiv_reply_list_other_image);

			holder.tv_reply_list_other_from = (TextView) contentView.findViewById(R.id.tv_reply_list_other_from);

			holder.rl_reply_list_me = (RelativeLayout) contentView.findViewById(R.id.rl_reply_list_me);
			holder.aiv_reply_list_me_logo = (AsyncImageView) contentView.findViewById(R.id.aiv_reply_list_me_logo);
			holder.tv_reply_list_me_content = (TextView) contentView.findViewById(R.id.tv_reply_list_me_content);
			holder.iv_reply_list_me_status = (ImageView) contentView.findViewById(R.id.iv_reply_list_me_status);

			holder.ll_reply_list_me_attachment = (LinearLayout) contentView.findViewById(R.id.ll_reply_list_me_attachment);
			holder.ll_reply_list_me_document = (LinearLayout) contentView.findViewById(R.id.ll_reply_list_me_document);
			holder.iv_reply_list_me_document_icon = (ImageView) contentView
					.findViewById(R.id.iv_reply_list_me_document_icon);
			holder.tv_reply_list_me_document_name = (TextView) contentView
					.findViewById(R.id.tv_reply_list_me_document_name);
			holder.tv_reply_list_me_document_download = (TextView) contentView
					.findViewById(R.id.tv_reply_list_me_document_download);

			holder.aiv_reply_list_me_image = (AsyncImageView) contentView.findViewById(R.id.aiv_reply_list_me_image);

			holder.tv_reply_list_me_from = (TextView) contentView.findViewById(R.id.tv_reply_list_me_from);

			// Storing the holder on the view lets later calls skip the findViewById lookups.
			contentView.setTag(holder);
		} else {
			holder = (ViewHolder) contentView.getTag();
		}

		// Without a current user, or with a null UUID as its id, the side cannot be decided, so
		// the view is returned without being filled.
		if (currentUser == null || GlobalUtil.isUUIDNull(currentUser.getId())) {
			return contentView;
		}
		// tempUser is the author, looked up locally by uid. It may be null, and then the row shows
		// the default avatar and an empty name.
		final Reply reply = getList().get(position);
		final User tempUser = new User(context).findOne(reply.getUid());
		holder.tv_reply_list_datetime.setText(GlobalUtil.getTimeShow(reply.getTime(), true));

		// Only replies whose uid equals the current user's id take the "me" branch; all others
		// fall to the "other" branch.
		if (reply.getUid().equals(currentUser.getId())) {

			// Both containers get an explicit visibility because a reused row may last have shown
			// the other side.
			holder.tv_reply_list_me_content.setVisibility(View.VISIBLE);
			holder.rl_reply_list_me.setVisibility(View.VISIBLE);
			holder.rl_reply_list_other.setVisibility(View.GONE);
			// A missing author or an empty logo shows the bundled default drawable; otherwise the
			// avatar is loaded asynchronously, keyed by the author's uid.
			if (null == tempUser || TextUtils.isEmpty(tempUser.getLogo())) {
				// 默认头像
				holder.aiv_reply_list_me_logo.setImageResource(R.drawable.moren_logo);
			} else {
				holder.aiv_reply_list_me_logo.asyncLoadBitmapFromUrl(reply.getUid(), true);
			}
			// Long-press builds a mention for the author. The email is used when it is non-empty
			// and getEmailisuse is nonzero, and the phone number is used otherwise, e.g. name Wang
			// with phone 138 gives "@[Wang:138] ". Returning true consumes the long-press.
			holder.aiv_reply_list_me_logo.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (null != tempUser) {
						StringBuffer sBuffer = new StringBuffer();
						if (!TextUtils.isEmpty(tempUser.getEmail()) && tempUser.getEmailisuse() != 0) {
							sBuffer.append("@[").append(tempUser.getName()).append(":").append(tempUser.getEmail())
									.append("] ");
						} else {
							sBuffer.append("@[").append(tempUser.getName()).append(":").append(tempUser.getPhonenum())
									.append("] ");
						}

						addAtListioner.addAt(sBuffer.toString());
					}
					return true;
				}
			});
			// The text is cleared first because the prefixed form is built with append, and a
			// reused view would otherwise keep its old content.
			holder.tv_reply_list_me_content.setText("");
			// For ptype 2 or 3 the text can get a "reply to <target>" prefix; for any other ptype
			// only the reply text is shown, with its @uids resolved by getReplyContent.
			if (reply.getPtype() == 2 || reply.getPtype() == 3) {
				// With status 1 the prefix is skipped and only the text is shown; with any other
				// status the prefix is built.
				if (reply.getStatus() == 1) {
					holder.tv_reply_list_me_content.setText(GlobalUtil.getReplyContent(context, reply.getText(),
							reply.getAtuids(), null));
				} else {
					// The target is looked up by tuid. If it is not found, the name span is empty
					// and the fixed words meet with nothing between them.
					User receiveUser = new User(context).findOne(reply.getTuid());

					holder.tv_reply_list_me_content.setText("回复 ");
					// The grey span covers the whole target name; an empty name gives a
					// zero-length span.
					SpannableString ssTUser = new SpannableString((null == receiveUser) ? "" : receiveUser.getName() + "");
					ssTUser.setSpan(
							new ForegroundColorSpan(context.getResources().getColor(R.color.grey_textcolor)), 0,
							ssTUser.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.tv_reply_list_me_content.append(ssTUser);

					// ptype 2 and ptype 3 each choose one of two fixed labels. The label is made
					// clickable in blue, and a click opens a dialog showing the parent text from
					// getPtext with its @uids from getPatuids.
					String pType = (reply.getPtype() == 2) ? " 的进展" : " 的话";
					SpannableString ssReply = new SpannableString(pType);
					ssReply.setSpan(
							new ClickableUtil(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// The reply is read from the list again at the captured
									// position when the label is clicked. Its parent text is
									// placed in a scrollable dialog that closes on a touch outside
									// it.
									Reply tempReply = getList().get(position);
									ScrollView localScrollView = (ScrollView) View.inflate(context,
											R.layout.layout_showtext, null);
									TextView tv_showtext = (TextView) localScrollView
											.findViewById(R.id.tv_showtext);
									tv_showtext.setText(GlobalUtil.getReplyContent(context,
											tempReply.getPtext(), tempReply.getPatuids(), null));
									// LinkMovementMethod lets the spans produced by
									// getReplyContent respond to taps inside the dialog.
									tv_showtext.setMovementMethod(LinkMovementMethod.getInstance());
									AlertDialog alertDialog = new AlertDialog.Builder(context).create();
									alertDialog.setView(localScrollView);
									alertDialog.setCanceledOnTouchOutside(true);
									alertDialog.show();
								}
							}, context.getResources().getColor(R.color.blue_text)), 0, pType.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.tv_reply_list_me_content.append(ssReply);
					holder.tv_reply_list_me_content.append("：");
					holder.tv_reply_list_me_content.append(GlobalUtil.getReplyContent(context, reply.getText(),
							reply.getAtuids(), null));
					// Lets the clickable label span in this prefixed text receive taps.
					holder.tv_reply_list_me_content.setMovementMethod(LinkMovementMethod.getInstance());
				}
			} else {
				holder.tv_reply_list_me_content.setText(GlobalUtil.getReplyContent(context, reply.getText(),
						reply.getAtuids(), null));
			}

			// Status 1 shows the loading drawable spinning, using the tip animation with a linear
			// interpolator. Status 2 shows the failed-resend drawable, and any other status hides
			// the icon. clearAnimation in those two cases stops a spin left over from a reused
			// row.
			if (reply.getStatus() == 1) {
				holder.iv_reply_list_me_status.setVisibility(View.VISIBLE);
				holder.iv_reply_list_me_status.setBackgroundResource(R.drawable.new_image_loading);
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.tip);
				LinearInterpolator lin = new LinearInterpolator();
				animation.setInterpolator(lin);
				holder.iv_reply_list_me_status.startAnimation(animation);

			} else if (reply.getStatus() == 2) {
				holder.iv_reply_list_me_status.clearAnimation();
				holder.iv_reply_list_me_status.setVisibility(View.VISIBLE);
				holder.iv_reply_list_me_status.setBackgroundResource(R.drawable.msg_state_failed_resend);
			} else {
				holder.iv_reply_list_me_status.clearAnimation();
				holder.iv_reply_list_me_status.setVisibility(View.GONE);
			}
			// A tap passes the reply at this position to resendListioner. The listener is attached
			// for every status, though the icon is visible only for status 1 or 2.
			holder.iv_reply_list_me_status.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Reply tempReply = getList().get(position);
					resendListioner.resend(tempReply);
				}
			});

			// An attachment is shown only when fid is a non-null UUID and the file name is
			// non-empty.
			if (GlobalUtil.isUUIDNull(reply.getFid()) || TextUtils.isEmpty(reply.getFn())) {
				holder.ll_reply_list_me_attachment.setVisibility(View.GONE);
			} else {
				// When the text equals the fixed "shared a file" phrase, ignoring case, the
				// content line is hidden so only the attachment shows.
				if (reply.getText().equalsIgnoreCase("分享了一个文件")) {
					holder.tv_reply_list_me_content.setVisibility(View.GONE);
				} else {
					holder.tv_reply_list_me_content.setVisibility(View.VISIBLE);
				}

				holder.ll_reply_list_me_attachment.setVisibility(View.VISIBLE);

				// ft is the extension with a leading dot, used for the displayed name, e.g. getFt
				// "PDF" gives ".PDF". fType is the extension in lower case, used for matching, and
				// it is empty when getFt is null.
				final String ft = (reply.getFt() != null && reply.getFt().length() > 0) ? "." + reply.getFt() : "";
				final String fType = reply.getFt() != null ? reply.getFt().toLowerCase(Locale.getDefault()) : "";
				// jpg, jpeg, bmp, png and gif are shown as an inline thumbnail, fetched from a URL
				// whose query carries fid and the file name encoded by OAuthCommonUtil.encoded,
				// and cached under the fid string. Every other type shows the document block.
				if (fType.equals("jpg") || fType.equals("jpeg") || fType.equals("bmp") || fType.equals("png")
						|| fType.equals("gif")) {
					holder.ll_reply_list_me_document.setVisibility(View.GONE);
					holder.aiv_reply_list_me_image.setVisibility(View.VISIBLE);
					holder.aiv_reply_list_me_image.asyncLoadBitmapFromUrl(String.format(
							"https://res.files.example/AjaxDo.aspx?act=ShowTeamFile&t=TeamDiscussFile&i=%s&fn=%s&f=SThumbnail",
							reply.getFid(), OAuthCommonUtil.encoded(reply.getFn())),
							reply.getFid().toString(), false);

				} else {
					holder.ll_reply_list_me_document.setVisibility(View.VISIBLE);
					holder.aiv_reply_list_me_image.setVisibility(View.GONE);

					// The icon comes from GlobalUtil.getFileIcon using the raw extension. The name
					// is the file name plus ft, e.g. report with pdf gives report.pdf.
					holder.iv_reply_list_me_document_icon.setBackgroundResource(GlobalUtil.getFileIcon(reply.getFt()));
					holder.tv_reply_list_me_document_name.setText(reply.getFn() + ft);

					// The link label reflects local state. A downloaded path gives "Open". A
					// downloading path with a DownloadInfo for the current user gives "View
					// downloads". A downloading path without one has its partial file deleted and,
					// like having no path at all, shows "Download(size)".
					String filePath_completed = FileUtil.getDownloadedFilePath(reply.getFid());
					if (TextUtils.isEmpty(filePath_completed)) {
						String filePath_downloading = FileUtil.getDownloadingFilePath(reply.getFid());
						if (TextUtils.isEmpty(filePath_downloading)) {
							holder.tv_reply_list_me_document_download.setText("下载(" + reply.getFs() + ")");
						} else {
							Dao dao = new Dao(context);
							DownloadInfo downloadInfo = dao.getInfo(User.getInstance().getId(), reply.getFid());
							if (downloadInfo == null) {
								File file = new File(filePath_downloading);
								file.delete();
								holder.tv_reply_list_me_document_download.setText("下载(" + reply.getFs() + ")");
							} else {
								holder.tv_reply_list_me_document_download.setText("查看下载");
							}
						}
					} else {
						holder.tv_reply_list_me_document_download.setText("打开");
					}
					// The click repeats the same three-way check so the action matches the disk
					// state at tap time. No file starts GlobalUtil.checkDownload with a trailing
					// 0. A partial file that has a record opens FileListActivity with isdownloaded
					// false. A finished file is opened through the intent from
					// GlobalUtil.openFile.
					holder.tv_reply_list_me_document_download.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Reply tempReply = getList().get(position);

							String filePath_completed = FileUtil.getDownloadedFilePath(tempReply.getFid());
							if (TextUtils.isEmpty(filePath_completed)) {
								String filePath_downloading = FileUtil.getDownloadingFilePath(tempReply.getFid());
								if (TextUtils.isEmpty(filePath_downloading)) {
									GlobalUtil.checkDownload(context, tempReply.getFid(), tempReply.getFn(),
											tempReply.getFt(), 0);
								} else {
									Dao dao = new Dao(context);
									DownloadInfo downloadInfo = dao.getInfo(User.getInstance().getId(),
											tempReply.getFid());
									if (downloadInfo == null) {
										// A partial file with no download record is deleted before
										// a new download is requested.
										File file = new File(filePath_downloading);
										file.delete();
										GlobalUtil.checkDownload(context, tempReply.getFid(), tempReply.getFn(),
												tempReply.getFt(), 0);
									} else {
										Intent intent = new Intent(context, FileListActivity.class);
										intent.putExtra("isdownloaded", false);
										context.startActivity(intent);
									}
								}
							} else {
								context.startActivity(GlobalUtil.openFile(filePath_completed, context));

							}

						}
					});
				}
			}

			// The source label starts hidden and is shown only for datatype 0 with a non-null gid
			// and a non-empty group name. gt 0 gives the "from project" prefix, and any other gt
			// gives "from group".
			holder.tv_reply_list_me_from.setVisibility(View.GONE);
			if (reply.getDatatype() == 0 && !GlobalUtil.isUUIDNull(reply.getGid()) && !TextUtils.isEmpty(reply.getGn())) {
				holder.tv_reply_list_me_from.setVisibility(View.VISIBLE);
				if (reply.getGt() == 0) {
					holder.tv_reply_list_me_from.setText("来自项目：" + reply.getGn());
				} else {
					holder.tv_reply_list_me_from.setText("来自小组：" + reply.getGn());
				}
			}

		} else {
			// The "other" side follows the "me" side, with three differences: for ptype 2 or 3 it
			// builds the reply prefix whatever the status, it shows the author's name, and it has
			// no status icon.
			holder.tv_reply_list_other_content.setVisibility(View.VISIBLE);
			holder.rl_reply_list_me.setVisibility(View.GONE);
			holder.rl_reply_list_other.setVisibility(View.VISIBLE);
			if (null == tempUser || TextUtils.isEmpty(tempUser.getLogo())) {
				// 默认头像
				holder.aiv_reply_list_other_logo.setImageResource(R.drawable.moren_logo);
			} else {
				holder.aiv_reply_list_other_logo.asyncLoadBitmapFromUrl(reply.getUid(), true);
			}

			// The mention is built the same way as on the "me" side: email when it is usable,
			// otherwise the phone number.
			holder.aiv_reply_list_other_logo.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (null != tempUser) {
						StringBuffer sBuffer = new StringBuffer();
						if (!TextUtils.isEmpty(tempUser.getEmail()) && tempUser.getEmailisuse() != 0) {
							sBuffer.append("@[").append(tempUser.getName()).append(":").append(tempUser.getEmail())
									.append("] ");
						} else {
							sBuffer.append("@[").append(tempUser.getName()).append(":").append(tempUser.getPhonenum())
									.append("] ");
						}

						addAtListioner.addAt(sBuffer.toString());
					}
					return true;
				}
			});
			holder.tv_reply_list_other_content.setText("");
			if (reply.getPtype() == 2 || reply.getPtype() == 3) {
				// Here the target lookup is not conditioned on status, so every ptype 2 or 3 reply
				// from others gets the prefix.
				User receiveUser = new User(context).findOne(reply.getTuid());

				holder.tv_reply_list_other_content.setText("回复 ");
				SpannableString ssTUser = new SpannableString((null == receiveUser) ? "" : receiveUser.getName() + "");
				ssTUser.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.grey_textcolor)), 0,
						ssTUser.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_reply_list_other_content.append(ssTUser);

				String pType = (reply.getPtype() == 2) ? " 的进展" : " 的话";
				SpannableString ssReply = new SpannableString(pType);
				ssReply.setSpan(
						new ClickableUtil(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Reply tempReply = getList().get(position);
								ScrollView localScrollView = (ScrollView) View.inflate(context,
										R.layout.layout_showtext, null);
								TextView tv_showtext = (TextView) localScrollView.findViewById(R.id.tv_showtext);
								tv_showtext
										.setText(GlobalUtil.getReplyContent(context, tempReply.getPtext(),
												tempReply.getPatuids(), null));
								tv_showtext.setMovementMethod(LinkMovementMethod.getInstance());
								AlertDialog alertDialog = new AlertDialog.Builder(context).create();
								alertDialog.setView(localScrollView);
								alertDialog.setCanceledOnTouchOutside(true);
								alertDialog.show();
							}
						}, context.getResources().getColor(R.color.blue_text)), 0, pType.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_reply_list_other_content.append(ssReply);
				holder.tv_reply_list_other_content.append("：");
				holder.tv_reply_list_other_content.append(GlobalUtil.getReplyContent(context, reply.getText(),
						reply.getAtuids(), null));
			} else {
				holder.tv_reply_list_other_content.setText(GlobalUtil.getReplyContent(context, reply.getText(),
						reply.getAtuids(), null));
			}
			// Set for every "other" row, so both the label span and the spans from getReplyContent
			// receive taps.
			holder.tv_reply_list_other_content.setMovementMethod(LinkMovementMethod.getInstance());
			// The author's name, or empty text when the uid is not found locally.
			holder.tv_reply_list_other_username.setText((null == tempUser) ? "" : tempUser.getName());

			// Same attachment rules as the "me" side: a non-null fid and a non-empty name, with
			// the content hidden for the fixed "shared a file" text.
			if (GlobalUtil.isUUIDNull(reply.getFid()) || TextUtils.isEmpty(reply.getFn())) {
				holder.ll_reply_list_other_attachment.setVisibility(View.GONE);
			} else {

				if (reply.getText().equalsIgnoreCase("分享了一个文件")) {
					holder.tv_reply_list_other_content.setVisibility(View.GONE);
				} else {
					holder.tv_reply_list_other_content.setVisibility(View.VISIBLE);
				}

				holder.ll_reply_list_other_attachment.setVisibility(View.VISIBLE);

				final String ft = (reply.getFt() != null && reply.getFt().length() > 0) ? "." + reply.getFt() : "";
				final String fType = reply.getFt() != null ? reply.getFt().toLowerCase(Locale.getDefault()) : "";
				if (fType.equals("jpg") || fType.equals("jpeg") || fType.equals("bmp") || fType.equals("png")
						|| fType.equals("gif")) {
					holder.ll_reply_list_other_document.setVisibility(View.GONE);
					holder.aiv_reply_list_other_image.setVisibility(View.VISIBLE);
					holder.aiv_reply_list_other_image.asyncLoadBitmapFromUrl(String.format(
							"https://res.files.example/AjaxDo.aspx?act=ShowTeamFile&t=TeamDiscussFile&i=%s&fn=%s&f=SThumbnail",
							reply.getFid(), OAuthCommonUtil.encoded(reply.getFn())),
							reply.getFid().toString(), false);

				} else {
					holder.ll_reply_list_other_document.setVisibility(View.VISIBLE);
					holder.aiv_reply_list_other_image.setVisibility(View.GONE);

					holder.iv_reply_list_other_document_icon
							.setBackgroundResource(GlobalUtil.getFileIcon(reply.getFt()));
					holder.tv_reply_list_other_document_name.setText(reply.getFn() + ft);

					// Same download-state labels as the "me" side, including deleting a partial
					// file that has no DownloadInfo.
					String filePath_completed = FileUtil.getDownloadedFilePath(reply.getFid());
					if (TextUtils.isEmpty(filePath_completed)) {
						String filePath_downloading = FileUtil.getDownloadingFilePath(reply.getFid());
						if (TextUtils.isEmpty(filePath_downloading)) {
							holder.tv_reply_list_other_document_download.setText("下载(" + reply.getFs() + ")");
						} else {
							Dao dao = new Dao(context);
							DownloadInfo downloadInfo = dao.getInfo(User.getInstance().getId(), reply.getFid());
							if (downloadInfo == null) {
								File file = new File(filePath_downloading);
								file.delete();
								holder.tv_reply_list_other_document_download.setText("下载(" + reply.getFs() + ")");
							} else {
								holder.tv_reply_list_other_document_download.setText("查看下载");
							}
						}
					} else {
						holder.tv_reply_list_other_document_download.setText("打开");
					}
					// The click handler matches the "me" side except for a log line before a
					// finished file is opened.
					holder.tv_reply_list_other_document_download.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Reply tempReply = getList().get(position);

							String filePath_completed = FileUtil.getDownloadedFilePath(tempReply.getFid());
							if (TextUtils.isEmpty(filePath_completed)) {
								String filePath_downloading = FileUtil.getDownloadingFilePath(tempReply.getFid());
								if (TextUtils.isEmpty(filePath_downloading)) {
									GlobalUtil.checkDownload(context, tempReply.getFid(), tempReply.getFn(),
											tempReply.getFt(), 0);
								} else {
									Dao dao = new Dao(context);
									DownloadInfo downloadInfo = dao.getInfo(User.getInstance().getId(),
											tempReply.getFid());
									if (downloadInfo == null) {
										File file = new File(filePath_downloading);
										file.delete();
										GlobalUtil.checkDownload(context, tempReply.getFid(), tempReply.getFn(),
												tempReply.getFt(), 0);
									} else {
										Intent intent = new Intent(context, FileListActivity.class);
										intent.putExtra("isdownloaded", false);
										context.startActivity(intent);
									}
								}
							} else {
								LogUtil.i("打开文件");
								context.startActivity(GlobalUtil.openFile(filePath_completed, context));
							}

						}
					});
				}
			}
			// Hidden first so a reused row does not keep a label from another reply, then shown
			// under the same datatype, gid and name conditions as the "me" side.
			holder.tv_reply_list_other_from.setVisibility(View.GONE);
			if (reply.getDatatype() == 0 && !GlobalUtil.isUUIDNull(reply.getGid()) && !TextUtils.isEmpty(reply.getGn())) {
				holder.tv_reply_list_other_from.setVisibility(View.VISIBLE);
				if (reply.getGt() == 0) {
					holder.tv_reply_list_other_from.setText("来自项目：" + reply.getGn());
				} else {
					holder.tv_reply_list_other_from.setText("来自小组：" + reply.getGn());
				}
			}
		}

		// The filled view goes back to the list, which may pass it in again for another position.
		return contentView;
	}

	/**
	 * Holds the row's child views, found once at inflation. The "other" and "me" fields belong to
	 * the two alternative blocks inside the same inflated layout, so both sets exist for every row
	 * and only their visibility differs.
	 */
	class ViewHolder {
		TextView tv_reply_list_datetime;
		RelativeLayout rl_reply_list_other;
		AsyncImageView aiv_reply_list_other_logo;
		TextView tv_reply_list_other_content;
		TextView tv_reply_list_other_username;
		LinearLayout ll_reply_list_other_attachment;
		LinearLayout ll_reply_list_other_document;
		ImageView iv_reply_list_other_document_icon;
		TextView tv_reply_list_other_document_name;
		TextView tv_reply_list_other_document_download;
		AsyncImageView aiv_reply_list_other_image;
		TextView tv_reply_list_other_from;
		RelativeLayout rl_reply_list_me;
		AsyncImageView aiv_reply_list_me_logo;
		TextView tv_reply_list_me_content;
		ImageView iv_reply_list_me_status;
		LinearLayout ll_reply_list_me_attachment;
		LinearLayout ll_reply_list_me_document;
		ImageView iv_reply_list_me_document_icon;
		TextView tv_reply_list_me_document_name;
		TextView tv_reply_list_me_document_download;
		AsyncImageView aiv_reply_list_me_image;
		TextView tv_reply_list_me_from;
	}

}
