package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * Stand-in for the nabinbhandari permissions library (not served by any registry). check calls
 * onGranted when every permission is already granted, else onDenied with the missing ones. It
 * shows no rationale and asks the user nothing.
 */
public class Permissions {

    public static class Options {
    }

    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        ArrayList<String> denied = new ArrayList<>();
        for (String p : permissions) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                denied.add(p);
        }
        if (denied.isEmpty())
            handler.onGranted();
        else
            handler.onDenied(context, denied);
    }
}
