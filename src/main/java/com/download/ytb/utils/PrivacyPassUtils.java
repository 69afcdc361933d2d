/*
 * Stores a password and an email together on the first line of the file v2mate.log in the default
 * download directory. savePassword overwrites the file. saveEmail only works after it, since it
 * reads that first line and appends the email. getPassword and getEmail split the line at index 4,
 * so the split assumes a four-character password. Each method returns false or null on any
 * exception.
 */
package com.download.ytb.utils;

import android.text.TextUtils;

import com.syrenor.spn.settings.MainPreference;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class PrivacyPassUtils {
    /**
     * Evaluated once when the class loads, so later changes to the download directory don't change
     * this path.
     */
    private static String path = MainPreference.INSTANCE.getDefaultDownloadDir() + "/v2mate.log";

    public static boolean savePassword(String password) {
        try {
            // Opening without append mode truncates the file, which drops any email saved earlier.
            FileOutputStream fos = new FileOutputStream(path);
            fos.write(password.getBytes());
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveEmail(String email) {
        try {
            // A missing file throws here and returns false, so savePassword must have run first.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            String line = br.readLine();
            br.close();
            // The email is joined to the existing line with no separator; for example, "1234" plus
            // "abc" gives "1234abc".
            line += email;
            byte[] bytes = line.getBytes();
            FileOutputStream fos = new FileOutputStream(path);
            fos.write(bytes);
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getPassword() {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            String line = br.readLine();
            br.close();
            if (!TextUtils.isEmpty(line)) {
                // For "1234abc" this gives "1234". A line shorter than four characters throws, and
                // the catch turns that into null.
                line = line.substring(0, 4);
                return line;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getEmail() {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            String line = br.readLine();
            br.close();
            if (!TextUtils.isEmpty(line)) {
                // For "1234abc" this gives "abc"; a line of exactly four characters gives "".
                line = line.substring(4, line.length());
                return line;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
