/*
 * Shares a page as plain text through the system chooser, so any app that accepts text can receive
 * it.
 */
package com.alrodor.jialian;

import android.app.Activity;
import android.content.Intent;

public class BaseShareActivity extends Activity {

    public void share(String content, String imageUrl, String title, String targetUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Text, target link and image link go on separate lines in that order; the image goes only
        // as its URL text because the type is text/plain.
        intent.putExtra(Intent.EXTRA_TEXT, content + "\n" + targetUrl + "\n" + imageUrl);
        startActivity(Intent.createChooser(intent, title));
    }
}
