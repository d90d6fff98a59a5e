/*
 * Holds one article's eight text fields, set once by the constructor and then only read; with no
 * setters, a changed article has to be built as a new Story.
 */
package com.obtanix.ponu.components;

/**
 * One article as it is parsed from a feed or read back from the database.
 */
public class Story {

	private String id;
	private String title;
	private String content;
	/**
	 * A file name under the image cache, a "perm/" name for a bookmark, or null when the story
	 * keeps no image.
	 */
	private String imgpath;
	private String source;
	private String author;
	private String link;
	private String pubdate;

	public Story(String id, String title, String content, String imgpath, String source,
			String author, String link, String pubdate) {
		this.id = id;
		this.title = title;
		this.content = content;
		this.imgpath = imgpath;
		this.source = source;
		this.author = author;
		this.link = link;
		this.pubdate = pubdate;
	}

	public String getID() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getImgpath() {
		return imgpath;
	}

	public String getSource() {
		return source;
	}

	public String getAuthor() {
		return author;
	}

	public String getLink() {
		return link;
	}

	public String getPubdate() {
		return pubdate;
	}
}
