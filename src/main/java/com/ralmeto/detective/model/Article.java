/*
 * Response model for a paged article list: status and msg come from JsonModel, then data holds
 * totalPage and the items. Every level is Serializable, so an instance can be put into a Bundle.
 */
package com.ralmeto.detective.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Article extends JsonModel implements Serializable {

    public Data data;

    public static class Data implements Serializable {
        public int totalPage;
        public ArrayList<ArticleItem> list;
    }

    public static class ArticleItem implements Serializable {
        public int id;
        public String imgurl;
        public String content;
        public String answers;
        public String analysis;
        public int difficulty;
    }
}
