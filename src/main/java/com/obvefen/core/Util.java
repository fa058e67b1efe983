package com.obvefen.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * Conversions of the values Gson reads from a reply, validators of what a user types, and the
 * helpers for locales and images.
 */
public class Util {

    private static final String TAG = "ObveFen.Util";

    /**
     * Gson reads every JSON number as a Double, so an id of 123 arrives as 123.0 and becomes
     * "123". A string passes unchanged and null stays null.
     */
    public static String makeID(Object id) {
        if (id instanceof Number) {
            final double value = ((Number) id).doubleValue();
            if (value == Math.rint(value) && !Double.isInfinite(value)) {
                return String.valueOf(((Number) id).longValue());
            }
        }
        return id == null ? null : id.toString();
    }

    public static int intValue(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return (int) Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static double doubleValue(Object value, double defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static boolean booleanValue(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            if ("true".equalsIgnoreCase((String) value)) {
                return true;
            }
            if ("false".equalsIgnoreCase((String) value)) {
                return false;
            }
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return defaultValue;
    }

    /**
     * Progress towards the goal in percent, at most 100; a goal of 0 or less gives 0.
     */
    public static double getProgressPercentage(int progress, int goal) {
        if (goal <= 0) {
            return 0;
        }
        return Math.min(100.0, progress * 100.0 / goal);
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPasswordValid(String password) {
        return password != null && !password.trim().isEmpty();
    }

    /**
     * Digits with an optional leading '+', and spaces, dashes, dots or parentheses between them:
     * 7 to 15 digits in all.
     */
    public static boolean isPhoneNumberValid(String phoneNumber) {
        if (phoneNumber == null || !phoneNumber.matches("\\+?[0-9 ().-]+")) {
            return false;
        }
        final int digits = phoneNumber.replaceAll("[^0-9]", "").length();
        return digits >= 7 && digits <= 15;
    }

    /**
     * Five digits, with an optional four-digit extension ("12345" or "12345-6789").
     */
    public static boolean isZipCodeValid(String zipCode) {
        return zipCode != null && zipCode.matches("\\d{5}(-\\d{4})?");
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * The locale as the server takes it, in Locale.toString() form: "en_US".
     */
    public static String getCustomLocale(Locale locale) {
        return locale.toString();
    }

    /**
     * Decodes the image at the uri through the session's context; null when it cannot.
     */
    public static Bitmap generateBitmap(Uri uri) {
        final Context context = Session.getSession().getApplicationContext();
        if (uri == null || context == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e(TAG, "Cannot decode " + uri, e);
            return null;
        }
    }

    /**
     * The bitmap as JPEG, in Base64 on one line, as it goes into a JSON body.
     */
    public static String convertBitmapToBase64String(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
