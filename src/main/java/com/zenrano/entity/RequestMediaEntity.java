/*
 * Groups request attachments into separate image, video and audio lists.
 */
package com.zenrano.entity;

import java.util.ArrayList;

public class RequestMediaEntity {
    public ArrayList<ARequestAttachment> images;

    public ArrayList<ARequestAttachment> videos;

    public ArrayList<ARequestAttachment> audios;

    /**
     * All three lists start empty, so the getters return a usable list until a setter replaces it.
     * The setters keep the passed reference as is, including null.
     */
    public RequestMediaEntity() {
        images = new ArrayList<>();
        videos = new ArrayList<>();
        audios = new ArrayList<>();
    }

    public ArrayList<ARequestAttachment> getImages() {
        return images;
    }

    public void setImages(ArrayList<ARequestAttachment> images) {
        this.images = images;
    }

    public ArrayList<ARequestAttachment> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<ARequestAttachment> videos) {
        this.videos = videos;
    }

    public ArrayList<ARequestAttachment> getAudios() {
        return audios;
    }

    public void setAudios(ArrayList<ARequestAttachment> audios) {
        this.audios = audios;
    }
}
