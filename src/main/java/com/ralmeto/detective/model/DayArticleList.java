/*
 * Paged response whose entries reuse DayArticle.Data, so list items and single articles have one
 * shape.
 */
package com.ralmeto.detective.model;

import java.util.List;

public class DayArticleList extends JsonModel {

    public Data data;

    public static class Data {
        public List<DayArticle.Data> dayList;
        public int totalPage;
    }
}
