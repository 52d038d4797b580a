/*
 * Exercises MainActivity's parser and store with no activity running. FeedFetcher turns RSS or
 * Atom bytes into a ParsedFeed of Article objects and parses dates, while ReaderStore keeps feeds,
 * articles and per-article flags in the application's SharedPreferences. The tests build a store
 * on the Robolectric application, fill it through replaceFeedArticles and read back through
 * articles(scope), unreadCount and feedName, with scopes such as "all", "starred" and "folder:"
 * plus a folder name.
 */
package cn.bralero.joyreader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.bralero.joyreader.MainActivity.Article;
import cn.bralero.joyreader.MainActivity.FeedFetcher;
import cn.bralero.joyreader.MainActivity.ParsedFeed;
import cn.bralero.joyreader.MainActivity.ReaderStore;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parser's and the store's rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {
    static final long DEC_1_NOON = 1796126400000L; // 2026-12-01T12:00:00Z

    /**
     * Encodes as UTF-8 so the parser reads the same bytes a server would send.
     */
    static ParsedFeed parse(String xml) throws Exception { return FeedFetcher.parse(new ByteArrayInputStream(xml.getBytes(UTF_8))); }
    /**
     * Sets only id, title and published; every other field keeps its default.
     */
    static Article article(String id, long published) { Article a = new Article(); a.id = id; a.title = id; a.published = published; return a; }
    static ArrayList<String> ids(ArrayList<Article> list) { ArrayList<String> ids = new ArrayList<>(); for (Article a : list) ids.add(a.id); return ids; }

    @Test public void prettyPrintedRssKeepsEveryFieldAndFillsGaps() throws Exception {
        ParsedFeed feed = parse("<?xml version=\"1.0\"?>\n<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n  <channel>\n    <title>Local News</title>\n"
                + "    <item>\n      <title>First</title>\n      <link>https://example.org/1</link>\n      <guid>g1</guid>\n      <pubDate>Tue, 01 Dec 2026 12:00:00 GMT</pubDate>\n      <description>Short</description>\n      <content:encoded><![CDATA[<p>Long</p>]]></content:encoded>\n      <dc:creator>Lin</dc:creator>\n    </item>\n"
                + "    <item>\n      <link>https://example.org/2</link>\n      <description>Only a summary</description>\n    </item>\n  </channel>\n</rss>\n");
        assertEquals("Local News", feed.title);
        Article first = feed.items.get(0), second = feed.items.get(1);
        // The indentation between elements must not leak into any field, and dc:creator supplies
        // the author.
        assertEquals(Arrays.asList("First", "https://example.org/1", "g1", "Short", "<p>Long</p>", "Lin"), Arrays.asList(first.title, first.link, first.id, first.summary, first.content, first.author));
        assertEquals(DEC_1_NOON, first.published);
        // The second item has no title, guid or content, so it gets the default title, its link
        // becomes its id and its description stands in for content.
        assertEquals(Arrays.asList("未命名文章", "https://example.org/2", "Only a summary"), Arrays.asList(second.title, second.id, second.content));
    }

    @Test public void prettyPrintedAtomReadsHrefAndHtmlContent() throws Exception {
        // Atom takes the link from the href attribute and unescapes html-typed content.
        ParsedFeed feed = parse("<?xml version=\"1.0\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n  <title>Atom News</title>\n  <entry>\n    <title>Entry</title>\n    <link href=\"https://example.org/e\"/>\n    <id>urn:e</id>\n    <published>2026-12-01T20:00:00+08:00</published>\n"
                + "    <summary>Gist</summary>\n    <content type=\"html\">&lt;p&gt;Whole&lt;/p&gt;</content>\n    <author>\n      <name>Wu</name>\n    </author>\n  </entry>\n</feed>\n");
        Article entry = feed.items.get(0);
        assertEquals(Arrays.asList("Atom News", "Entry", "https://example.org/e", "urn:e", "Gist", "<p>Whole</p>"), Arrays.asList(feed.title, entry.title, entry.link, entry.id, entry.summary, entry.content));
        // The published time is eight hours east of UTC, so it equals DEC_1_NOON.
        assertEquals(DEC_1_NOON, entry.published);
    }

    @Test public void parseDateReadsItsFormatsElseNow() {
        assertEquals(DEC_1_NOON, FeedFetcher.parseDate("Tue, 01 Dec 2026 12:00:00 GMT"));
        assertEquals(DEC_1_NOON, FeedFetcher.parseDate("2026-12-01T20:00:00+08:00"));
        assertEquals(DEC_1_NOON, FeedFetcher.parseDate("2026-12-01T12:00:00Z"));
        long before = System.currentTimeMillis();
        // Unreadable text falls back to the current time, which can only be at or after the moment
        // taken just before the call.
        assertTrue(FeedFetcher.parseDate("yesterday") >= before);
    }

    @Test public void storeKeepsFlagsByIdWithinAFeedAndFiltersByFolder() {
        ReaderStore store = new ReaderStore(RuntimeEnvironment.getApplication());
        // Takes the first three stored feeds by index; the results below show that the third is
        // outside folder 科技.
        MainActivity.Feed apple = store.feeds.get(0), hackerNews = store.feeds.get(1), sspai = store.feeds.get(2);
        store.replaceFeedArticles(apple, "", new ArrayList<>(Arrays.asList(article("x", 1), article("y", 2))));
        store.replaceFeedArticles(sspai, "", new ArrayList<>(Arrays.asList(article("x", 3))));
        // The folder lists newest first, y(2) then x(1), so index 1 is the first feed's x.
        store.toggleStar(store.articles("folder:科技").get(1));
        // Replacing with x alone drops y and sets the title, and x keeps its star by id.
        store.replaceFeedArticles(apple, "Apple", new ArrayList<>(Arrays.asList(article("x", 1))));
        store.replaceFeedArticles(hackerNews, "", new ArrayList<>(Arrays.asList(article("z", 4))));
        assertEquals("Apple", apple.title);
        // z(4) from the second feed comes before x(1); the third feed's x(3) belongs to another
        // folder.
        assertEquals(Arrays.asList("z", "x"), ids(store.articles("folder:科技")));
        assertEquals(Arrays.asList("x"), ids(store.articles("starred")));
        // The third feed's x has the same id but was never starred, so flags are kept per feed,
        // not by id alone.
        assertEquals(apple.id, store.articles("starred").get(0).feedId);
    }

    /**
     * Reads on the test thread must not throw while another thread replaces a thousand articles
     * 300 times. The final count of 1000 shows that repeated replacement neither duplicates nor
     * drops articles.
     */
    @Test public void listsStayWholeWhileARefreshReplacesAFeedsArticles() throws Exception {
        ReaderStore store = new ReaderStore(RuntimeEnvironment.getApplication());
        ArrayList<Article> items = new ArrayList<>();
        for (int i = 0; i < 1000; i++) items.add(article("a" + i, i));
        Thread refresh = new Thread(() -> { for (int i = 0; i < 300; i++) store.replaceFeedArticles(store.feeds.get(0), "", items); });
        refresh.start();
        while (refresh.isAlive()) { store.unreadCount(); store.articles("all"); }
        refresh.join();
        assertEquals(1000, store.unreadCount());
    }

    @Test public void loadKeepsWhatItReadBeforeABadEntry() {
        // Writes the store's preference file directly: one feed, then three articles, the second
        // of which has no published field.
        RuntimeEnvironment.getApplication().getSharedPreferences("joyreader", 0).edit()
                .putString("feeds", "[{\"id\":\"f\",\"title\":\"Kept\",\"url\":\"https://example.org/f\"}]")
                .putString("articles", "[{\"id\":\"a\",\"feedId\":\"f\",\"title\":\"A\",\"published\":5},{\"id\":\"b\",\"feedId\":\"f\",\"title\":\"No date\"},{\"id\":\"c\",\"feedId\":\"f\",\"title\":\"C\",\"published\":6}]").commit();
        ReaderStore store = new ReaderStore(RuntimeEnvironment.getApplication());
        assertEquals("Kept", store.feedName("f"));
        assertEquals(1, store.feeds.size());
        // Loading stops at that entry, so a is kept and c is lost though valid; the stored feed
        // replaces the seeds.
        assertEquals(Arrays.asList("a"), ids(store.articles("all")));
    }
}
