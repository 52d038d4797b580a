/*
 * A one-activity RSS and Atom reader that builds its feed sidebar, article list and reader screens
 * in code and keeps feeds and articles as JSON in shared preferences. A sidebar tap stores a scope
 * string and calls showArticles, which asks ReaderStore.articles for the matching articles;
 * tapping one marks it read and opens it in a WebView. Adding or refreshing runs on a one-thread
 * executor: FeedFetcher fetches and parses the XML, ReaderStore merges the items, and the result
 * is posted back to the UI thread to rebuild the current screen. ReaderStore is shared by both
 * threads, and most of its methods are synchronized. Each show method replaces the whole content
 * view rather than updating views in place.
 */
package cn.bralero.joyreader;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Holds the navigation state (page, scope, current article) and the refresh spinner, and owns the
 * single store and network thread used by every screen.
 */
public class MainActivity extends Activity {
    private static final int SIDEBAR = Color.rgb(243, 244, 246);
    private static final int LIST_BG = Color.rgb(245, 245, 242);
    private static final int READING_BG = Color.rgb(242, 242, 239);
    private static final int PRIMARY = Color.rgb(68, 68, 70);
    private static final int SECONDARY = Color.rgb(142, 143, 149);
    private static final int SELECTED = Color.rgb(230, 231, 235);
    private static final int BLUE = Color.rgb(47, 124, 246);
    /**
     * Records which screen is showing so back navigation and the end of a refresh know which view
     * to rebuild.
     */
    private enum Page { FEEDS, ARTICLES, READER }
    private Page page = Page.FEEDS;
    /**
     * Created in onCreate before any screen is built, because every show method reads counts,
     * titles or lists from it.
     */
    private ReaderStore store;
    /**
     * One thread runs add and refresh tasks one at a time in submission order, so two fetches
     * never write the store together; UI-thread reads still overlap them, and the store's
     * synchronized methods guard those.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Scope is "all", "unread", "starred", "feed:<id>" or "folder:<name>". The same string is read
     * by scopeTitle() and store.articles().
     */
    private String scope = "all";
    /**
     * Set by an article row just before showReader, which falls back to the list when it is null.
     */
    private Article currentArticle;
    /**
     * Holds the refresh view of the most recently built sidebar; refreshAnimation's isRunning()
     * also serves as the "refresh in progress" flag checked by refreshAll.
     */
    private TextView refreshButton;
    private ObjectAnimator refreshAnimation;

    /**
     * The sidebar is built before refreshAll so refreshButton exists and the spinner can start;
     * passing true suppresses the result toast on this first refresh.
     */
    @Override public void onCreate(Bundle state) { super.onCreate(state); store = new ReaderStore(this); showFeeds(); refreshAll(true); }
    /**
     * Back walks READER to ARTICLES to FEEDS and only leaves the activity from FEEDS; scope is
     * kept, so going back from the reader shows the same list.
     */
    @Override public void onBackPressed() { if (page == Page.READER) showArticles(); else if (page == Page.ARTICLES) showFeeds(); else super.onBackPressed(); }
    /**
     * shutdown rejects new tasks but lets a queued or running fetch finish.
     */
    @Override public void onDestroy() { network.shutdown(); super.onDestroy(); }

