/*
 * Drives the app end to end under Robolectric. Each test builds MainActivity through its real
 * lifecycle, taps views found by their visible text or content description, and then reads back
 * toasts, dialogs, the flattened screen text and the WebView's last loaded page. Feed responses
 * come from a MockWebServer that speaks HTTPS with a generated certificate, and that certificate
 * is installed as the process-wide trusted default before each test. Fetching runs on the
 * activity's background executor, so every step that can fetch goes through settle(): it drains
 * the main looper, waits for that executor, then drains the looper again so posted results reach
 * the views.
 */
package cn.bralero.joyreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** One test a job, through MainActivity as Android starts it; feeds come from a local HTTPS server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The title is entity-escaped in the XML, so lists must show it unescaped while the reader
     * page escapes it again inside its heading. A is the only item with content:encoded.
     */
    static final String A = item("A &lt;b&gt; day", "a", "Tue, 01 Dec 2026 12:00:00 GMT", "<content:encoded><![CDATA[<p>Body of a</p>]]></content:encoded>");
    static final String B = item("Earlier", "b", "Tue, 01 Dec 2026 11:00:00 GMT", "");
    /**
     * C falls on an earlier day than A and B, which share a day, so a list of all three needs
     * exactly two day headers.
     */
    static final String C = item("Older", "c", "Mon, 30 Nov 2026 12:00:00 GMT", "");
    private MockWebServer server;
    private MainActivity activity;

    /**
     * Builds one RSS item whose link ends in the id and whose description is "Summary of" plus the
     * id; body is inserted raw so a caller can add elements such as content:encoded.
     */
    static String item(String title, String id, String date, String body) {
        return "\n    <item>\n      <title>" + title + "</title>\n      <link>https://example.org/" + id + "</link>\n      <guid>" + id + "</guid>\n      <pubDate>" + date + "</pubDate>\n      <description>Summary of " + id + "</description>\n      " + body + "\n    </item>";
    }
    /**
     * Declares the content namespace that A's content:encoded element needs.
     */
    static MockResponse feed(String title, String items) {
        return new MockResponse().setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">\n  <channel>\n    <title>" + title + "</title>" + items + "\n  </channel>\n</rss>\n");
    }

    @Before public void serve() throws Exception {
        // The subject alternative name lets the hostname check pass when the app connects to
        // localhost.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server = new MockWebServer();
        // The server presents the held certificate; false means it does not act as a tunnelling
        // proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // Sets a JVM-wide default factory that trusts this certificate, so HttpsURLConnection in
        // the app accepts the test server; it stays set until the next test replaces it.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        server.start();
    }
    @After public void stop() throws Exception { server.shutdown(); }

    /** Starts the activity as Android does and lets its startup refresh finish. */
    MainActivity start() throws Exception {
        // setup() runs the create, start and resume sequence; settle() then lets any fetch queued
        // during it finish.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }
    /** Waits for the activity's fetch thread, then runs what it handed to the main thread. */
    void settle() throws Exception {
        // Runs main-thread work posted during startup or a tap first, since that work is what
        // hands a fetch to the executor.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the activity's private executor by field name, so renaming that field breaks every
        // test that fetches. Waiting on an empty task submitted after the fetch means the executor
        // has reached it, and the 30-second limit turns a stuck fetch into a failure instead of a
        // hang.
        Field network = MainActivity.class.getDeclaredField("network");
        network.setAccessible(true);
        ((ExecutorService) network.get(activity)).submit(() -> {}).get(30, TimeUnit.SECONDS);
        // Delivers what the fetch posted back, such as toasts and rebuilt lists, which callers
        // assert on right after.
        shadowOf(Looper.getMainLooper()).idle();
    }
    void startWithFeed() throws Exception {
        start();
        // Items arrive out of date order (B, C, A), so the list tests show that the app sorts them
        // itself.
        server.enqueue(feed("Local News", B + C + A));
        // The address is plain http but the server speaks only HTTPS, so success here shows that
        // the app switches the scheme.
        assertEquals("已添加 Local News", add(address("/feed")));
    }
    void readOlder() throws Exception {
        startWithFeed();
        tap("全部文章");
        tap("Older");
    }
    String address(String path) { return "http://localhost:" + server.getPort() + path; }
    /**
     * Opens the add dialog, types into its custom view (which must be the EditText), confirms, and
     * returns the latest toast once the fetch has settled.
     */
    String add(String address) throws Exception {
        tap("添加订阅源");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return ShadowToast.getTextOfLatestToast();
    }
    /**
     * Returns the toast that reports the outcome of refreshing all feeds.
     */
    String refresh() throws Exception {
        tap("刷新全部订阅源");
        settle();
        return ShadowToast.getTextOfLatestToast();
    }
    View find(String value) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so the loop keeps only a view
        // whose content description or whole text equals the value; null means none did.
        activity.getWindow().getDecorView().findViewsWithText(found, value, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : found) if (value.equals(String.valueOf(v.getContentDescription())) || value.equals(((TextView) v).getText().toString())) return v;
        return null;
    }
    /**
     * Labels usually sit inside a clickable row, so the walk climbs parents until it reaches the
     * view that handles the click, then idles the looper so the click's effects show.
     */
    void tap(String value) {
        View v = find(value);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
    String screen() { return text(activity.getWindow().getDecorView()); }
    /**
     * Depth-first flattening in which every TextView, visible or not, adds its text and a newline.
     * A row therefore reads as a label line followed by a count line, and a label followed
     * directly by the next label means no TextView sits between them.
     */
    static String text(View v) {
        StringBuilder all = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all.append(text(((ViewGroup) v).getChildAt(i)));
        return all.toString();
    }
    /**
     * Each part is searched from the end of the previous match, so parts must appear in order but
     * need not be adjacent.
     */
    static void assertInOrder(String text, String... parts) {
        int at = 0;
        for (String part : parts) { at = text.indexOf(part, at); assertTrue(part + " in:\n" + text, at >= 0); at += part.length(); }
    }
    /**
     * Gives the day header the app should show: the default locale's full date style, upper-cased,
     * for the instant that the app's own parseDate yields.
     */
    static String day(String rfc822) { return DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(new Date(MainActivity.FeedFetcher.parseDate(rfc822))).toUpperCase(Locale.getDefault()); }
    /** The reader screen is its header, then the WebView. */
    ShadowWebView.LoadDataWithBaseURL page() { return shadowOf((WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).getLastLoadDataWithBaseURL(); }

    @Test public void startShowsSeedFeedsInFoldersAndNoToast() throws Exception {
        start();
        // Folders are listed before their feeds. The startup refresh must leave no toast.
        assertInOrder(screen(), "悦读", "全部文章", "未读", "已加星", "订阅源", "生活", "少数派", "科技", "Apple Newsroom", "Hacker News: Front Page");
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test public void addFetchesOverHttpsAndRejectsBadAddresses() throws Exception {
        start();
        // Empty input and a non-HTTP scheme get the same rejection toast.
        assertEquals("请输入有效的 RSS / Atom 地址", add(""));
        assertEquals("请输入有效的 RSS / Atom 地址", add("ftp://localhost/feed"));
        // A 404 yields the error toast, which names the address in its https form.
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("无法读取订阅源：https://localhost:" + server.getPort() + "/missing", add(address("/missing")));
        server.enqueue(feed("Local News", A));
        assertEquals("已添加 Local News", add(address("/feed")));
        // The new feed is listed under the feeds heading, ahead of the first seed folder.
        assertInOrder(screen(), "订阅源", "Local News", "生活");
    }

    @Test public void scopesListNewestFirstUnderDayHeaders() throws Exception {
        startWithFeed();
        tap("全部文章");
        String all = screen();
        // A and B share one header and C gets its own; the summary shows under its title.
        assertInOrder(all, "全部文章", day("Tue, 01 Dec 2026 12:00:00 GMT"), "A <b> day", "Summary of a", "Earlier", day("Mon, 30 Nov 2026 12:00:00 GMT"), "Older");
        // Equal first and last positions prove that the shared day header appears once.
        assertEquals(all.indexOf(day("Tue, 01 Dec 2026 12:00:00 GMT")), all.lastIndexOf(day("Tue, 01 Dec 2026 12:00:00 GMT")));
        tap("返回订阅源");
        tap("Local News");
        assertInOrder(screen(), "Local News", "A <b> day", "Earlier", "Older");
        tap("返回订阅源");
        tap("已加星");
        // Nothing is starred yet, and the new feed is not in that folder, so both scopes show the
        // empty text.
        assertInOrder(screen(), "已加星", "这里还没有文章");
        tap("返回订阅源");
        tap("科技");
        assertInOrder(screen(), "科技", "这里还没有文章");
    }

    @Test public void readingMarksReadAndShowsTheArticlePage() throws Exception {
        startWithFeed();
        tap("未读");
        tap("A <b> day");
        ShadowWebView.LoadDataWithBaseURL page = page();
        // The page loads with the article link as base URL, so relative references in the content
        // resolve against it.
        assertEquals("https://example.org/a", page.baseUrl);
        // The title is escaped again for HTML, while content:encoded is inserted as markup.
        assertInOrder(page.data, "<h1>A &lt;b&gt; day</h1>", "<p>Body of a</p>");
        tap("返回文章列表");
        tap("Earlier");
        // B has no content:encoded, so its page ends with a rule and its summary.
        assertTrue(page().data.contains("<hr>Summary of b</body>"));
        tap("返回文章列表");
        tap("返回订阅源");
        // Reading A and B leaves one article unread (C). The star label follows straight after, so
        // the starred scope has no count.
        assertTrue(screen().contains("未读\n1\n☆\n已加星"));
    }

    @Test public void starToggledInTheReaderListsTheArticle() throws Exception {
        readOlder();
        // Each tap flips the star shown on the button; three taps leave the article starred.
        tap("收藏");
        assertNotNull(find("★"));
        tap("收藏");
        assertNotNull(find("☆"));
        tap("收藏");
        tap("返回文章列表");
        tap("返回订阅源");
        tap("已加星");
        assertInOrder(screen(), "已加星", "Older");
        assertFalse(screen().contains("Earlier"));
    }

    @Test public void openOriginalViewsTheLink() throws Exception {
        readOlder();
        tap("在浏览器打开");
        // The link opens through an ACTION_VIEW intent that carries the article link.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/c", intent.getDataString());
    }

    @Test public void markAllReadMarksEveryFeedAfterOneWasViewed() throws Exception {
        startWithFeed();
        server.enqueue(feed("Other", item("Elsewhere", "e", "Tue, 01 Dec 2026 10:00:00 GMT", "")));
        add(address("/other"));
        // Three articles come from the first feed and one from the second.
        assertTrue(screen().contains("未读\n4\n"));
        tap("Other");
        tap("返回订阅源");
        // Viewing one feed first must not narrow the action: every feed is marked, and the unread
        // row loses its count.
        tap("全部标为已读");
        assertTrue(screen().contains("●\n未读\n☆\n已加星\n"));
    }

    @Test public void refreshReplacesArticlesAndKeepsFlags() throws Exception {
        readOlder();
        tap("收藏");
        tap("返回文章列表");
        tap("返回订阅源");
        // The refresh response keeps C and adds d, which drops A and B.
        server.enqueue(feed("Local News", C + item("Newer", "d", "Wed, 02 Dec 2026 12:00:00 GMT", "")));
        assertEquals("已更新", refresh());
        // Two articles remain. C keeps its read and starred flags by id, so only d is unread and
        // one article is starred.
        assertTrue(screen().contains("全部文章\n2\n●\n未读\n1\n☆\n已加星\n1\n"));
        tap("全部文章");
        assertInOrder(screen(), "Newer", "Older");
        tap("返回订阅源");
        // A failed fetch during refresh is reported as having nothing to update.
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("暂无可更新内容", refresh());
    }

    @Test public void aboutShowsNameAndVersionUntilClosed() throws Exception {
        start();
        tap("关于悦读");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the app name, the version string and the close label.
        assertInOrder(text(dialog.getWindow().getDecorView()), "悦读", "1.0", "关闭");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test public void backStepsFromReaderToListToFeedsThenLeaves() throws Exception {
        readOlder();
        // Back steps from the reader to the article list and then to the feed list, where the
        // activity stays open; one more back finishes it.
        activity.onBackPressed();
        assertNotNull(find("返回订阅源"));
        activity.onBackPressed();
        assertNotNull(find("添加订阅源"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void feedsArticlesAndFlagsComeBackWhenCreatedAgain() throws Exception {
        readOlder();
        tap("收藏");
        // The new activity's startup refresh gets a 500, so what it shows must come from stored
        // data: three articles, two unread, one starred, and the feed.
        server.enqueue(new MockResponse().setResponseCode(500));
        // start() replaces the activity field, so settle() waits on the new activity's executor.
        start();
        assertInOrder(screen(), "全部文章\n3\n●\n未读\n2\n☆\n已加星\n1\n", "Local News");
    }
}
