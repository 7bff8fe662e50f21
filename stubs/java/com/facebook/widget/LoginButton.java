// Stand-in for Facebook SDK 3's LoginButton: a plain Button with no login screen; a click opens
// the active Session as the local user of the stand-in's users-and-friends file.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

public class LoginButton extends Button {
    private static final String TAG = "LoginButton";

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new LoginClickListener());
    }

    public class LoginClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "login: session opened " + Session.openActiveSession().isOpened());
        }
    }
}
