/*
 * Shows the emoji images of one emoji set and reports which face the user taps. New cells are 40dp
 * square ImageViews with 5dp padding, and each image is loaded through FaceUtil from the path
 * emoji/<type>/<fileName>. A tap turns that same path back into a face name through FaceUtil and
 * hands it to the ICallbackListener.
 */
package cn.jaldavel.android.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import cn.jaldavel.android.activity.adapter.base.XFBaseAdapter;
import cn.jaldavel.android.util.FaceUtil;
import cn.jaldavel.android.util.GlobalUtil;

import java.util.ArrayList;

public class FaceListAdapter extends XFBaseAdapter<String> {
	private Context context;
	/**
	 * Receives the face name on each tap. It is called without a null check, so it must be
	 * non-null.
	 */
	private ICallbackListener listener;
	private String type = "";
	private String baseFacePath = "";

	public interface ICallbackListener {
		public void callback(String faceName);
	}

	public FaceListAdapter(Context context, ArrayList<String> callbackinfos, String type, ICallbackListener listener) {
		this.context = context;
		this.type = type;
		this.listener = listener;

		appendToList(callbackinfos);
	}

	@Override
	protected View getExView(final int position, View convertView, ViewGroup parent) {

		final String fileName = getList().get(position);

		ImageView iv_item_face;
		if (convertView == null) {
			iv_item_face = new ImageView(context);
			iv_item_face.setLayoutParams(new AbsListView.LayoutParams(GlobalUtil.dip2px(context, 40), GlobalUtil.dip2px(
					context, 40)));
			iv_item_face.setPadding(GlobalUtil.dip2px(context, 5), GlobalUtil.dip2px(context, 5),
					GlobalUtil.dip2px(context, 5), GlobalUtil.dip2px(context, 5));
		} else {
			iv_item_face = (ImageView) convertView;
		}
		// Rebuilt on every bind and kept in a field so the click handler below can prefix the
		// tapped file name with the same set folder. With type "smileys" and file "a.png" the path
		// is emoji/smileys/a.png.
		baseFacePath = "emoji/" + this.type + "/";
		Bitmap emoji = FaceUtil.getEmoji((baseFacePath + fileName), context);
		if (emoji != null) {
			iv_item_face.setImageBitmap(emoji);
		}

		iv_item_face.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reads the list again at click time, using the position captured when the cell
				// was bound.
				String tempFace = getList().get(position);
				listener.callback(FaceUtil.getFaceNameByPath(baseFacePath + tempFace, context));
			}
		});
		return iv_item_face;
	}

}
