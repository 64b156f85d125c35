package com.zennorel.aweclock.models;

/**
 * A feedback entry. Settings stores it with setValue, so each public field becomes a child.
 */
public class FeedbackData {

    public String text;
    public String mailAddress;
    public String date;

    public FeedbackData(String text, String mailAddress, String date) {
        this.text = text;
        this.mailAddress = mailAddress;
        this.date = date;
    }
}
