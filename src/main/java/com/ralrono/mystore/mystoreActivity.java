/*
 * Hosts a bundled HTML page in a WebView and moves book downloads between that page and the system
 * DownloadManager. Link clicks pass through shouldOverrideUrlLoading, where a .docx link calls
 * bookfile. bookfile stores the request id and the temporary and final file names in fields, then
 * sets downloadBlock. The receiver registered in onCreate waits for that id to complete, renames
 * the file to its .js name and calls the page's downloadbook function, clearing downloadBlock on
 * success or failure so another book can be fetched. The page calls back through the "demo"
 * interface to hide the system bars or close the activity, and the back key is handed to the
 * page's progexit function.
 */
package com.ralrono.mystore;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.net.HttpURLConnection;

public class mystoreActivity extends Activity {
    private static final String TAG = "MyActivity";
    WebView myBrowser;
    /**
     * Created during construction on the main thread, so runnables posted here run on the UI
     * thread; clickOnExit relies on this.
     */
    private Handler mHandler = new Handler();
    private DownloadManager manager;
    // downloadBlock is non-zero while a book download is in progress
    private long downloadBlock,bookid;
    /**
     * bookstr is the last .docx URL clicked, dnfilestr the name the download is saved under, and
     * jsfilestr the name it is renamed to and passed to the page.
     */
    private String bookstr, dnfilestr, jsfilestr;
    private BroadcastReceiver receiver;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Starts at zero so the first .docx link is allowed to call bookfile.
        downloadBlock=0;
        registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Falls back to -1 when the extra is absent, so such a broadcast cannot equal the
                // stored bookid.
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Acts only while a book download is pending and only for the id bookfile stored,
                // so completions of other downloads leave the fields untouched.
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) && downloadBlock != 0 && completedId == bookid) {
                    DownloadManager.Query requestquery = new DownloadManager.Query();
                    requestquery.setFilterById(bookid);
                    Cursor cursor=manager.query(requestquery);
                    // If the query returns no row, nothing is changed and the cursor is simply
                    // closed.
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        int status = cursor.getInt(columnIndex);
                        int reason = cursor.getInt(columnReason);
                        if(DownloadManager.STATUS_SUCCESSFUL== status) {
                            //javascriptに対応したファイル名に変更してロード
                            File dnfile = new File(getExternalFilesDir(null).getAbsolutePath() + "/book/" + dnfilestr);
                            File newfile = new File(getExternalFilesDir(null).getAbsolutePath() + "/book/" + jsfilestr);
                            dnfile.renameTo(newfile);
                            downloadBlock=0;  //ダウンロード完了でブロック解除
                            // Backslashes are doubled before quotes are escaped; in the other
                            // order the backslash added before a quote would itself be doubled.
                            // Example: a'b.js becomes a\'b.js, giving
                            // javascript:downloadbook('a\'b.js').
                            String jsname = jsfilestr.replace("\\", "\\\\").replace("'", "\\'");
                            myBrowser.loadUrl("javascript:downloadbook('"+jsname +"')");
                        }
                        else if(DownloadManager.STATUS_FAILED== status){
                            // Every failure reason, 404 included, lands in the same branch, which
                            // only clears the block; nothing is retried.
                            switch(reason){
                                case HttpURLConnection.HTTP_NOT_FOUND:
                                default:
                                    downloadBlock=0;  //ダウンロードエラーでブロック解除
                                    break;
                            }
                        }
                    }
                    cursor.close();
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);

        myBrowser = findViewById(R.id.mybrowser);
        myBrowser.setBackgroundColor(Color.TRANSPARENT);
        // Script and file access let the asset page run its code and read the files saved under
        // the external files directory.
        myBrowser.getSettings().setJavaScriptEnabled(true);
        myBrowser.getSettings().setAllowFileAccess(true);
        myBrowser.getSettings().setDomStorageEnabled(true);
        myBrowser.getSettings().setBuiltInZoomControls(true);
        File dir = getFilesDir();
        myBrowser.getSettings().setDatabasePath(dir.toString());
        // Exposes the @JavascriptInterface methods of DemoJavaScriptInterface to the page as the
        // global object demo.
        myBrowser.addJavascriptInterface(new DemoJavaScriptInterface(), "demo");

        myBrowser.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final
            JsResult result)
            {
                // The page's alert() stays blocked until result.confirm() is called; the dialog is
                // not cancelable, so its only button always does that. Returning true tells the
                // WebView the alert was handled.
                AlertDialog.Builder alert = new AlertDialog.Builder(mystoreActivity.this);
                alert.setTitle("");
                alert.setMessage(message);
                alert.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                alert.setCancelable(false);
                alert.create();
                alert.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final
            JsResult result) {
                // OK and Cancel map to confirm and cancel, and the dialog cannot be dismissed
                // otherwise, so the page's confirm() always gets an answer.
                new AlertDialog.Builder(mystoreActivity.this).setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
        });

        //サイト内移動
        myBrowser.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links to this host leave the WebView and open in whatever app handles
                // ACTION_VIEW.
                if("www.youtube.com".equals(Uri.parse(url).getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                if(Uri.parse(url).getScheme().equals("xhttp") || Uri.parse(url).getScheme().equals("xhttps")) {
                    url=url.substring(1);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                String lastSegment = Uri.parse(url).getLastPathSegment();
                if(lastSegment != null && lastSegment.endsWith(".docx")) {
                    bookstr=url;
                    // The link is consumed whether or not a download starts, so the WebView never
                    // navigates to the .docx itself.
                    if(downloadBlock==0) bookfile();  //書籍を開こう、既に開いてたらダメ!!
                    return true;
                }
                // Returning false lets the WebView load every other URL itself.
                return false;
            }
        });
        // Passes the absolute external files path as the intsd query parameter so the page can
        // find the book folder.
        myBrowser.loadUrl("file:///android_asset/index.html?intsd="+getExternalFilesDir(null).getAbsolutePath());
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode==KeyEvent.KEYCODE_BACK){
            // Consuming the key stops the default finish; the page decides what happens and can
            // close the activity through clickOnExit.
            myBrowser.loadUrl("javascript:progexit()");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void bookfile() {
        String filestr = Uri.parse(bookstr).getLastPathSegment().replace(".docx","");
        File newJSfile = new File(getExternalFilesDir(null).getAbsolutePath() + "/book/", filestr + ".js");
        // Any earlier copy is deleted so the book is downloaded fresh; the check below then
        // normally passes.
        if(newJSfile.exists()) newJSfile.delete();
        if (!newJSfile.exists()) {
            Uri uri = Uri.parse(bookstr);
            DownloadManager.Request request = new
                    DownloadManager.Request(uri);
            dnfilestr=uri.getLastPathSegment();    //オリジナルのDNファイルの一時的なファイル名
            jsfilestr=filestr + ".js";
            // Saved under the URL's last segment, such as tale.docx, in the app's external book/
            // directory, where the receiver builds dnfile.
            request.setDestinationInExternalFilesDir(getApplicationContext(), "book/", uri.getLastPathSegment());
            request.setTitle("\u5c6c\u9748\u66f8");
            request.setVisibleInDownloadsUi(false);
            bookid=manager.enqueue(request);
            // bookid is set before the block so the receiver can match the completion; any
            // non-zero value marks a download as busy.
            downloadBlock=3;
        }
    }

    final class DemoJavaScriptInterface {
        @JavascriptInterface
        public void clickOnBack() {
            // Interface methods are called off the UI thread, so the view change is posted to the
            // WebView's thread; the flags hide the status and navigation bars in sticky immersive
            // mode.
            myBrowser.post(new Runnable() {
                               @Override
                               public void run() {
                                   myBrowser.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                               }
                           }
            );
        }
        @JavascriptInterface
        public void clickOnExit() {
            // Posted through mHandler so finish runs on the main thread rather than the WebView's
            // calling thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }
            );
        }
    }
}
