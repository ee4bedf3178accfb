/*
 * Base class giving the response models here their top-level status and msg fields.
 */
package com.ralmeto.detective.model;

public class JsonModel {

    public int status;
    public String msg;

}
