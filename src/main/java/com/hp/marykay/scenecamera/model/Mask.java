package com.hp.marykay.scenecamera.model;

/**
 * One scene: a mask picture laid over the photo, and its thumbnail for the scene strip. Paths are
 * absolute.
 */
public class Mask {

    private String name;
    private String path;
    private String thumbnail;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
