/*
 * Drives mystoreActivity's WebView through the clients and the bridge it installed. URL loading
 * chooses between book downloads, outside apps and in-page loads, and a download completion
 * broadcast renames the file and calls the page. Chrome dialogs settle JsResults, while the back
 * key and bridge calls change the window. Each test rebuilds the activity and drains the main
 * looper after every posted step, so assertions see the effects.
 */
package com.ralrono.mystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/** What mystoreActivity does, each through the clients and the bridge that it gave its WebView. */
@RunWith(RobolectricTestRunner.class)
public class mystoreActivityTest {
    private mystoreActivity activity;
    private WebView browser;
    private ShadowDownloadManager downloads;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(mystoreActivity.class).setup().get();
        browser = activity.findViewById(R.id.mybrowser);
        // Shadow of the system download service, used to read each enqueued request and to set its
        // status.
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * True means the activity took the URL itself, either by downloading it or by starting another
     * app; false leaves the WebView to load it.
     */
    private boolean follow(String url) {
        return shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, url);
    }

    private File book(String name) {
        return new File(activity.getExternalFilesDir(null), "book/" + name);
    }

    /** The shadow numbers requests from 0 on in each test. */
    private DownloadManager.Request lastRequest() {
        return downloads.getRequest(downloads.getRequestCount() - 1);
    }

    private void complete(long id) {
        // Sends the completion broadcast for id, then idles the main looper so the activity's
        // receiver has run before the caller asserts.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bookLinkDownloadsOneBookAtATime() {
        assertTrue(follow("https://example.com/books/first.docx"));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(book("first.docx").getPath(), shadowOf(lastRequest()).getDestination().getPath());
        assertFalse(shadowOf(lastRequest()).getVisibleInDownloadsUi());

        // While the first download is pending, the link is still taken but no second request is
        // made, so the count stays 1.
        assertTrue(follow("https://example.com/books/second.docx"));
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void finishedBookIsRenamedAndHandedToPage() throws Exception {
        String page = shadowOf(browser).getLastLoadedUrl();
        follow("https://example.com/books/it's.docx");
        long id = shadowOf(lastRequest()).getId();
        // The file must exist under its download name so that the rename on completion can be
        // seen.
        book("").mkdirs();
        assertTrue(book("it's.docx").createNewFile());
        shadowOf(lastRequest()).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // A broadcast for an id other than the pending request changes nothing: the file stays and
        // the page URL is unchanged.
        complete(id + 1);
        assertTrue(book("it's.docx").exists());
        assertEquals(page, shadowOf(browser).getLastLoadedUrl());

        // With the pending id and a successful status, it's.docx becomes it's.js and the page gets
        // downloadbook with the apostrophe escaped, as 'it\'s.js'.
        complete(id);
        assertFalse(book("it's.docx").exists());
        assertTrue(book("it's.js").exists());
        assertEquals("javascript:downloadbook('it\\'s.js')", shadowOf(browser).getLastLoadedUrl());

        // Completion frees the slot, so the next book link enqueues a second request.
        follow("https://example.com/books/next.docx");
        assertEquals(2, downloads.getRequestCount());

        // A failed download also frees the slot, so the same link then enqueues a third request.
        shadowOf(lastRequest()).setStatus(DownloadManager.STATUS_FAILED);
        complete(shadowOf(lastRequest()).getId());
        follow("https://example.com/books/next.docx");
        assertEquals(3, downloads.getRequestCount());
    }

    @Test
    public void outsideLinksOpenInAnotherApp() {
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(follow("https://www.youtube.com/watch?v=1"));
        Intent youtube = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("https://www.youtube.com/watch?v=1", youtube.getDataString());

        assertTrue(follow("xhttps://example.com/about"));
        assertEquals("https://example.com/about", shadowOf(activity).getNextStartedActivity().getDataString());

        // A book page that is not a .docx and the bare site both load inside the WebView and start
        // nothing.
        assertFalse(follow("https://example.com/books/list.html"));
        assertFalse(follow("https://example.com"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Records what a JsResult ended with; confirmed stays null until the result completes.
     */
    private static class Answer implements JsResult.ResultReceiver {
        Boolean confirmed;

        @Override
        public void onJsResultComplete(JsResult result) {
            confirmed = result.getResult();
        }
    }

    /**
     * Clicks the given button of the newest dialog and idles the looper so the JsResult callback
     * has run; it returns the dialog so its message or title can be checked.
     */
    private AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void alertAndConfirmDialogsAnswerThePage() {
        WebChromeClient chrome = shadowOf(browser).getWebChromeClient();
        Answer alert = new Answer();
        assertTrue(chrome.onJsAlert(browser, "", "Saved", new JsResult(alert)));
        assertEquals("Saved", shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getMessage());
        assertEquals(Boolean.TRUE, alert.confirmed);

        Answer ok = new Answer();
        assertTrue(chrome.onJsConfirm(browser, "", "Exit?", new JsResult(ok)));
        assertEquals("mystore", shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getTitle());
        assertEquals(Boolean.TRUE, ok.confirmed);

        JsResult cancel = new JsResult(new Answer());
        chrome.onJsConfirm(browser, "", "Exit?", cancel);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels the result instead of confirming it.
        assertTrue(shadowOf(cancel).wasCancelled());
    }

    @Test
    public void backKeyAsksPageToExit() {
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:progexit()", shadowOf(browser).getLastLoadedUrl());
    }

    @Test
    public void bridgeGoesFullScreenAndExits() {
        mystoreActivity.DemoJavaScriptInterface demo =
                (mystoreActivity.DemoJavaScriptInterface) shadowOf(browser).getJavascriptInterface("demo");
        demo.clickOnBack();
        // Idling lets any work the bridge posted to the main thread run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only the three immersive bits are compared, since other visibility flags may also be
        // set.
        assertEquals(immersive, browser.getSystemUiVisibility() & immersive);

        demo.clickOnExit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
