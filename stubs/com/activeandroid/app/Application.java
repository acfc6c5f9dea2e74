// Stand-in for the ActiveAndroid library (not served by any registry), written from the app's calls.
package com.activeandroid.app;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the database in onCreate, as the <application> meta-data of the manifest says:
 * AA_DB_NAME (file name), AA_DB_VERSION (int) and AA_MODELS (comma-separated fully qualified
 * model class names, each given a table).
 */
public class Application extends android.app.Application {

    private static final String DB_NAME = "AA_DB_NAME";
    private static final String DB_VERSION = "AA_DB_VERSION";
    private static final String MODELS = "AA_MODELS";

    /**
     * ActiveAndroid's Application also disposes the database in onTerminate; this stub does not.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Bundle metaData;
        try {
            metaData = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Cannot read the manifest meta-data", e);
        }
        if (metaData == null) {
            metaData = new Bundle();
        }
        Cache.initialize(this, databaseName(metaData), databaseVersion(metaData), models(metaData));
    }

    @SuppressWarnings("deprecation")
    private static String databaseName(Bundle metaData) {
        Object name = metaData.get(DB_NAME);
        // ActiveAndroid falls back to Application.db when AA_DB_NAME is missing; this stub throws
        // instead.
        if (name == null || name.toString().trim().isEmpty()) {
            throw new IllegalStateException("The manifest has no " + DB_NAME + " meta-data");
        }
        return name.toString().trim();
    }

    /**
     * aapt may give the value as an int or as a string; a missing value means version 1.
     */
    @SuppressWarnings("deprecation")
    private static int databaseVersion(Bundle metaData) {
        Object version = metaData.get(DB_VERSION);
        if (version instanceof Number) {
            return ((Number) version).intValue();
        }
        if (version != null) {
            return Integer.parseInt(version.toString().trim());
        }
        return 1;
    }

    @SuppressWarnings("deprecation")
    private List<Class<? extends Model>> models(Bundle metaData) {
        List<Class<? extends Model>> models = new ArrayList<Class<? extends Model>>();
        Object names = metaData.get(MODELS);
        // Without AA_MODELS, ActiveAndroid scans the app's classes for Model subclasses; this stub
        // requires the list.
        if (names == null) {
            throw new IllegalStateException("The manifest has no " + MODELS + " meta-data");
        }
        for (String name : names.toString().split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            Class<?> type;
            try {
                type = Class.forName(name, true, getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(MODELS + " names a missing class: " + name, e);
            }
            if (!Model.class.isAssignableFrom(type)) {
                throw new IllegalStateException(MODELS + " names a class that is not a Model: " + name);
            }
            models.add(type.asSubclass(Model.class));
        }
        return models;
    }
}
