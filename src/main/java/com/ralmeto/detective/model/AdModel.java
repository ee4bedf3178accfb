/*
 * Plain data holder with four public int fields and no logic of its own.
 */
package com.ralmeto.detective.model;

public class AdModel {
    public int csj_ad;
    public int gdt_ad;
    public int huawei;

    public int shenhe;

}
