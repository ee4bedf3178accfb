/*
 * Holds a list of answer strings and one int named answer, with no logic.
 */
package com.ralmeto.detective.model;

import java.util.List;

public class Answers {
    public List<String> answers;
    public int answer;
}
