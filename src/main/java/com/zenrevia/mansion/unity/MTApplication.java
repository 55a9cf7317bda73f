/*
 * Application subclass that installs multidex support as soon as its base context is attached.
 */
package com.zenrevia.mansion.unity;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class MTApplication extends Application{

    protected void attachBaseContext(Context base){
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
