/*
 * Response model for a user; Data has its own status field, separate from the top-level status
 * inherited from JsonModel.
 */
package com.ralmeto.detective.model;

public class Login extends JsonModel {

    public Data data;

    public static class Data {
        public String thumb;
        public String username;
        public String userid;
        public int score;
        public int status;
    }
}
