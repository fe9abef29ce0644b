/*
 * Shows one web page in an in-app browser with JavaScript, zoom and DOM storage on, starting from
 * the "url" extra of the launching intent. Every load goes through openUrl, which starts a
 * 30-second countdown on a background thread. When onProgressChanged reaches 100, setLoadingDone
 * stops the countdown. If the countdown ends first, it posts checkWebLoading to the main thread
 * through the shared Handler, which replaces the web view with the error page. Page file-upload
 * requests go to external pickers and are answered in onActivityResult by request code 19 or 20,
 * and page scripts can call share through the JavaScript bridge.
 */
package com.alrodor.jialian;

import android.annotation.TargetApi;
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

public class WebViewActivity extends BaseShareActivity {
    private WebView webView;
    private Button btnReload;
    private ImageView img;
    private LinearLayout webLoadingErrorPage;
    /**
     * Pending callback for the single-Uri openFileChooser path (request code 19); while it is
     * non-null, further requests on that path are ignored until onActivityResult clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    String _url;
    ProgressBar pb;
    /**
     * Pending callback for onShowFileChooser (request code 20); a new request first answers the
     * old one with null.
     */
    ValueCallback<Uri[]> _filePathCallback;
    /**
     * Created on the main thread, so runnables posted from the timer thread and the JavaScript
     * bridge run where the WebView and other views may be touched.
     */
    Handler handler = new Handler();
    WebLoadingTimeoutTask timeoutTask = null;
    /**
     * Cleared when a load starts; set when progress reaches 100 or a timeout has already shown the
     * error page, so checkWebLoading acts at most once per load.
     */
    boolean urlLoadingFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        // The launching intent must carry a "url" string; an empty string makes openUrl reload
        // instead of load.
        _url = getIntent().getExtras().getString("url");
        webView = findViewById(R.id.webview_webview);
        webLoadingErrorPage = findViewById(R.id.web_loading_error_page);
        btnReload = findViewById(R.id.btn_reload);
        img = findViewById(R.id.account_btn_back);
        pb = findViewById(R.id.pb);
        // WebChromeClient reports progress as 0–100, so the bar's max matches it directly.
        pb.setMax(100);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //显示加载进度条
        CustomProgressUtil.show(WebViewActivity.this, "加载中", false, null);

