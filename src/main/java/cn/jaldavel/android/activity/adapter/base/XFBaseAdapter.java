package cn.jaldavel.android.activity.adapter.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.jaldavel.android.model.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters: keeps its own list of items; subclasses build the row views in
 * getExView.
 */
public abstract class XFBaseAdapter<T> extends BaseAdapter {

	private List<T> list = new ArrayList<T>();

	/**
	 * The adapter's own list (live); callers change it and then call notifyDataSetChanged().
	 */
	public List<T> getList() {
		return list;
	}

	/**
	 * Adds all items of l (copied into the adapter's own list); null adds nothing.
	 */
	public void appendToList(List<T> l) {
		if (l != null) {
			list.addAll(l);
		}
	}

	/**
	 * Empties the adapter's list.
	 */
	public void clear() {
		list.clear();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getExView(position, convertView, parent);
	}

	protected abstract View getExView(int position, View convertView, ViewGroup parent);

	/**
	 * Raised by the document adapters when the rename action of a row is tapped.
	 */
	public interface IRenameFileListener {
		public void renameFile(Document item);
	}
}
