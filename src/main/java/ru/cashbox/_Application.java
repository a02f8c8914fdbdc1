/*
 * Keeps one AppDatabase for the whole process; activities, workers and tests reach it through
 * getDatabase() and open it themselves.
 */
package ru.cashbox;

import android.app.Application;

import unnamed.AppDatabase;

/**
 * The app's Application: it holds the one AppDatabase, which callers open when they need it.
 */
public class _Application extends Application {

    private final AppDatabase database = new AppDatabase(0);

    public AppDatabase getDatabase() {
        return database;
    }
}
