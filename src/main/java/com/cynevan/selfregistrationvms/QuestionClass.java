/*
 * Mutable holder for one question and its answer. Fields start as 0, "" or an empty map, so
 * getters return non-null values unless a setter was given null.
 */
package com.cynevan.selfregistrationvms;

import java.util.HashMap;

public class QuestionClass {

    private int questionId = 0;
    private String question = "";
    private int seq = 0;
    private int setId = 0;
    private int typeId = 0;
    /**
     * setSelection stores the given map reference itself, so later changes to that map show here.
     */
    private HashMap<String, Boolean> selection = new HashMap<>();
    private String others = "";
    private String data = "";

    public QuestionClass() {}

    public void setQuestionId(int val) {
        questionId = val;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setTypeId(int val) {
        typeId = val;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setSetId(int val) {
        setId = val;
    }

    public int getSetId() {
        return setId;
    }

    public void setSeq(int val) {
        seq = val;
    }

    public int getSeq() { return seq; }

    public void setQuestion(String val) {
        question = val;
    }

    public String getQuestion() {
        return question;
    }

    public void setSelection(HashMap<String, Boolean> val) {
        selection = val;
    }

    public HashMap<String, Boolean> getSelection() { return selection; }

    public void setOthers(String val) {
        others = val;
    }

    public String getOthers() {
        return others;
    }

    /**
     * QuestionAdapter stores "Yes" or "No" here; any other value shows as unanswered.
     */
    public void setData(String val) {
        data = val;
    }

    public String getData() {
        return data;
    }

}
