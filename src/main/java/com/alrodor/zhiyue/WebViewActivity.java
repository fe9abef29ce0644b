/*
 * Hosts a single web page in a WebView, with a load timeout, an error page with a retry button,
 * file-upload support and a JavaScript bridge for sharing. Every load goes through openUrl, which
 * shows the WebView and arms a background timer thread. The page reaching 100% progress disarms
 * the timer, and a page error or an expired timer swaps in the error page. The timer thread and
 * the UI thread communicate only through volatile flags and the shared Handler, which also carries
 * JavaScript share calls onto the UI thread.
 */
package com.alrodor.zhiyue;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alrodor.jialian.BaseShareActivity;
import com.alrodor.jialian.CustomProgressUtil;

public class WebViewActivity extends BaseShareActivity {
    private WebView webView;
    private LinearLayout webLoadingErrorPage;
    /**
     * Read from the launching intent's "url" extra, so that intent must carry extras with this
     * key.
     */
    String _url;
    private Button btnReload;
    /**
     * Pending upload callback for the single-Uri path (request code 19); non-null means a chooser
     * is still open.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ImageView img;
    ProgressBar pb;
    // file chooser callback (API 21+)
    ValueCallback<Uri[]> _filePathCallback;

    /**
     * Created with the activity on the UI thread, so anything posted here, from the timer thread
     * or from JavaScript, runs on the UI thread.
     */
    Handler handler = new Handler();

