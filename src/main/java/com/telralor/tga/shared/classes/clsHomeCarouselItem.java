/*
 * Plain holder for a title, an image name and a tag; the constructor sets all three, and each has
 * a getter and setter that do no null checks.
 */
package com.telralor.tga.shared.classes;

public class clsHomeCarouselItem 
{
    private String _title = "";
    private String _imageName = "";
    private String _tag = "";

    public clsHomeCarouselItem(String title, String imageName, String tag)
    {
        this._title = title;
        this._imageName = imageName;
        this._tag = tag;
    }

    public void set_title(String value) { this._title = value; }
    public String get_title() { return this._title; }

    public void set_imageName(String value) { this._imageName = value; }
    public String get_imageName() { return this._imageName; }

    public void set_tag(String value) { this._tag = value; }
    public String get_tag() { return this._tag; }
}
