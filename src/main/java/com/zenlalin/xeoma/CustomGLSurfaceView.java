/*
 * Hosts the OpenGL surface drawn by CustomRenderer and forwards input to native code. Touches,
 * long presses and keyboard height are captured on the UI thread and passed through queueEvent, so
 * the native calls run on the GL thread, while key events go through KeyEventListener. It also
 * gives native code clipboard access for text and image URIs, sharing of a Base64 image as a JPEG
 * through the media store, and link opening, with each failure logged rather than thrown.
 */
package com.zenlalin.xeoma;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.ByteArrayOutputStream;

public class CustomGLSurfaceView extends GLSurfaceView{
    private final String TAG = "Custom GL Surface View";
    private GestureDetector gestureDetector;
    private ClipboardManager clipboardManager = null;
    private Activity activity;

    public CustomGLSurfaceView(final Activity activity) {
        super(activity);

        this.activity = activity;

        setRenderer(new CustomRenderer());
        // Frames are drawn only when a render is requested or the surface changes, not
        // continuously.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        initGestureDetector();

        setOnKeyListener(new KeyEventListener(this));

        // This may be null; every clipboard method checks it and then returns an empty result or
        // does nothing.
        clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(
                getContext(),
                new GestureDetector.SimpleOnGestureListener(){
                    @Override
                    public void onLongPress(MotionEvent event) {
                        Log.v("Gesture Detector", "Long press detected");
                        // Raw screen coordinates are taken here and made window-relative on the GL
                        // thread; for example, a raw y of 500 with a visible frame top of 72
                        // becomes 428.
                        final int xCoord = (int) event.getRawX();
                        final int yCoord = (int) event.getRawY();
                        final int pointerId = event.getPointerId(event.getActionIndex());

                        queueEvent(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Rect windowRect = getWindowVisibleRect();
                                        // The argument 1 marks a long press; plain touches send 0
                                        // with their own action.
                                        nativeOnMouseEvent(
                                                MotionEvent.ACTION_DOWN,
                                                1,
                                                xCoord - windowRect.left,
                                                yCoord - windowRect.top,
                                                pointerId
                                        );
                                    }
                                }
                        );
                    }
                }
        );
    }



    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // TYPE_NULL puts the soft keyboard in its restricted mode, where it sends key events, and
        // those reach KeyEventListener.
        outAttrs.inputType = InputType.TYPE_NULL;
        outAttrs.imeOptions =  EditorInfo.IME_ACTION_DONE;

        return new BaseInputConnection(this, false);
    }

    private Rect getWindowVisibleRect() {
        Rect result = new Rect();

        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(result);

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both the base handler and the detector see every event, so a held finger yields the
        // touch's own ACTION_DOWN and later a second, long-press ACTION_DOWN.
        super.onTouchEvent(event);

        gestureDetector.onTouchEvent(event);

        final int action = event.getActionMasked();
        int pointerCount = event.getPointerCount();

        // A multi-touch move sends one event per pointer. Every other action reports only the
        // pointer at the action index, with that pointer's coordinates.
        if (action == MotionEvent.ACTION_MOVE && pointerCount > 1) {

            for (int i = 0; i < pointerCount; i++) {
                final int pointerId = event.getPointerId(i);
                // getX and getY are relative to this view, unlike the raw coordinates of the long
                // press, and they are truncated to int.
                final int xCoord = (int) event.getX(i);
                final int yCoord = (int) event.getY(i);

                queueEvent(
                        new Runnable() {
                            @Override
                            public void run() {
                                nativeOnMouseEvent(action, 0, xCoord, yCoord, pointerId);
                            }
                        }
                );
            }
        } else {
            final int pointerId = event.getPointerId(event.getActionIndex());
            final int xCoord = (int) event.getX(event.getActionIndex());
            final int yCoord = (int) event.getY(event.getActionIndex());

            queueEvent(
                    new Runnable() {
                        @Override
                        public void run() {
                            nativeOnMouseEvent(action, 0, xCoord, yCoord, pointerId);
                        }
                    }
            );
        }

        // Always consumes the event, so the rest of the gesture keeps arriving.
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Every measure pass queues a report of the current keyboard height to native code.
        queueEvent(
                new Runnable() {
                    @Override
                    public void run() {
                        nativeOnIMEShow(getKeyboardHeight());
                    }
                }
        );

    }

    /**
     * Height of the decor view minus the bottom of the visible frame; for example, 2000 with a
     * bottom of 1200 gives 800, and the result is 0 when nothing covers the bottom.
     */
    private int getKeyboardHeight() {
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);

        return activity.getWindow().getDecorView().getHeight() - r.bottom;
    }

    public String getTextFromClipboard () {
        // Only the first clip item's text is read; a missing manager, no clip, no items, a
        // non-text item or any exception all yield an empty string.
        String result = "";

        if (clipboardManager != null) {
            try {
                ClipData clipboardData = clipboardManager.getPrimaryClip();

                if (clipboardData != null) {
                    if (clipboardData.getItemCount() > 0) {
                        CharSequence charSequence = clipboardData.getItemAt(0).getText();

                        if (charSequence != null) {
                            result = charSequence.toString();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "ERROR get text from clipboard. " + e.getLocalizedMessage());
            }
        }

        return result;
    }

    public void setTextToClipboard(String text) {
        if (clipboardManager != null) {
            try {
                // The text doubles as the clip label.
                ClipData clipData = ClipData.newPlainText(text, text);
                clipboardManager.setPrimaryClip(clipData);
            } catch (Exception e) {
                Log.e(TAG, "ERROR set text to clipboard: " + text + ". " + e.getLocalizedMessage());
            }
        }
    }
    
    /**
     * Returns the string form of the first clip item's URI, or an empty string when there is none;
     * no bitmap is read.
     */
    public String getImageBitmapFromClipboard () {
        Uri uri = getImageFromClipboard();
        String result = "";

        if(uri != null) {
            result = uri.toString();
        }

        return result;
    }

    /**
     * Uses the same checks as getTextFromClipboard but returns the first item's URI, or null.
     */
    public Uri getImageFromClipboard () {
        Uri uri = null;

        if (clipboardManager != null) {
            try {
                ClipData clipboardData = clipboardManager.getPrimaryClip();

                if (clipboardData != null) {
                    if (clipboardData.getItemCount() > 0) {
                        Uri itemUri = clipboardData.getItemAt(0).getUri();

                        if (itemUri != null) {
                            uri = itemUri;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "ERROR get text from clipboard. " + e.getLocalizedMessage());
            }
        }

        return uri;
    }

    /**
     * Decodes the Base64 string to a bitmap, stores it through getImageUri and puts the resulting
     * content URI on the clipboard; any exception, including invalid Base64, is only logged.
     */
    public void setImageToClipboard (final String base64Image) {
        if (clipboardManager != null) {
            try {
                byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

                Uri uri = getImageUri(getContext(), bitmap);
                ClipData clip = ClipData.newUri(getContext().getContentResolver(), "URI", uri);
                clipboardManager.setPrimaryClip(clip);
            } catch (Exception e) {
                Log.e(TAG, "ERROR set URI to clipboard: " +  e.getLocalizedMessage());
            }
        }
    }

    public Uri getImageUri(Context context, Bitmap bitmap) {
        String path = "";

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            // The media store copy supplies the returned URI string, which can be null and is
            // handled below.
            path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null);
        } catch (Exception e) {
            Log.e(TAG, "ERROR get image uri:  " + e.getLocalizedMessage());
            path = "";
        }

        // On failure, thrown or a null path from the media library, this parses an empty path, so
        // callers get an empty Uri rather than null.
        return Uri.parse(path != null ? path : "");
    }

    /**
     * Decoding runs outside the try, so invalid Base64 throws IllegalArgumentException to the
     * caller; only the activity launch is guarded. The chooser lets the user pick the receiving
     * app.
     */
    public void sendImageToAnotherApp (final String base64Image) {
        Intent sendIntent = new Intent();

        sendIntent.setAction(Intent.ACTION_SEND);

        byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        sendIntent.putExtra(Intent.EXTRA_STREAM, getImageUri(getContext(), bitmap));
        sendIntent.setType("image/jpeg");

        Intent shareIntent = Intent.createChooser(sendIntent, null);

        try {
            activity.startActivity(shareIntent);
        } catch (Exception e) {
            Log.e(TAG, "ERROR Send To Another App: ");
        }
    }

    public void openURL(final String url) {
        try {
            // Exceptions, such as no app handling the link, are logged with the URL.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.e(TAG, "ERROR Open URL: " + url + ". " + e.getLocalizedMessage());
        }
    }

    /**
     * Every call shown here reaches this through queueEvent on the GL thread; isLongPress is 1
     * from the gesture detector and 0 from plain touches.
     */
    public native void nativeOnMouseEvent(int action, int isLongPress, int x, int y, int pointerId);

    /**
     * imeHeight is the pixel value from getKeyboardHeight.
     */
    public native void nativeOnIMEShow(int imeHeight);
}
