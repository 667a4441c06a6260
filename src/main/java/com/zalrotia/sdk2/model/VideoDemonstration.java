package com.zalrotia.sdk2.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import restmodule.models.ticket.video.Video;

/**
 * Consecutive videos of one demonstration, shown as one item of the videos strip.
 */
public class VideoDemonstration {

    private int demonstrationId;
    private List<Video> list = new ArrayList<>();

    public int getDemonstrationId() {
        return demonstrationId;
    }

    public void setDemonstrationId(int demonstrationId) {
        this.demonstrationId = demonstrationId;
    }

    public List<Video> getList() {
        return list;
    }

    public void setList(List<Video> list) {
        this.list = list;
    }

    /**
     * Date of the group's first video: when it was taken, else when it was created.
     */
    private Date getContentDate() {
        if (list.isEmpty()) {
            return null;
        }
        Video first = list.get(0);
        return first.getContentCreatedAt() != null ? first.getContentCreatedAt() : first.getCreatedAt();
    }

    /**
     * Sorts the given list in place, oldest first (undated groups first), and returns it.
     */
    public static List<VideoDemonstration> sortByContentCreatedAt(List<VideoDemonstration> demonstrations) {
        Collections.sort(demonstrations, (o1, o2) -> {
            Date d1 = o1.getContentDate();
            Date d2 = o2.getContentDate();
            if (d1 == null || d2 == null) {
                return d1 == null ? (d2 == null ? 0 : -1) : 1;
            }
            return d1.compareTo(d2);
        });
        return demonstrations;
    }
}