    WebLoadingTimeoutTask timeoutTask = null;
    /**
     * Set false when a load is armed and true once it completes or has been treated as failed, so
     * the timeout fires the error page at most once per load.
     */
    boolean urlLoadingFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_layout);
        _url = getIntent().getExtras().getString("url");

        webView = findViewById(R.id.webview_webview);
        webLoadingErrorPage = findViewById(R.id.web_loading_error_page);
        btnReload=findViewById(R.id.btn_reload);
        img= findViewById(R.id.account_btn_back);
        pb= findViewById(R.id.pb);

        pb.setMax(100);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // The blocking dialog stays up until onProgressChanged reports 100.
        CustomProgressUtil.show(WebViewActivity.this, "加载中", false, null);

        // Pages reach JsObject as window.androidInterface; JavaScript is enabled above so they can
        // call it.
        webView.addJavascriptInterface(new JsObject(this, handler), "androidInterface");

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The method returns true for every link, so the WebView never navigates by
                // itself. Phone links go to the dialer, http and https go through openUrl to
                // re-arm the timeout, and any other scheme is dropped.
                if(url.startsWith("tel:")){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(WebViewActivity.this, "Cannot open dialer", Toast.LENGTH_LONG).show();
                    }
                }else if(url.startsWith("http:") || url.startsWith("https:") ) {
                    openUrl(url);
                }
                return true;
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the WebView with the error page; its retry button calls reload().
                loadErrorPage();
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pb.setProgress(newProgress);
                // Completion disarms the timeout and closes the dialog. On the fixed set of
                // top-level shop pages the back image is hidden, and on any other page it is
                // shown.
                if (newProgress == 100) {
                    pb.setVisibility(View.INVISIBLE);
                    setLoadingDone();
                    CustomProgressUtil.dismissProgressDialog();
                    String url=webView.getUrl();
                    Log.e("tree url",url+"");
                    if(url.equals("http://www.mall.example/index.php?c=index")||url.equals("http://www.mall.example/index.php?c=index&m=get_category_list")
                            ||url.equals("http://www.mall.example/index.php?c=score_search")||url.equals("http://www.mall.example/")
                            ||url.equals("http://www.mall.example/index.php?c=cart")||url.equals("http://www.mall.example/index.php?c=orderlist")){
                        img.setVisibility(View.GONE);
                    }else{
                        img.setVisibility(View.VISIBLE);
                    }
                } else {
                    pb.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // The WebView accepts only one pending chooser, so an earlier unanswered callback
                // is cancelled with null before the new one is stored.
                if(_filePathCallback != null) {
                    _filePathCallback.onReceiveValue(null);
                    _filePathCallback = null;
                }
                _filePathCallback = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, 20);
                } catch (ActivityNotFoundException e) {
                    // Clearing the callback and returning false tells the WebView no chooser
                    // opened, so it does not wait for a result.
                    _filePathCallback = null;
                    Toast.makeText(WebViewActivity.this, "Cannot open file chooser", Toast.LENGTH_LONG).show();
                    return false;
                }

                return true;
            }
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                // While a chooser from this path is pending, further requests are ignored. The
                // same guard and intent appear in all three overloads, which differ only in the
                // parameters they accept.
                if(mUploadMessage == null){
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    WebViewActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 19);
                }
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                if(mUploadMessage == null) {
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    WebViewActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 19);
                }
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                if(mUploadMessage == null) {
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    WebViewActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 19);
                }
            }

        });
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reload();
                CustomProgressUtil.show(WebViewActivity.this, "加载中", false, null);
            }
        });
        // The timer thread must exist before openUrl below, because openUrl calls
        // setWebLoadingTimeout, which uses timeoutTask.
        timeoutTask = new WebLoadingTimeoutTask(this, handler);
        timeoutTask.start();

        webView.addJavascriptInterface(new JsObject(this, handler), "androidInterface");

        openUrl(_url);
    }
    /**
     * Every load starts here. It hides the error page, cancels any load in progress and arms a
     * 30-second timeout. An empty url reloads the current page instead of loading a new one.
     */
    public void openUrl(String url){
        webView.setVisibility(View.VISIBLE);
        webLoadingErrorPage.setVisibility(View.GONE);
        webView.stopLoading();
        setWebLoadingTimeout(30*1000);
        if(!url.equals("")){
            webView.loadUrl(url);
        }else{
            webView.reload();
        }
    }
    /**
     * Stopping the load first keeps a late finish from racing the swap to the error page.
     */
    public void loadErrorPage(){
        webView.stopLoading();
        webView.setVisibility(View.GONE);
        webLoadingErrorPage.setVisibility(View.VISIBLE);
    }
    public void reload(){
        openUrl("");
    }
    /**
     * Steps back in history, or closes the activity when there is no history left.
     */
    public void goBack(){
        if(webView.canGoBack()){
            webView.goBack();
        }
        else{
            finish();
        }
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result still answers the callback, with null, so the page's file
        // input is released. Clearing the field afterwards re-enables the openFileChooser guard.
        if(requestCode == 19){
            if(mUploadMessage == null) return;
            Uri result = null;
            if(data != null && resultCode == Activity.RESULT_OK){
                result = data.getData();
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
        if (requestCode == 20 && null != _filePathCallback) {
            // parseResult turns the result code and intent into the Uri array the WebView expects,
            // giving null on cancel.
            _filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            _filePathCallback = null;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret=false;
        // The back key walks the page history first. Only when there is none does it fall through
        // to the default handling, which ends up in onBackPressed and the exit dialog.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            ret= true;
        }
        else{
            ret= super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    public void setWebLoadingTimeout(long timeout_ms)
    {
        // The flag is reset before the timer is armed, so an expiry can only act on the load that
        // armed it.
        urlLoadingFinished = false;
        timeoutTask.startTimer(timeout_ms);
    }
    public void setLoadingDone()
    {
        urlLoadingFinished = true;
        timeoutTask.stopTimer();
    }

    public void checkWebLoading()
    {
        // Runs on the UI thread, posted by the timer. If setLoadingDone already ran, it does
        // nothing.
        if(!urlLoadingFinished){
            urlLoadingFinished = true;
            loadErrorPage();
        }
    }

    /**
     * A polling timer thread that lives as long as the activity. It sleeps in 10 ms steps while
     * idle and counts 100 ms ticks while armed. The UI thread drives it only by setting the
     * volatile flags.
     */
    private final class WebLoadingTimeoutTask extends Thread{
        WebViewActivity activity = null;
        Handler handler = null;
        volatile boolean bExit = false;
        volatile boolean bStartTimer = false;
        volatile boolean bStopTimer = false;
        long timeout_ms;
        private WebLoadingTimeoutTask(WebViewActivity activity, Handler handler) {
            this.activity = activity;
            this.handler = handler;
            bExit = false;
        }
        public void startTimer(long timeout_ms){
            // Setting bStartTimer while a countdown is running makes it break out; the outer loop
            // then restarts the count with the new timeout_ms.
            bStartTimer = true;
            bStopTimer = false;
            this.timeout_ms = timeout_ms;
        }
        public void stopTimer(){
            bStopTimer = true;
        }
        public void exit(){
            bExit = true;
        }
        public void run(){
            try{
                while(true) {
                    // The flag is cleared before counting, so only a later startTimer can restart
                    // the count.
                    if (bStartTimer) {
                        bStartTimer = false;
                        long t = 0;
                        // For example, a 30000 ms timeout takes 300 ticks. A stop or restart
                        // breaks out early with t below timeout_ms, so nothing is posted, and a
                        // timeout of 0 posts at once.
                        while (t < timeout_ms) {
                            if (bExit) {
                                return;
                            }
                            if (bStartTimer || bStopTimer) {
                                break;
                            }
                            t += 100;
                            Thread.sleep(100);
                        }

                        if (t >= timeout_ms) {
                            // The expiry is handed to the UI thread because checkWebLoading
                            // touches views.
                            handler.post(new Runnable() {
                                public void run() {
                                    activity.checkWebLoading();
                                }
                            });
                        }
                    } else {
                        if (bExit) {
                            return;
                        }
                        Thread.sleep(10);
                    }
                }
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void onDestroy(){
        // The thread notices the flag within one sleep step and returns, so it does not outlive
        // the activity for long.
        timeoutTask.exit();
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        exitDialog();
    }
    /**
     * Confirming sends the user to the home screen rather than finishing the activity, so the page
     * stays in its task. The dialog cannot be dismissed except by its buttons.
     */
    protected void exitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("确定要退出？");
        builder.setPositiveButton("是的",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.addCategory(Intent.CATEGORY_HOME);
                        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(home);
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }



    private final class JsObject {
        WebViewActivity activity = null;
        Handler handler = null;
        private JsObject(WebViewActivity activity, Handler handler) {
            this.activity = activity;
            this.handler = handler;
        }
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void share( final String content, final String imageUrl, final String title, final String targetUrl){
            // Bridge calls arrive on a WebView thread, not the UI thread, so the share is posted
            // to the UI-thread handler before it reaches the activity.
            handler.post(new Runnable() {
                public void run() {
                    activity.share(content,imageUrl,title,targetUrl);
                    Log.e("tree","content"+ content);
                    Log.e("tree","imageUrl"+ imageUrl);
                    Log.e("tree","title"+ title);
                    Log.e("tree","targetUrl"+ targetUrl);
                }
            });
        }

    }
}