    /**
     * Builds the header, the three fixed scope rows with counts, then the feeds by folder; the
     * scroll view gets weight 1 so the action bar stays at the bottom.
     */
    private void showFeeds() { page = Page.FEEDS; LinearLayout root = vertical(SIDEBAR); root.setPadding(dp(16), dp(18), dp(16), dp(10)); root.addView(title("悦读", 34, true), lp(MATCH_PARENT, dp(58)));
        ScrollView scroll = new ScrollView(this); LinearLayout rows = vertical(SIDEBAR);
        rows.addView(scopeRow("▱", "全部文章", "all", store.articles.size())); rows.addView(scopeRow("●", "未读", "unread", store.unreadCount())); rows.addView(scopeRow("☆", "已加星", "starred", store.starredCount()));
        rows.addView(sectionLabel("订阅源"));
        // HashMap key order is unspecified, so folder names are sorted; the empty name sorts
        // first, so feeds without a folder are listed at the top.
        HashMap<String, ArrayList<Feed>> groups = store.groupedFeeds(); ArrayList<String> folders = new ArrayList<>(groups.keySet()); Collections.sort(folders);
        // Feeds whose folder is empty get no folder header, only their own rows.
        for (String folder : folders) { ArrayList<Feed> feeds = groups.get(folder); if (!folder.isEmpty()) rows.addView(folderRow(folder, feeds)); for (Feed f : feeds) rows.addView(feedRow(f)); }
        scroll.addView(rows); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); root.addView(actionBar());
        setScreenContent(root); }

    /**
     * The badge appears only for a positive count. The click writes scope before showArticles, so
     * scopeTitle and store.articles both see the new value.
     */
    private View scopeRow(String icon, String label, String value, int count) { LinearLayout row = horizontal(); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(8), dp(10), dp(8), dp(10)); TextView i = text(icon, 25, false, SECONDARY); i.setGravity(Gravity.CENTER); row.addView(i, lp(dp(40), dp(32))); row.addView(text(label, 20, false, PRIMARY), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); if (count > 0) row.addView(badge(count)); row.setOnClickListener(v -> { scope = value; showArticles(); }); return withMargins(row, 0, dp(1), 0, dp(1)); }
    /**
     * The row has no expand or collapse logic; a tap shows every article of the feeds whose folder
     * equals this name, through the "folder:" scope.
     */
    private View folderRow(String folder, ArrayList<Feed> feeds) { LinearLayout row = horizontal(); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(8), dp(11), dp(8), dp(7)); TextView expand = text("⌄  □", 21, false, SECONDARY); row.addView(expand, lp(dp(72), dp(30))); row.addView(text(folder, 20, true, PRIMARY), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); row.setOnClickListener(v -> { scope = "folder:" + folder; showArticles(); }); return row; }
    /**
     * The scope carries the feed id rather than its title, so it still matches after a refresh
     * renames the feed.
     */
    private View feedRow(Feed feed) { TextView row = text(feed.title, 19, false, PRIMARY); row.setPadding(dp(40), dp(10), dp(8), dp(10)); row.setOnClickListener(v -> { scope = "feed:" + feed.id; showArticles(); }); return row; }
    private View sectionLabel(String value) { TextView t = text(value, 14, true, SECONDARY); t.setLetterSpacing(.06f); t.setPadding(dp(8), dp(18), dp(8), dp(7)); return t; }

    private View actionBar() { LinearLayout bar = horizontal(); bar.setGravity(Gravity.CENTER); bar.setPadding(0, dp(10), 0, dp(2));
        LinearLayout group = horizontal(); group.setGravity(Gravity.CENTER); group.setPadding(dp(12), dp(4), dp(12), dp(4)); group.setBackgroundResource(R.drawable.pill);
        // The view is kept in refreshButton so refreshAll can spin it; passing false makes the
        // refresh end with a result toast.
        group.addView(action("＋", "添加订阅源", this::showAddFeed)); refreshButton = action("↻", "刷新全部订阅源", () -> refreshAll(false)); group.addView(refreshButton);
        // Uses the "all" scope so every article is marked read and saved; the sidebar is rebuilt
        // so the unread badge disappears.
        group.addView(action("✓", "全部标为已读", () -> { store.markAllRead("all"); showFeeds(); })); group.addView(action("ⓘ", "关于悦读", this::showAbout));
        bar.addView(group); return bar; }

    /**
     * A plain TextView acts as the button; the content description gives screen readers a label,
     * because the visible text is only a symbol.
     */
    private TextView action(String symbol, String description, Runnable run) { TextView b = text(symbol, 29, false, SECONDARY); b.setGravity(Gravity.CENTER); b.setContentDescription(description); b.setOnClickListener(v -> run.run()); return b; }

    /**
     * The back arrow in the header mirrors onBackPressed from this page.
     */
    private void showArticles() { page = Page.ARTICLES; LinearLayout root = vertical(LIST_BG); root.setPadding(dp(16), dp(14), dp(16), 0);
        LinearLayout header = horizontal(); header.setGravity(Gravity.CENTER_VERTICAL); TextView back = action("‹", "返回订阅源", this::showFeeds); back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40); header.addView(back, lp(dp(48), dp(52))); header.addView(title(scopeTitle(), 25, true), new LinearLayout.LayoutParams(0, dp(52), 1)); root.addView(header);
        // The list arrives sorted newest first, which the date grouping in the next loop depends
        // on.
        ArrayList<Article> list = store.articles(scope); ScrollView scroll = new ScrollView(this); LinearLayout rows = vertical(LIST_BG); String date = "";
        // A date header is added only when the formatted local date differs from the previous
        // article's, so two articles from one day followed by one from the day before give two
        // headers and three rows.
        for (Article a : list) { String nextDate = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(new Date(a.published)); if (!nextDate.equals(date)) { date = nextDate; TextView d = text(date.toUpperCase(Locale.getDefault()), 13, true, SECONDARY); d.setLetterSpacing(.08f); d.setPadding(dp(8), dp(18), dp(8), dp(7)); rows.addView(d); } rows.addView(articleRow(a)); }
        if (list.isEmpty()) { TextView empty = text("这里还没有文章", 18, false, SECONDARY); empty.setGravity(Gravity.CENTER); rows.addView(empty, lp(MATCH_PARENT, dp(240))); }
        scroll.addView(rows); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); setScreenContent(root); }

    /**
     * Unread articles get a dot before the source line and a bold title; read ones show the source
     * line alone.
     */
    private View articleRow(Article a) { LinearLayout row = vertical(a.read ? LIST_BG : Color.WHITE); row.setPadding(dp(14), dp(11), dp(14), dp(11));
        if (!a.read) { TextView dot = new TextView(this); dot.setBackgroundResource(R.drawable.unread_dot); LinearLayout meta = horizontal(); meta.setGravity(Gravity.CENTER_VERTICAL); meta.addView(dot, lp(dp(10), dp(10))); TextView source = text(store.feedName(a.feedId) + "  ·  " + timeText(a.published), 13, false, SECONDARY); source.setPadding(dp(8), 0, 0, 0); meta.addView(source); row.addView(meta); }
        else { TextView source = text(store.feedName(a.feedId) + "  ·  " + timeText(a.published), 13, false, SECONDARY); row.addView(source); }
        TextView h = text(a.title, 19, !a.read, PRIMARY); h.setMaxLines(2); h.setEllipsize(TextUtils.TruncateAt.END); h.setPadding(0, dp(4), 0, dp(3)); row.addView(h);
        if (!TextUtils.isEmpty(a.summary)) { TextView s=text(a.summary,14,false,SECONDARY); s.setMaxLines(2); s.setEllipsize(TextUtils.TruncateAt.END); row.addView(s); }
        // The tap marks the article read and saves before opening the reader; the row's look
        // updates only when the list is rebuilt on return.
        row.setBackgroundResource(R.drawable.row_selected); row.setOnClickListener(v -> { currentArticle = a; store.markRead(a); showReader(); }); return withMargins(row, dp(2), dp(2), dp(2), dp(2)); }

    /**
     * The star action toggles through the store and rebuilds the whole reader so the glyph
     * matches; toggleStar also writes the new flag into currentArticle.
     */
    private void showReader() { page = Page.READER; if (currentArticle == null) { showArticles(); return; } LinearLayout root = vertical(READING_BG); root.setPadding(dp(12), dp(8), dp(12), 0); LinearLayout header = horizontal(); header.setGravity(Gravity.CENTER_VERTICAL); TextView back = action("‹", "返回文章列表", this::showArticles); back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40); header.addView(back, lp(dp(50), dp(48))); TextView label = text(store.feedName(currentArticle.feedId), 14, false, SECONDARY); header.addView(label, new LinearLayout.LayoutParams(0, dp(48), 1)); TextView star = action(currentArticle.starred ? "★" : "☆", "收藏", () -> { store.toggleStar(currentArticle); showReader(); }); header.addView(star, lp(dp(48), dp(48))); TextView open = action("↗", "在浏览器打开", () -> openOriginal(currentArticle.link)); header.addView(open, lp(dp(48), dp(48))); root.addView(header);
        // JavaScript stays off; the article link is the base URL, so relative image and link
        // addresses in the feed HTML resolve against it.
        WebView web = new WebView(this); WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(false); settings.setLoadsImagesAutomatically(true); web.setBackgroundColor(READING_BG); web.loadDataWithBaseURL(currentArticle.link, articleHtml(currentArticle), "text/html", "UTF-8", null); root.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); setScreenContent(root); }

    private void showAddFeed() { EditText input = new EditText(this); input.setHint("RSS / Atom 地址 (https://...)"); input.setSingleLine(false); input.setPadding(dp(20), dp(10), dp(20), dp(10)); new AlertDialog.Builder(this).setTitle("添加订阅源").setView(input).setNegativeButton("取消", null).setPositiveButton("添加", (d, w) -> addFeed(input.getText().toString())).show(); }
    /**
     * Only an http or https prefix is checked here; the fetch and store update run on the network
     * thread, and both the success and failure UI are posted back to the main thread, the failure
     * toast showing the exception message.
     */
    private void addFeed(String value) { if (TextUtils.isEmpty(value) || (!value.startsWith("https://") && !value.startsWith("http://"))) { Toast.makeText(this, "请输入有效的 RSS / Atom 地址", Toast.LENGTH_SHORT).show(); return; } Toast.makeText(this, "正在添加订阅源…", Toast.LENGTH_SHORT).show(); network.execute(() -> { try { ParsedFeed parsed = FeedFetcher.fetch(value); store.addFeed(value, parsed.title, parsed.items); runOnUiThread(() -> { showFeeds(); Toast.makeText(this, "已添加 " + parsed.title, Toast.LENGTH_SHORT).show(); }); } catch (Exception error) { runOnUiThread(() -> Toast.makeText(this, "无法读取订阅源：" + error.getMessage(), Toast.LENGTH_LONG).show()); } }); }

    /**
     * Returns at once while the spinner runs, so refreshes do not overlap. Feeds are fetched one
     * by one; a failing feed is skipped and not counted, and the store is saved once at the end.
     * success is copied to count because the lambda needs an effectively final value. The reader
     * page is not rebuilt, so an open article is not reloaded.
     */
    private void refreshAll(boolean startup) { if (refreshAnimation != null && refreshAnimation.isRunning()) return; if (refreshButton != null) { refreshAnimation = ObjectAnimator.ofFloat(refreshButton, View.ROTATION, 0f, 360f); refreshAnimation.setDuration(700); refreshAnimation.setRepeatCount(ObjectAnimator.INFINITE); refreshAnimation.start(); } network.execute(() -> { int success=0; for (Feed feed : store.feeds) { try { ParsedFeed parsed=FeedFetcher.fetch(feed.url); store.replaceFeedArticles(feed, parsed.title, parsed.items); success++; } catch (Exception ignored) {} } store.save(); int count = success; runOnUiThread(() -> { if (refreshAnimation != null) { refreshAnimation.cancel(); refreshButton.setRotation(0f); } if (!startup) Toast.makeText(this, count > 0 ? "已更新" : "暂无可更新内容", Toast.LENGTH_SHORT).show(); if (page == Page.FEEDS) showFeeds(); else if (page == Page.ARTICLES) showArticles(); }); }); }

    /**
     * A dialog with a grey box holding the app symbol, name and version text.
     */
    private void showAbout() { LinearLayout box = vertical(Color.rgb(113, 113, 113)); box.setGravity(Gravity.CENTER); box.setPadding(dp(40), dp(52), dp(40), dp(52)); TextView logo = text("▱", 58, false, Color.WHITE); logo.setGravity(Gravity.CENTER); box.addView(logo, lp(MATCH_PARENT, dp(82))); TextView name = text("悦读", 36, true, Color.WHITE); name.setGravity(Gravity.CENTER); box.addView(name); TextView version = text("1.0", 18, false, Color.WHITE); version.setGravity(Gravity.CENTER); version.setPadding(0, dp(10), 0, 0); box.addView(version); new AlertDialog.Builder(this).setView(box).setPositiveButton("关闭", null).show(); }

    /**
     * Catches failure when no app can handle the link, including an empty or malformed one.
     */
    private void openOriginal(String link) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); } catch (Exception e) { Toast.makeText(this, "无法打开原文链接", Toast.LENGTH_SHORT).show(); } }
    /**
     * The offsets 7 and 5 are the lengths of "folder:" and "feed:", so "folder:News" gives the
     * title "News" and a feed scope is turned into that feed's title.
     */
    private String scopeTitle() { if (scope.equals("all")) return "全部文章"; if (scope.equals("unread")) return "未读"; if (scope.equals("starred")) return "已加星"; if (scope.startsWith("folder:")) return scope.substring(7); if (scope.startsWith("feed:")) return store.feedName(scope.substring(5)); return "文章"; }
    /**
     * Hours and minutes in the device time zone; the day comes from the date header above the row.
     */
    private String timeText(long time) { return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time)); }
    /**
     * Title and meta line are HTML-escaped, while the body goes in as raw HTML so feed markup
     * renders; an empty content falls back to the summary.
     */
    private String articleHtml(Article a) { String body = TextUtils.isEmpty(a.content) ? a.summary : a.content; String safeTitle = TextUtils.htmlEncode(a.title); String author = TextUtils.htmlEncode((TextUtils.isEmpty(a.author) ? "" : a.author + "  ·  ") + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault()).format(new Date(a.published))); return "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'><style>html,body{background:#F2F2EF}body{max-width:740px;margin:20px auto 36px;padding:0 22px;color:#525256;font-family:sans-serif;font-size:17px;line-height:1.82}h1{font-size:29px;line-height:1.34;color:#444446;margin:0 0 14px}.meta{font-size:12px;color:#9a9ba1;margin-bottom:24px}img{max-width:100%;height:auto;border-radius:8px}a{color:#5a84d6;text-decoration:none}pre{overflow:auto;background:#f5f5f7;padding:12px;border-radius:8px}blockquote{border-left:3px solid #d9dbe0;margin:0;padding-left:16px}</style></head><body><h1>" + safeTitle + "</h1><div class='meta'>" + author + "</div><hr>" + body + "</body></html>"; }

    private LinearLayout vertical(int color) { LinearLayout v=new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); v.setBackgroundColor(color); return v; }
    private LinearLayout horizontal() { LinearLayout h=new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL); return h; }
    /**
     * The original padding is captured once, so each inset pass adds the system bar insets to it
     * instead of piling up; the top also gets an extra 24 dp. requestApplyInsets makes the
     * listener run for the newly set view.
     */
    private void setScreenContent(View root) { int left=root.getPaddingLeft(), top=root.getPaddingTop(), right=root.getPaddingRight(), bottom=root.getPaddingBottom(); root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(left, insets.getSystemWindowInsetTop()+top+dp(24), right, insets.getSystemWindowInsetBottom()+bottom); return insets; }); setContentView(root); root.requestApplyInsets(); }
    private TextView title(String text, int size, boolean bold) { return text(text, size, bold, PRIMARY); }
    /**
     * Every label goes through here, so size is in sp and text is vertically centred unless a
     * caller changes the gravity.
     */
    private TextView text(String value, int size, boolean bold, int color) { TextView t=new TextView(this); t.setText(value); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, size); t.setTextColor(color); t.setGravity(Gravity.CENTER_VERTICAL); t.setTypeface(Typeface.create("sans", bold ? Typeface.BOLD : Typeface.NORMAL)); return t; }
    private TextView badge(int count) { TextView b = text(String.valueOf(count), 13, false, SECONDARY); b.setGravity(Gravity.CENTER); b.setBackgroundResource(R.drawable.pill); b.setPadding(dp(7), 0, dp(7), 0); b.setMinWidth(dp(34)); return b; }
    private ViewGroup.LayoutParams lp(int width, int height) { return new LinearLayout.LayoutParams(width, height); }
    /**
     * Always sets full width and wrap-content height; addView without explicit params then keeps
     * these margins.
     */
    private View withMargins(View child, int l, int t, int r, int b) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.setMargins(l,t,r,b); child.setLayoutParams(p); return child; }
    /**
     * Converts with the display density and truncates; at density 2.75, dp(10) gives 27 pixels.
     */
    private int dp(int value) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()); }

    /**
     * Both lists live in memory and are loaded from the "joyreader" preferences; default feeds are
     * seeded when none load, including when the stored JSON fails before any feed is read.
     */
    static class ReaderStore { final ArrayList<Feed> feeds=new ArrayList<>(); final ArrayList<Article> articles=new ArrayList<>(); final SharedPreferences prefs; ReaderStore(Context context){ prefs=context.getSharedPreferences("joyreader", MODE_PRIVATE); load(); if(feeds.isEmpty()) seed(); }
        /**
         * Adds three starter feeds in two folders and saves them, so seeding happens only once
         * unless the feed list is cleared.
         */
        void seed(){ addSeed("Apple Newsroom", "https://www.apple.com/newsroom/rss-feed.rss", "科技"); addSeed("Hacker News: Front Page", "https://hnrss.org/frontpage", "科技"); addSeed("少数派", "https://sspai.com/feed", "生活"); save(); }
        void addSeed(String title,String url,String folder){ feeds.add(new Feed(UUID.randomUUID().toString(),title,url,folder)); }
        /**
         * Errors are swallowed; items parsed before a failure stay loaded because each is added as
         * it is read. Missing optional strings become empty and missing flags false, while id,
         * title and published are required.
         */
        void load(){ try { JSONArray fs=new JSONArray(prefs.getString("feeds","[]")); for(int i=0;i<fs.length();i++){ JSONObject o=fs.getJSONObject(i); feeds.add(new Feed(o.getString("id"),o.getString("title"),o.getString("url"),o.optString("folder"))); } JSONArray as=new JSONArray(prefs.getString("articles","[]")); for(int i=0;i<as.length();i++){ JSONObject o=as.getJSONObject(i); Article a=new Article(); a.id=o.getString("id"); a.feedId=o.getString("feedId"); a.title=o.getString("title"); a.link=o.optString("link"); a.author=o.optString("author"); a.summary=o.optString("summary"); a.content=o.optString("content"); a.published=o.getLong("published"); a.read=o.optBoolean("read"); a.starred=o.optBoolean("starred"); articles.add(a); } } catch (Exception ignored) {} }
        /**
         * Rewrites the whole state as two JSON strings on each call; apply() commits in memory and
         * writes to disk in the background.
         */
        synchronized void save(){ try { JSONArray fs=new JSONArray(); for(Feed f:feeds) fs.put(new JSONObject().put("id",f.id).put("title",f.title).put("url",f.url).put("folder",f.folder)); JSONArray as=new JSONArray(); for(Article a:articles) as.put(new JSONObject().put("id",a.id).put("feedId",a.feedId).put("title",a.title).put("link",a.link).put("author",a.author).put("summary",a.summary).put("content",a.content).put("published",a.published).put("read",a.read).put("starred",a.starred)); prefs.edit().putString("feeds",fs.toString()).putString("articles",as.toString()).apply(); } catch (Exception ignored) {} }
        /**
         * A null folder is grouped under the empty key, the same key used for feeds added by URL.
         */
        synchronized HashMap<String,ArrayList<Feed>> groupedFeeds(){ HashMap<String,ArrayList<Feed>> m=new HashMap<>(); for(Feed f:feeds){ String key=f.folder==null?"":f.folder; if(!m.containsKey(key)) m.put(key,new ArrayList<>()); m.get(key).add(f);} return m; }
        // Scope is "all", "unread", "starred", "feed:<id>" or "folder:<name>"; newest first
        synchronized ArrayList<Article> articles(String scope){ ArrayList<Article> result=new ArrayList<>(); Set<String> ids=new HashSet<>(); if(scope.startsWith("feed:")) ids.add(scope.substring(5)); else if(scope.startsWith("folder:")) for(Feed f:feeds) if(scope.substring(7).equals(f.folder)) ids.add(f.id); for(Article a:articles){ if(scope.equals("all")||(scope.equals("unread")&&!a.read)||(scope.equals("starred")&&a.starred)||ids.contains(a.feedId)) result.add(a); } result.sort((a,b)->Long.compare(b.published,a.published)); return result; }
        /**
         * Scans the full article list on every call, as unreadCount does.
         */
        synchronized int starredCount(){ int c=0; for(Article a:articles) if(a.starred) c++; return c; }
        synchronized int unreadCount(){ int c=0; for(Article a:articles) if(!a.read) c++; return c; }
        /**
         * Linear lookup by id; an unknown id gives a fixed placeholder name instead of null.
         */
        synchronized String feedName(String id){ for(Feed f:feeds) if(f.id.equals(id)) return f.title; return "未知订阅源"; }
        /**
         * Articles are matched by both id and feed id, since parsed ids are only keyed within one
         * feed; every match is marked, then the state is saved.
         */
        synchronized void markRead(Article target){ for(Article a:articles) if(a.id.equals(target.id)&&a.feedId.equals(target.feedId)) a.read=true; save(); }
        /**
         * Stops at the first match and copies the new flag into target so the caller's object
         * shows it as well.
         */
        synchronized void toggleStar(Article target){ for(Article a:articles) if(a.id.equals(target.id)&&a.feedId.equals(target.feedId)){ a.starred=!a.starred; target.starred=a.starred; break; } save(); }
        /**
         * Reuses articles(scope) for the selection; the nested call takes the same monitor again,
         * which Java locks allow.
         */
        synchronized void markAllRead(String scope){ for(Article a:articles(scope)) a.read=true; save(); }
        /**
         * A feed with the same URL is reused, so adding it again refreshes it instead of
         * duplicating it; a new feed gets an empty folder and is listed with the ungrouped feeds.
         */
        synchronized void addFeed(String url, String title, ArrayList<Article> items){ Feed f=null; for(Feed x:feeds) if(x.url.equals(url)) f=x; if(f==null){ f=new Feed(UUID.randomUUID().toString(),title,url,""); feeds.add(f); } replaceFeedArticles(f,title,items); save(); }
        // Keeps read and starred flags of articles that are still in the feed
        synchronized void replaceFeedArticles(Feed f, String title, ArrayList<Article> incoming){ HashMap<String,Article> old=new HashMap<>(); for(Article a:articles) if(a.feedId.equals(f.id)) old.put(a.id,a); articles.removeIf(a->a.feedId.equals(f.id)); for(Article a:incoming){ a.feedId=f.id; Article prior=old.get(a.id); if(prior!=null){ a.read=prior.read; a.starred=prior.starred; } articles.add(a); } if(!TextUtils.isEmpty(title)) f.title=title; }
    }

    /**
     * id is a random UUID and is what Article.feedId and "feed:" scopes refer to.
     */
    static class Feed { String id,title,url,folder; Feed(String id,String title,String url,String folder){this.id=id;this.title=title;this.url=url;this.folder=folder;} }
    /**
     * published is epoch milliseconds; read and starred are user state carried across refreshes by
     * replaceFeedArticles.
     */
    static class Article { String id,feedId,title,link,author,summary,content; long published; boolean read,starred; }

    // Plain http sources are always fetched over https
    static class FeedFetcher { static ParsedFeed fetch(String source) throws Exception { URL url=new URL(source.startsWith("http://")?"https://"+source.substring(7):source); HttpURLConnection c=(HttpURLConnection)url.openConnection(); c.setConnectTimeout(15000); c.setReadTimeout(25000); c.setRequestProperty("User-Agent","JoyReader/1.0 Android"); try(InputStream input=c.getInputStream()){ return parse(input); } finally { c.disconnect(); } }
        /**
         * One pass handles both RSS and Atom by local element name; namespace awareness makes
         * prefixed tags such as content:encoded match "encoded". tag is cleared on every end tag
         * so text after a closing tag is not assigned. Outside an item the last non-empty title
         * sets the feed title; Atom links come from href. Each item gets fallbacks: id from link
         * plus title, a placeholder title, content from summary, and the current time.
         */
        static ParsedFeed parse(InputStream input) throws Exception { ParsedFeed result=new ParsedFeed(); result.title="订阅源"; XmlPullParserFactory factory=XmlPullParserFactory.newInstance(); factory.setNamespaceAware(true); XmlPullParser p=factory.newPullParser(); p.setInput(input,"UTF-8"); Article current=null; String tag=""; int event=p.getEventType(); while(event!=XmlPullParser.END_DOCUMENT){ if(event==XmlPullParser.START_TAG){ tag=p.getName(); if("item".equals(tag)||"entry".equals(tag)) current=new Article(); else if(current!=null&&"link".equals(tag)) { String href=p.getAttributeValue(null,"href"); if(href!=null) current.link=href; } } else if(event==XmlPullParser.TEXT){ String value=p.getText(); if(current==null){ if("title".equals(tag)&&!TextUtils.isEmpty(value)) result.title=value.trim(); } else { if("title".equals(tag)) current.title=value.trim(); else if("link".equals(tag)&&TextUtils.isEmpty(current.link)) current.link=value.trim(); else if("guid".equals(tag)||"id".equals(tag)) current.id=value.trim(); else if("description".equals(tag)||"summary".equals(tag)) current.summary=value.trim(); else if("encoded".equals(tag)||"content".equals(tag)) current.content=value.trim(); else if("author".equals(tag)||"creator".equals(tag)) current.author=value.trim(); else if("pubDate".equals(tag)||"published".equals(tag)||"updated".equals(tag)) current.published=parseDate(value.trim()); } } else if(event==XmlPullParser.END_TAG){ tag=""; if(("item".equals(p.getName())||"entry".equals(p.getName()))&&current!=null){ if(TextUtils.isEmpty(current.id)) current.id=(current.link==null?"":current.link)+(current.title==null?"":current.title); if(TextUtils.isEmpty(current.title)) current.title="未命名文章"; if(TextUtils.isEmpty(current.content)) current.content=current.summary; if(current.published==0) current.published=System.currentTimeMillis(); result.items.add(current); current=null; } } event=p.next(); } return result; }
        /**
         * The patterns are tried in order with the US locale, so English day and month names
         * parse; the first success wins and an unparseable value becomes the current time.
         */
        static long parseDate(String value){ String[] formats={"EEE, dd MMM yyyy HH:mm:ss zzz","yyyy-MM-dd'T'HH:mm:ssXXX","yyyy-MM-dd'T'HH:mm:ss'Z'"}; for(String f:formats){ try { return new SimpleDateFormat(f,Locale.US).parse(value).getTime(); } catch(Exception ignored) {} } return System.currentTimeMillis(); }
    }
    /**
     * parse sets a default title, so a feed without a channel title still gets a name.
     */
    static class ParsedFeed { String title; ArrayList<Article> items=new ArrayList<>(); }
}
