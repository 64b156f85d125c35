package com.zennorel.aweclock.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Holds one reusable Bundle. Each filling method clears it first so keys from an earlier call do
 * not carry over.
 */
public class MyFirebaseAnalytics {

    private FirebaseAnalytics mFirebaseAnalytics;
    private Bundle params;

    /**
     * getInstance returns the shared per-app analytics instance.
     */
    public MyFirebaseAnalytics(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        params = new Bundle();
    }

    public void addClock() {
        mFirebaseAnalytics.logEvent(Events.ADD_CLOCK, null);
    }

    public void deleteClock() {
        mFirebaseAnalytics.logEvent(Events.DELETE_CLOCK, null);
    }

    public void addWidget() {
        mFirebaseAnalytics.logEvent(Events.ADD_WIDGET, null);
    }

    public void sendFeedBack(String feedbackMessage, String mailAddress) {
        // Cleared so that only the two feedback keys are present.
        params.clear();
        params.putString(MyFirebaseAnalytics.Params.FEEDBACK_MESSAGE, feedbackMessage);
        params.putString(MyFirebaseAnalytics.Params.FEEDBACK_MAIL_ADDRESS, mailAddress);
        mFirebaseAnalytics.logEvent(Events.SEND_FEEDBACK, params);
    }

    /**
     * Every value is passed as a string. Each argument goes under the Params key of the same name.
     */
    public void saveClock(String clockHandType, String clockHandSize, String clockBorderType, String clockBorderSize, String clockBorderColor,
                          String clockBackgroundType, String clockNumberType, String clockNumberSize, String clockNumberColor, String clockNumberDistance) {

        params.clear();
        params.putString(MyFirebaseAnalytics.Params.CLOCK_HAND_TYPE, clockHandType);
        params.putString(MyFirebaseAnalytics.Params.CLOCK_HAND_SIZE, clockHandSize);
        params.putString(MyFirebaseAnalytics.Params.CLOCK_BORDER_TYPE, clockBorderType);
        params.putString(MyFirebaseAnalytics.Params.CLOCK_BORDER_SIZE, clockBorderSize);
        params.putString(MyFirebaseAnalytics.Params.CLOCK_BORDER_COLOR, clockBorderColor);
        params.putString(MyFirebaseAnalytics.Params.CLOCK_BACKGROUND_TYPE, clockBackgroundType);
        params.putString(MyFirebaseAnalytics.Params.CLOCK_NUMBER_TYPE, clockNumberType);
        params.putString(MyFirebaseAnalytics.Params.CLOCK_NUMBER_SIZE, clockNumberSize);
        params.putString(MyFirebaseAnalytics.Params.CLOCK_NUMBER_COLOR, clockNumberColor);
        params.putString(MyFirebaseAnalytics.Params.CLOCK_NUMBER_DISTANCE, clockNumberDistance);
        mFirebaseAnalytics.logEvent(Events.SAVE_CLOCK, params);
    }

    public void setUserClockCount(String count) {
        mFirebaseAnalytics.setUserProperty(UserProperties.CLOCK_COUNT, count);
    }


    /**
     * Parameter keys. Firebase Analytics allows up to 40 characters in a parameter name: letters,
     * digits and underscores, starting with a letter.
     */
    public static class Params {
        /**
         * This is a custom parameter for the {@link Events#SEND_FEEDBACK} event.
         */
        public static final String FEEDBACK_MESSAGE = "feedback_message";

        /**
         * This is a custom parameter for the {@link Events#SEND_FEEDBACK} event.
         */
        public static final String FEEDBACK_MAIL_ADDRESS = "feedback_mail_address";

        /**
         * This is a custom parameter for the {@link Events#SAVE_CLOCK} event.
         */
        public static final String CLOCK_HAND_TYPE = "clock_hand_type";

        /**
         * This is a custom parameter for the {@link Events#SAVE_CLOCK} event.
         */
        public static final String CLOCK_HAND_SIZE = "clock_hand_size";

        /**
         * This is a custom parameter for the {@link Events#SAVE_CLOCK} event.
         */
        public static final String CLOCK_BORDER_TYPE = "clock_border_type";

        /**
         * This is a custom parameter for the {@link Events#SAVE_CLOCK} event.
         */
        public static final String CLOCK_BORDER_SIZE = "clock_border_size";

        /**
         * This is a custom parameter for the {@link Events#SAVE_CLOCK} event.
         */
        public static final String CLOCK_BORDER_COLOR = "clock_border_color";

        /**
         * This is a custom parameter for the {@link Events#SAVE_CLOCK} event.
         */
        public static final String CLOCK_BACKGROUND_TYPE = "clock_background_type";

        /**
         * This is a custom parameter for the {@link Events#SAVE_CLOCK} event.
         */
        public static final String CLOCK_NUMBER_TYPE = "clock_number_type";

        /**
         * This is a custom parameter for the {@link Events#SAVE_CLOCK} event.
         */
        public static final String CLOCK_NUMBER_SIZE = "clock_number_size";

        /**
         * This is a custom parameter for the {@link Events#SAVE_CLOCK} event.
         */
        public static final String CLOCK_NUMBER_COLOR = "clock_number_color";

        /**
         * This is a custom parameter for the {@link Events#SAVE_CLOCK} event.
         */
        public static final String CLOCK_NUMBER_DISTANCE = "clock_number_distance";
    }

    /**
     * Firebase Analytics allows up to 24 characters in a user property name.
     */
    public static class UserProperties {
        /**
         * This is a custom user property that describes the user's clock count.
         */
        public static final String CLOCK_COUNT = "clock_count";
    }

    /**
     * Event names. These follow the same 40-character rule and must not use the reserved
     * "firebase_" prefix.
     */
    public static class Events {
        /**
         * Event for the user sending feedback.
         */
        public static final String SEND_FEEDBACK = "send_feedback";

        /**
         * Event for saving a clock design.
         */
        public static final String SAVE_CLOCK = "save_clock";

        /**
         * Event for deleting a clock.
         */
        public static final String DELETE_CLOCK = "delete_clock";

        /**
         * Like the names above, these are plain lowercase words joined by underscores.
         */
        public static final String ADD_WIDGET = "add_widget";

        public static final String ADD_CLOCK = "add_clock";

    }
}