        // Lets page scripts call androidInterface.share(...), which JsObject hands to the main
        // thread.
        webView.addJavascriptInterface(new JsObject(WebViewActivity.this, handler), "androidInterface");
        //设置webview的cache模式
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        //开启DomStorage缓存
        webView.getSettings().setDomStorageEnabled(true);
        //webView返回
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goBack();// 返回前一个页面

            }
        });

        // Every navigation is consumed (return true): tel: links go to the dialer, http and https
        // links go through openUrl, and any other scheme is dropped without loading.
        webView.setWebViewClient(new WebViewClient() {  // 当点击链接时,希望覆盖而不是打开新窗口
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:"))//判断url
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(WebViewActivity.this, "Cannot open dialer", Toast.LENGTH_LONG).show();
                    }
                }
                else if(url.startsWith("http:")||url.startsWith("https:"))
                {
                    // Going through openUrl instead of letting WebView navigate hides the error
                    // page and restarts the 30-second countdown for the new page.
                    openUrl(url); //加载新的url
                }
                return true; // 返回true,代表事件已处理,事件流到此终止
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any reported error swaps in the error page, whose reload button calls reload().
                loadErrorPage();
            }
        });
        webView.setWebChromeClient(new WebChromeClient()
        {
            //监听页面加载进度
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pb.setProgress(newProgress);
                //加载完成隐藏掉进度条
                if (newProgress == 100)
                {
                    pb.setVisibility(View.INVISIBLE);
                    // Progress 100 counts as a finished load: it stops the countdown and dismisses
                    // the loading dialog shown at start or by the reload button.
                    setLoadingDone();
                    CustomProgressUtil.dismissProgressDialog();


                    //判断页面网址隐藏返回按钮
                    String url = webView.getUrl();
                 Log.e("tree url",""+url);
                    // The back arrow is hidden on the listed top-level pages and shown everywhere
                    // else. The match is exact string equality, so a URL with one extra parameter
                    // counts as a different page.
                    if(url.equals("http://www.shop.example/index.php?c=index")|| url.equals("http://www.shop.example/index.php?c=index&m=get_category_list")){
                        img.setVisibility(View.GONE);
                    }
                    else if(url.equals("http://www.shop.example/index.php?c=score_search")){
                        img.setVisibility(View.GONE);
                    }
                    else if(url.equals("http://www.shop.example/")){
                        img.setVisibility(View.GONE);
                    }
                    else if(url.equals("http://www.shop.example/index.php?c=cart")){
                        img.setVisibility(View.GONE);
                    }
                    else if(url.equals("http://www.shop.example/index.php?c=orderlist")){
                        img.setVisibility(View.GONE);
                    }
                    else
                    {
                        img.setVisibility(View.VISIBLE);
                    }
                }else
                {
                    pb.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(
                    WebView mWebView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // WebView keeps only one chooser request pending, so the previous callback is
                // released with null before the new one is stored.
                if(_filePathCallback != null) {
                    _filePathCallback.onReceiveValue(null);
                    _filePathCallback = null;
                }
                _filePathCallback = filePathCallback;

                boolean bDone = true;
                Intent intent = fileChooserParams.createIntent();
                try {
                    // The picked files come back to onActivityResult under code 20, where
                    // FileChooserParams.parseResult turns them into the Uri array.
                    startActivityForResult(intent, 20);
                } catch (ActivityNotFoundException e) {
                    // Returning false tells WebView no chooser was shown, so the callback is not
                    // kept for a later answer.
                    _filePathCallback = null;
                    Toast.makeText(WebViewActivity.this, "Cannot open file chooser", Toast.LENGTH_LONG).show();
                    bDone = false;
                }

                return bDone;
            }


            // All three openFileChooser overloads do the same thing: if no code-19 request is
            // pending, they keep uploadMsg and open a generic any-type picker. acceptType and
            // capture are ignored, and a request made while one is pending gets no answer.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                if (mUploadMessage == null) {
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    startActivityForResult( Intent.createChooser( i, "File Chooser" ), 19 );
                }
            }


            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                if (mUploadMessage == null) {
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    startActivityForResult( Intent.createChooser( i, "File Chooser" ), 19 );
                }
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                if (mUploadMessage == null) {
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    startActivityForResult( Intent.createChooser( i, "File Chooser" ), 19 );
                }
            }

        });

        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reload() passes "" to openUrl, so the current page reloads with a fresh
                // countdown.
                reload();
                //显示加载进度条
                CustomProgressUtil.show(WebViewActivity.this, "加载中", false, null);
            }
        });


        // One timer thread serves the whole activity; it keeps polling until onDestroy calls
        // exit().
        timeoutTask = new WebLoadingTimeoutTask(WebViewActivity.this, handler);
        timeoutTask.start();
        webView.addJavascriptInterface(new JsObject(WebViewActivity.this, handler), "androidInterface");
        openUrl(_url);
    }




    /**
     * Shows the web view again, stops any load in progress and arms the countdown before starting
     * the new load. The url must be non-null; "" means reload the current page.
     */
    public void openUrl(String url) {

        webView.setVisibility(View.VISIBLE);
        webLoadingErrorPage.setVisibility(View.GONE);

        // Stopping first keeps a late progress-100 from the old page from marking the new load as
        // done.
        webView.stopLoading();
        setWebLoadingTimeout(1000 * 30);	// 30sec

        if(!url.equals(""))
            webView.loadUrl(url);
        // 刷新
        else
            webView.reload();
    }

    /**
     * Hides the web view and shows the error layout. urlLoadingFinished is left as it is, so a
     * later expiry may call this again with the same result.
     */
    public void loadErrorPage() {
        webView.stopLoading();
        webView.setVisibility(View.GONE);
        webLoadingErrorPage.setVisibility(View.VISIBLE);
    }


    public void reload()
    {
        openUrl("");
    }

    /**
     * Steps back one page in WebView history, or closes the activity when there is no history.
     */
    public void goBack()
    {
        if(webView.canGoBack())
            webView.goBack();
        else
            finish();
    }

    /**
     * Routes picker results by request code. Each callback is answered once and then cleared, so
     * the next upload request can open a picker.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 19)
        {
            if (mUploadMessage == null)
                return;

            // A cancelled picker (resultCode not RESULT_OK) or missing data delivers null, which
            // the page sees as no file chosen.
            Uri result = data == null || resultCode != RESULT_OK ? null: data.getData();
            mUploadMessage.onReceiveValue( result);
            mUploadMessage = null;
        }
        if(requestCode == 20)
        {
            if(_filePathCallback != null)
            {
                _filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                _filePathCallback = null;
            }
        }
    }


    /**
     * The back key walks WebView history while there is any. Only with no history left does it
     * fall through to the default handling, which leads to onBackPressed and the exit dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean bDone = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            bDone = true;
        }
        return bDone ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * Bridge methods run on a WebView background thread, not the UI thread, so share is posted to
     * the handler before it touches the activity.
     */
    private final class JsObject {
        WebViewActivity activity = null;
        Handler handler = null;

        private JsObject(WebViewActivity activity, Handler handler) {
            this.activity = activity;
            this.handler = handler;
        }

        @JavascriptInterface
        public void share(final String content, final String imageUrl, final String title, final String targetUrl) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.share(content, imageUrl, title, targetUrl);
                    Log.e("tree","content" + content);
                    Log.e("tree","imageUrl" + imageUrl);
                    Log.e("tree","title" + title);
                    Log.e("tree","targetUrl" + targetUrl);
                }
            });
        }


    };


    /**
     * Countdown driven by volatile flags that the main thread sets. startTimer arms it, and
     * stopTimer or a new startTimer interrupts a running countdown. exit ends the thread.
     */
    private final class WebLoadingTimeoutTask extends Thread {
        WebViewActivity activity = null;
        Handler handler = null;
        volatile boolean	bExit = false;
        volatile boolean bStartTimer	= false;
        volatile boolean bStopTimer = false;
        long	timeout_ms;

        private WebLoadingTimeoutTask(WebViewActivity activity, Handler handler) {
            this.activity = activity;
            this.handler = handler;
            this.bExit = false;
        }

        public void startTimer(long timeout_ms) {
            this.bStartTimer = true;
            this.bStopTimer = false;
            this.timeout_ms = timeout_ms;
        }

        public void stopTimer(){
            this.bStopTimer = true;
        }

        public void exit() {
            this.bExit  = true;
        }

        @Override
        public void run() {
            long t;

            try {
                while(true) {
                    // Is timer start ?
                    if(bStartTimer) {
                        // If a new startTimer breaks a countdown, bStartTimer is left true, so the
                        // next pass restarts from zero. A stopTimer only returns the thread to
                        // idle polling.
                        bStartTimer = false;
                        t = 0;

                        // Is excute timer ?
                        while(t < timeout_ms) {

                            // Force exit thread
                            if(bExit)
                                return;

                            // Stop timer or restart timer
                            if(bStartTimer || bStopTimer)
                                break;

                            // Increase timer tick count
                            t += 100;
                            // Example: 30000 ms in 100 ms ticks is 300 sleeps, so a stop or
                            // restart is noticed within about 100 ms of being set.
                            Thread.sleep(100);
                        }

                        // post data to main thread
                        if(t >= timeout_ms) {
                            // Only a countdown that ran to the end gets here, and checkWebLoading
                            // must run on the main thread because it changes view visibility.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    activity.checkWebLoading();
                                }
                            });
                        }

                    } else {
                        // Force exit thread
                        if(bExit)
                            return;
                        // Idle polling every 10 ms keeps a startTimer call from waiting long
                        // before its countdown begins.
                        Thread.sleep(10);
                    }
                }

            } catch (InterruptedException e) {
                // An interrupt prints the trace and ends the thread, after which timeouts no
                // longer fire.
                e.printStackTrace();
            }
        }
    };
    /**
     * Clears the done flag before arming, so a countdown that expires always finds the current
     * load unfinished unless progress 100 arrived first.
     */
    public void setWebLoadingTimeout(long timeout_ms) {
        urlLoadingFinished = false;
        timeoutTask.startTimer(timeout_ms);
    }

    public void setLoadingDone() {
        urlLoadingFinished = true;
        timeoutTask.stopTimer();
    }

    /**
     * The flag is set before showing the error page, so a second expiry for the same load does
     * nothing.
     */
    public void checkWebLoading() {
        if (!urlLoadingFinished) {
            urlLoadingFinished = true;
            loadErrorPage();
        }
    }


    @Override
    protected void onDestroy() {
        // The thread sees the exit flag within one tick (10 ms idle, 100 ms counting), so it does
        // not outlive the activity by long.
        timeoutTask.exit();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back with no history left asks for confirmation instead of finishing right away.
        exitDialog();
    }

    /**
     * 确定是否退出
     */
    protected void exitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("确定要退出？");
        builder.setPositiveButton("是的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // "Yes" goes to the home screen with a launcher intent instead of finishing, so
                // the activity stays in its task with its current page.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        // Not cancelable, so the user must choose a button; tapping outside the dialog or pressing
        // back does nothing.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}
