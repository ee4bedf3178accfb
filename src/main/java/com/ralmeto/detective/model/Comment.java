/*
 * Response model for one page of comments, with the page count and a total count next to the list.
 */
package com.ralmeto.detective.model;

import java.util.ArrayList;

public class Comment extends JsonModel {

    public Data data;

    public static class Data {
        public int totalPage;
        public int count;
        public ArrayList<CommentItem> commentList;
    }

    public static class CommentItem {
        public long time;
        public String thumb;
        public String username;
        public String content;
        public String dayarticleid;
        public String reply;
        public String replayuser;
        /**
         * Both flags start as false when a reply omits them, since the initializers run in the
         * implicit no-arg constructor.
         */
        public boolean isStart = false;
        public boolean isStartDown = false;
        public int start;
        public int startdown;
        public int commentid;
        /**
         * Each item can hold nested CommentItem replies of the same shape, so comments form a tree
         * of any depth.
         */
        public ArrayList<CommentItem> chiidcom;
    }
}
