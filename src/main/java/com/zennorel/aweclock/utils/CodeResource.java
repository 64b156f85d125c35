package com.zennorel.aweclock.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Small helpers shared by the screens.
 */
public class CodeResource {

    /**
     * True only when the connectivity service reports a connected network.
     */
    public static boolean checkInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A new unique name on each call, used for uploaded files.
     */
    public static String getRandomName() {
        return UUID.randomUUID().toString();
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * The first device account whose name is an e-mail address, or "" when there is none.
     */
    public static String getMailAddress(Context context) {
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
                return account.name;
        }
        return "";
    }

    public static String getDate() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date());
    }
}
