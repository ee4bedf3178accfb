package com.ralmeto.detective.View.alphatabs;

/**
 * Told which tab became selected.
 */
public interface OnTabChangedListner {
    void onTabSelected(int tabNum);
}
