/*
 * Holds one string for the whole app process, exposed read-only through getString().
 */
package com.ixvavo.keyes_arm_car;

import android.app.Application;

/**
 * The app's Application. MainActivity sends "1" to the car at start when getString() is "1".
 */
public class MyApplication extends Application {

    private String string;

    public String getString() {
        return string;
    }
}
