/*
 * Response model for one page of the social feed: SocialFragment reads data.totalPage for paging
 * and appends data.socialList to its list. SocialItem is Serializable because the adapter passes a
 * whole item to the detail screen through a Bundle.
 */
package com.ralmeto.detective.model;

import java.io.Serializable;
import java.util.List;

public class Social extends JsonModel implements Serializable {

    public Data data;


    public static class Data implements Serializable {
        public int totalPage;
        public List<SocialItem> socialList;
    }

    public static class SocialItem implements Serializable {
        public int socialid;
        public int status;
        public String title;
        public String content;
        public String analysis;
        public long createtime;
        public String username;
        public String thumb;
        public String img;
        public int count;
        public int userid;
        public int start;
    }
}
