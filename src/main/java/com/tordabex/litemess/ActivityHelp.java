package com.tordabex.litemess;

import android.app.Activity;
import android.os.Bundle;

/**
 * Help for users who can't log in, opened from the login screen.
 */
public class ActivityHelp extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
