/*
 * Response model for a single daily article; its Data class is also the entry type of the list in
 * DayArticleList.
 */
package com.ralmeto.detective.model;

import java.io.Serializable;

public class DayArticle extends JsonModel implements Serializable {

    public Data data;

    public static class Data implements Serializable {
        public String analysis;
        public String dayid;
        public String content;
        public String title;
        public long createtime;

        public int count;

        public boolean isAnalysis;


    }
}
