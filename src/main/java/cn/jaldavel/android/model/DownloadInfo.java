/*
 * A plain value holder that only stores and returns its seven fields; neither the constructor nor
 * any setter checks them, so keeping the range and the completed count consistent is left to
 * callers.
 */
package cn.jaldavel.android.model;

import java.util.UUID;

/**
 * One row of the download_info table (Dao): the byte range of a file being downloaded, how much
 * of it has arrived, and where it comes from.
 */
public class DownloadInfo {
	private int startPos;
	private int endPos;
	private int compeleteSize;
	private String url;
	private UUID userid;
	private String filename;
	private UUID fileid;

	/**
	 * Leaves the three counters at 0 and the url, ids and filename null until the setters fill
	 * them.
	 */
	public DownloadInfo() {
	}

	/**
	 * Each argument goes straight into its field, with no checks and no copying.
	 */
	public DownloadInfo(int startPos, int endPos, int compeleteSize,
			String url, UUID userid, String filename, UUID fileid) {
		this.startPos = startPos;
		this.endPos = endPos;
		this.compeleteSize = compeleteSize;
		this.url = url;
		this.userid = userid;
		this.filename = filename;
		this.fileid = fileid;
	}

	public int getStartPos() {
		return startPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public int getCompeleteSize() {
		return compeleteSize;
	}

	public void setCompeleteSize(int compeleteSize) {
		this.compeleteSize = compeleteSize;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public UUID getUserid() {
		return userid;
	}

	public void setUserid(UUID userid) {
		this.userid = userid;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public UUID getFileid() {
		return fileid;
	}

	public void setFileid(UUID fileid) {
		this.fileid = fileid;
	}
}
