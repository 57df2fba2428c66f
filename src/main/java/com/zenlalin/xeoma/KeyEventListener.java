/*
 * Turns key events on the GL view into native key calls, run on the GL thread through queueEvent.
 * Key-down events send either a special key code or the key's Unicode character, and
 * multi-character events send each character in turn; other actions are left unhandled.
 */
package com.zenlalin.xeoma;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

class KeyEventListener implements View.OnKeyListener {
    private static final String LOG_TAG = "Key Event Listener";
    private GLSurfaceView glSurfaceView;


    KeyEventListener(GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
    }


    @Override
    public boolean onKey(View v, final int keyCode, KeyEvent event) {
        boolean handled = false;

        int action = event.getAction();

        // An ACTION_MULTIPLE event with an unknown key code carries a string instead of a key,
        // read with getCharacters.
        if (action == KeyEvent.ACTION_MULTIPLE && keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            final String keyCodes = event.getCharacters();

            Log.d(LOG_TAG, "Action Multiple: " + keyCodes);
            onMultipleKeysEvent(keyCodes);

            handled = true;
        }

        if (action == KeyEvent.ACTION_DOWN) {
            Log.d(LOG_TAG, "Action Down: " + keyCode);
            // Back, Enter and Delete go as raw key codes flagged special; any other key sends
            // getUnicodeChar, which is 0 for keys without a character.
            if ((keyCode == KeyEvent.KEYCODE_BACK) ||
                    (keyCode == KeyEvent.KEYCODE_ENTER) ||
                    (keyCode == KeyEvent.KEYCODE_DEL)) {
                onKeyEvent(keyCode, true);
            } else {
                onKeyEvent(event.getUnicodeChar(), false);
            }

            handled = true;
        }

        // Up events return false, so they stay unconsumed.
        return handled;
    }

    private void onKeyEvent(final int keyCode, final boolean isSpecialKeyCode) {
        this.glSurfaceView.queueEvent(
                new Runnable() {
                    @Override
                    public void run() {
                        nativeOnKey(keyCode, isSpecialKeyCode);
                    }
                }
        );
    }

    private void onMultipleKeysEvent(final String keyCodes) {
        this.glSurfaceView.queueEvent(
                new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < keyCodes.length(); i++) {
                            // Each UTF-16 char is sent separately, so a character outside the
                            // Basic Multilingual Plane arrives as two calls.
                            nativeOnKey(keyCodes.charAt(i), false);
                        }
                    }
                }
        );
    }

    public native void nativeOnKey(int code, boolean isSpecialKeyCode);
}
