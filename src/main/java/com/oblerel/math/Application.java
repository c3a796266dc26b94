/*
 * Process-wide Android application class whose startup runs only the platform's default onCreate.
 */
package com.oblerel.math;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
