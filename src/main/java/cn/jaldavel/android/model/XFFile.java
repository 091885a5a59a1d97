/*
 * Wraps a File with a selection flag and an optional Downloader, so a file list can track which
 * entries are checked and which transfer belongs to each one. The constructor sets the flag and
 * the file; the downloader is attached later through its setter.
 */
package cn.jaldavel.android.model;

import cn.jaldavel.android.service.Downloader;

import java.io.File;
import java.io.Serializable;

public class XFFile implements Serializable {

	private static final long serialVersionUID = -7705123355631684295L;

	private File _file;
	private boolean _isChecked = false;
	private Downloader downloader;

	public XFFile(boolean isChecked, File file) {
		_isChecked = isChecked;
		_file = file;
	}

	public boolean isChecked() {
		return _isChecked;
	}

	public void setChecked(boolean isChecked) {
		_isChecked = isChecked;
	}

	public File getFile() {
		return _file;
	}

	public void setFile(File file) {
		_file = file;
	}

	public Downloader getDownloader() {
		return downloader;
	}

	public void setDownloader(Downloader downloader) {
		this.downloader = downloader;
	}
}
