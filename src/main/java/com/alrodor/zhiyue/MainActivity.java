/*
 * Launcher screen with no UI of its own: it opens the web screen on the mall home URL and
 * finishes.
 */
package com.alrodor.zhiyue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", "http://www.mall.example/");
        startActivity(intent);
        // Finishing takes it off the back stack, so Back never returns here.
        finish();
    }
}
