/*
 * Stores string and map data per SMVaultClass. Maps become JSON through Gson. Strings are
 * encrypted with DES, Base64-encoded and written under one key in a SharedPreferences file named
 * after the vault class. Reading reverses these steps with a key built the same way, so saving and
 * reading must use the same class. Failures in either direction are logged and swallowed: nothing
 * is written, or null is returned. One shared instance is created lazily from the first context
 * passed in.
 */
package com.obvefen.core.identity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.obvefen.core.Session;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Vault {
    /** Tag to print objects of this class */
    private static final String TAG                 = "ObveFen.Vault";
    /** Different vault classes for different data sets to be saved */
    public static enum SMVaultClass {
        /**
         * Each constant's name serves as both the preferences file name and the source of its DES
         * key, so renaming a constant strands data saved under the old name.
         */
        SMVaultClassUnknown,
        SMVaultClassOAuthDefaults,
        /**
         * Most recent access token received from the server (persisted until replaced)
         */
        SMVaultClassOAuthToken,
        SMVaultClassOAuthLoginSessionCookie
    }
    private static final String kVaultPrefKey       = "kVaultPrefKey";
    /** The preference key under which the encrypted JSON is stored */
    private static final String kVaultJson          = "kVaultJson";
    private Session _session = Session.getSession();
    /** The JSON parser to serialize and deserialize stored payloads */
    public Gson                 _gson = new Gson();
    /** Keeps track of the application context */
    private final Context appContext;
    /** Holds the single instance of this class */
    private static Vault vault;

    public Vault(Context context) {
        appContext = context;
    }

    /** Saves a map as encrypted JSON */
    public void saveMap(SMVaultClass vaultClass, Map info) {
        // A null map serializes to the JSON text "null", which is saved and reads back as null.
        String jsonStr = _gson.toJson(info, Map.class);
        if (jsonStr != null) {
            saveString(vaultClass, jsonStr);
        }
    }

    /** Reads a stored map */
    public Map readMap(SMVaultClass vaultClass) {
        String decodedString = readString(vaultClass);
        // Gson yields null for a null string, so a missing entry reads as null. Untyped JSON
        // numbers come back as Double, so callers convert numeric entries, as OauthToken does with
        // Util.intValue.
        return _gson.fromJson(decodedString, HashMap.class);
    }

    /** Encrypts and saves a string */
    public void saveString(SMVaultClass vaultClass, String str) {
        if (str != null) {
            try {
                Cipher cipher = null;

                // The key material is the vault class name in UTF-8, and readString derives the
                // same key, so the two must stay in step.
                DESKeySpec keySpec = new DESKeySpec(classToString(vaultClass).getBytes("UTF8"));
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                SecretKey key = keyFactory.generateSecret(keySpec);
                cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.ENCRYPT_MODE, key);

                // Uses the platform default charset, matched by new String in readString; changing
                // only one side would corrupt non-ASCII text.
                byte[] cleartext = str.getBytes();
                byte[] ciphertext = cipher.doFinal(cleartext);

                String encoded = new String(Base64.encode(ciphertext, Base64.DEFAULT));

                SharedPreferences sharedPreferences = appContext.getSharedPreferences(vaultClass.toString(),
                        Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                    prefsEditor.putString(kVaultJson, encoded);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so an immediate readString sees the new value.
                    prefsEditor.apply();
                }
            } catch (Exception e) {
                Log.e(TAG, "issue", e);
            }
        }
    }

    /** Reads and decrypts a stored string */
    public String readString(SMVaultClass vaultClass) {
        try {
            SharedPreferences sharedPreferences = appContext.getSharedPreferences(vaultClass.toString(),
                    Context.MODE_PRIVATE);
            // With no stored entry, decryption is skipped and null is returned.
            String encodedString = sharedPreferences.getString(kVaultJson, null);
            if (encodedString != null) {
                byte[] encryptionData = Base64.decode(encodedString, Base64.DEFAULT);
                DESKeySpec keySpec = new DESKeySpec(classToString(vaultClass).getBytes("UTF8"));
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                SecretKey key = keyFactory.generateSecret(keySpec);
                Cipher cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte[] decodedData = cipher.doFinal(encryptionData);

                return new String(decodedData);
            }
        } catch (Exception e) {
            Log.e(TAG, "issue", e);
        }

        return null;
    }

    /** Removes the saved data */
    public void remove(SMVaultClass vaultClass) {
        SharedPreferences sharedPreferences = appContext
                .getSharedPreferences(vaultClass.toString(), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Clears the whole preferences file for this class, which holds only the one entry.
            sharedPreferences.edit().clear().apply();
        }
    }

    /** Singleton Vault instance */
    public static Vault instance(Context context) {
        // The first context passed in is kept; later calls ignore their argument.
        if (vault == null) {
            vault = new Vault(context);
        }
        return vault;
    }

    private String classToString(SMVaultClass vaultClass) {
        return vaultClass.toString();
    }
}
