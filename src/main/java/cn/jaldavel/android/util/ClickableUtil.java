/*
 * A span that makes part of a Spannable clickable, passing each click to the listener given at
 * construction and drawing that text in its own color, underlined only on request.
 */
package cn.jaldavel.android.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * 实现Spannable中部分文字的点击效果
 * 
 */
public class ClickableUtil extends ClickableSpan implements OnClickListener{

	private final OnClickListener mListener;
	private int color = -14774017;
	private boolean isUnderLine = false;
	
	public ClickableUtil(OnClickListener l){
		mListener = l;
	}
	
	public ClickableUtil(OnClickListener l, int color){
		mListener = l;
		this.color = color;
	}
	
	public ClickableUtil(OnClickListener l, int color, boolean isUnderLine){
		mListener = l;
		this.color = color;
		this.isUnderLine = isUnderLine;
	}
	
	@Override
	public void onClick(View v) {
		// One method serves both ClickableSpan and OnClickListener. It calls the listener with no
		// check, so the listener must be non-null.
		mListener.onClick(v);
	}
	
	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(color);
		ds.setUnderlineText(isUnderLine);
	}

}
