/*
 * Holds one feed entry's title, link, description and date as strings, each starting empty so a
 * getter returns "" until its setter is called, and stores whatever a setter is given.
 */
package com.telralor.tga.shared.classes;

public class clsRSSItem {
	private String title = "";
	private String link = "";
	private String description = "";
	private String date = "";

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
