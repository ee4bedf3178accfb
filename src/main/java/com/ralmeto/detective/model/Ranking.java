/*
 * Ranking reply whose data is a list of user records shaped like Login.Data, not a single object.
 */
package com.ralmeto.detective.model;

import java.util.List;

public class Ranking extends JsonModel {


    public List<Login.Data> data;

}
