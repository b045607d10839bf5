package com.dradavia.video.models;

import java.io.Serializable;

/**
 * One wallpaper of the server's list, as the screens read it.
 */
public class Wallpaper implements Serializable {
    public String image_id;
    public String image_upload;
    public String image_url;
    public String type;
    public String resolution;
    public String size;
    public String mime;
    public String category_name;
    public String tags;
    public int views;
    public int downloads;
}
