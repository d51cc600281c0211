/*
 * Stand-in for the app's content server: the XML-over-HTTP "*.jsp" endpoints that
 * manager/OpenApiHelper builds and manager/SnsManager posts to (read and write server), the image
 * root (R.string.file_root) and the pages the answers link to; and for the store's update check
 * (ods.as, posted by com.sec.ssuggest.upgrade.SelfUpgrade and ManageTab) with the file it names.
 * One server on one port serves them all. It answers from data.xml beside it and keeps what the
 * app writes (comments, likes, downloads, clicks, signed-in users) in memory while it runs.
 *
 * Standalone, from the project folder: java stubs/host/java/stub/server/StubServer.java 8089
 * In tests: StubServer s = new StubServer(0); s.start(); int port = s.getPort(); ... s.stop();
 * As the store (tests): new StubServer(80) for the download, then startHttps(443) for the update
 * checks, with store.p12, the key the build makes with keytool for the store's host name.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StubServer {

	/** Items per page of every paged list (the app's scroll code assumes 20). */
	static final int PAGE_SIZE = 20;
	/** Items of a pick shown on the picks page; "more" pages through all of them. */
	static final int PICK_PREVIEW = 10;
	/** Newest comments sent with an app's detail. */
	static final int DETAIL_COMMENTS = 3;
	/** Where the data lies when it is not on the classpath (standalone run from the project folder). */
	static final String RES_DIR = "stubs/host/resources/stub/server/";

	/** A comment as stored; a copy is handed out. */
	public static class Comment {
		public String id, appIdx, snsUserId, writer, content;

		Comment copy() {
			Comment c = new Comment();
			c.id = id;
			c.appIdx = appIdx;
			c.snsUserId = snsUserId;
			c.writer = writer;
			c.content = content;
			return c;
		}
	}

	/** A signed-in user as stored from the SNS uploads and the settings; a copy is handed out. */
	public static class User {
		public String id, sns = "", name = "", anonymous = "0", shareYn = "1";
		public final Set<String> friends = new LinkedHashSet<String>();
		public final Set<String> apps = new LinkedHashSet<String>();

		User copy() {
			User u = new User();
			u.id = id;
			u.sns = sns;
			u.name = name;
			u.anonymous = anonymous;
			u.shareYn = shareYn;
			u.friends.addAll(friends);
			u.apps.addAll(apps);
			return u;
		}
	}

	static class Nation { String code, name, engName, sort, exclusiveTitle, phoneUrl, tabletUrl; }
	static class Term { String type, title, contentType, content; }
	static class Category {
		String id, type, title;
		boolean all;
	}
	static class App {
		String idx, type, category, pkg, title, developer, icon, price, unit, description;
		int like, install, run;
		long updated;
		boolean noDownload;
		List<String> shots = new ArrayList<String>();
		double priceValue() { return Double.parseDouble(price); }
	}
	static class Banner { String idx, pagecode, type, image, linkurl; }
	static class PickItem { String type, ref, url, title, icon; }
	static class Pick {
		String idx, title, desc, icon, titleBg, descBg, listBg, titleColor, descColor, listColor, descTile;
		List<PickItem> items = new ArrayList<PickItem>();
	}
	static class Info {
		String idx, type, outlinkType, icon, title, url, text;
		long updated;
	}
	static class Notice {
		String idx, title, content;
		long updated;
	}

	/** One answer: status, content type and body. */
	static class Reply {
		int status;
		String type;
		byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** Compact XML: no whitespace between elements (CommentListSAXHandler keeps anonymous untrimmed). */
	static class Xml {
		final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		Xml open(String tag, String... attrs) {
			sb.append('<').append(tag);
			for (int i = 0; i + 1 < attrs.length; i += 2)
				sb.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
			sb.append('>');
			return this;
		}

		Xml close(String tag) {
			sb.append("</").append(tag).append('>');
			return this;
		}

		Xml el(String tag, Object text) {
			return open(tag).text(text).close(tag);
		}

		Xml text(Object text) {
			sb.append(esc(String.valueOf(text)));
			return this;
		}

		Reply reply() {
			return new Reply(200, "text/xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private final HttpServer mServer;
	private HttpsServer mHttpsServer;
	private final ExecutorService mExecutor;

	private final Map<String, Nation> mNations = new LinkedHashMap<String, Nation>();
	private final List<Term> mTerms = new ArrayList<Term>();
	private final Map<String, Category> mCategories = new LinkedHashMap<String, Category>();
	private final Map<String, App> mApps = new LinkedHashMap<String, App>();
	private final List<Banner> mBanners = new ArrayList<Banner>();
	private final Map<String, Pick> mPicks = new LinkedHashMap<String, Pick>();
	private final Map<String, Info> mInfos = new LinkedHashMap<String, Info>();
	private final Map<String, Notice> mNotices = new LinkedHashMap<String, Notice>();
	private final Map<String, String[]> mPages = new HashMap<String, String[]>();
	private String mPicksTitle, mWidgetInterval;
	private String mUpgradePackage, mUpgradeVersion, mUpgradeFile;

	// What the app writes.
	private final List<Comment> mComments = new ArrayList<Comment>();
	private int mLastCommentId = 0;
	private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
	private final Map<String, Integer> mDownloads = new HashMap<String, Integer>();
	private final Map<String, Integer> mClicks = new HashMap<String, Integer>();
	private String mLastUpdateCheck;
	private final List<String> mAppListPages = new ArrayList<String>();

	public StubServer(int port) throws IOException {
		try (InputStream in = open("data.xml")) {
			if (in == null)
				throw new IOException("data.xml not found on the classpath nor in " + RES_DIR);
			load(parse(in));
		}
		mServer = HttpServer.create(new InetSocketAddress(port), 0);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StubServer");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
	}

	public void start() {
		mServer.start();
	}

	/** Answers https too, on the given port, with the key in store.p12 (password "changeit"). */
	public void startHttps(int port) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = open("store.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		mHttpsServer = HttpsServer.create(new InetSocketAddress(port), 0);
		mHttpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mHttpsServer.setExecutor(mExecutor);
		mHttpsServer.createContext("/", this::handle);
		mHttpsServer.start();
	}

	public void stop() {
		if (mHttpsServer != null)
			mHttpsServer.stop(0);
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The comments of an app, newest first. */
	public synchronized List<Comment> getComments(String appIdx) {
		List<Comment> list = new ArrayList<Comment>();
		for (Comment c : commentsOf(appIdx))
			list.add(c.copy());
		return list;
	}

	/** An app's like count now (data plus add_like). */
	public synchronized int getLikeCount(String appIdx) {
		return mApps.get(appIdx).like;
	}

	/** app_download calls for an app while this server runs. */
	public synchronized int getDownloadCount(String appIdx) {
		return mDownloads.getOrDefault(appIdx, 0);
	}

	/** set_click_count calls for one event name and param1 while this server runs. */
	public synchronized int getClickCount(String eventName, String param1) {
		return mClicks.getOrDefault(eventName + "/" + param1, 0);
	}

	/** A signed-in user (from the data, the SNS uploads and the settings), or null. */
	public synchronized User getUser(String snsUserId) {
		User u = mUsers.get(snsUserId);
		return u == null ? null : u.copy();
	}

	/** The currentpage of each applist call while this server runs, in order. */
	public synchronized List<String> getAppListPages() {
		return new ArrayList<String>(mAppListPages);
	}

	/** The body of the last update check (ods.as) request, or null. */
	public synchronized String getLastUpdateCheck() {
		return mLastUpdateCheck;
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		server.start();
		System.out.println("StubServer listening on port " + server.getPort());
	}

	// ---- data ----

	static InputStream open(String rel) throws IOException {
		InputStream in = StubServer.class.getResourceAsStream(rel);
		if (in == null) {
			File f = new File(RES_DIR + rel);
			if (f.isFile())
				in = new FileInputStream(f);
		}
		return in;
	}

	static Element parse(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			Document d = f.newDocumentBuilder().parse(in);
			return d.getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	static List<Element> all(Element root, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = root.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++)
			list.add((Element) nl.item(i));
		return list;
	}

	/** Text of the first element named tag under root, trimmed, or "". */
	static String text(Element root, String tag) {
		NodeList nl = root.getElementsByTagName(tag);
		return nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
	}

	static long date(String ymd) {
		return LocalDate.parse(ymd).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	static List<String> words(String s) {
		List<String> list = new ArrayList<String>();
		for (String w : s.trim().split("[\\s;]+"))
			if (w.length() > 0)
				list.add(w);
		return list;
	}

	private void load(Element root) {
		for (Element e : all(root, "nation")) {
			Nation n = new Nation();
			n.code = e.getAttribute("code");
			n.name = e.getAttribute("name");
			n.engName = e.getAttribute("eng_name");
			n.sort = e.getAttribute("sort");
			n.exclusiveTitle = e.getAttribute("exclusive_title");
			n.phoneUrl = e.getAttribute("phone_url");
			n.tabletUrl = e.getAttribute("tablet_url");
			mNations.put(n.code, n);
		}
		for (Element e : all(root, "term")) {
			Term t = new Term();
			t.type = e.getAttribute("type");
			t.title = e.getAttribute("title");
			t.contentType = e.getAttribute("content_type");
			t.content = e.getTextContent().trim();
			mTerms.add(t);
		}
		for (Element e : all(root, "category")) {
			Category c = new Category();
			c.id = e.getAttribute("id");
			c.type = e.getAttribute("type");
			c.title = e.getAttribute("title");
			c.all = "1".equals(e.getAttribute("all"));
			mCategories.put(c.id, c);
		}
		for (Element e : all(root, "app")) {
			App a = new App();
			a.idx = e.getAttribute("idx");
			a.type = e.getAttribute("type");
			a.category = e.getAttribute("category");
			a.pkg = e.getAttribute("package");
			a.title = e.getAttribute("title");
			a.developer = e.getAttribute("developer");
			a.icon = e.getAttribute("icon");
			a.price = e.getAttribute("price");
			a.unit = e.getAttribute("unit");
			a.like = Integer.parseInt(e.getAttribute("like"));
			a.install = Integer.parseInt(e.getAttribute("install"));
			a.run = Integer.parseInt(e.getAttribute("run"));
			a.updated = date(e.getAttribute("updated"));
			a.shots.addAll(words(e.getAttribute("shots")));
			a.noDownload = "none".equals(e.getAttribute("download"));
			a.description = e.getTextContent().trim();
			mApps.put(a.idx, a);
		}
		for (Element e : all(root, "banner")) {
			Banner b = new Banner();
			b.idx = e.getAttribute("idx");
			b.pagecode = e.getAttribute("pagecode");
			b.type = e.getAttribute("type");
			b.image = e.getAttribute("image");
			b.linkurl = e.getAttribute("linkurl");
			mBanners.add(b);
		}
		mPicksTitle = ((Element) root.getElementsByTagName("picks").item(0)).getAttribute("page_title");
		for (Element e : all(root, "pick")) {
			Pick p = new Pick();
			p.idx = e.getAttribute("idx");
			p.title = e.getAttribute("title");
			p.desc = e.getAttribute("desc");
			p.icon = e.getAttribute("icon");
			p.titleBg = e.getAttribute("title_bg");
			p.descBg = e.getAttribute("desc_bg");
			p.listBg = e.getAttribute("list_bg");
			p.titleColor = e.getAttribute("title_color");
			p.descColor = e.getAttribute("desc_color");
			p.listColor = e.getAttribute("list_color");
			p.descTile = e.getAttribute("desc_tile");
			for (Element ie : all(e, "item")) {
				PickItem i = new PickItem();
				i.type = ie.getAttribute("type");
				i.ref = ie.getAttribute("ref");
				i.url = ie.getAttribute("url");
				i.title = ie.getAttribute("title");
				i.icon = ie.getAttribute("icon");
				p.items.add(i);
			}
			mPicks.put(p.idx, p);
		}
		mWidgetInterval = ((Element) root.getElementsByTagName("widget").item(0)).getAttribute("request_interval");
		for (Element e : all(root, "info")) {
			Info i = new Info();
			i.idx = e.getAttribute("idx");
			i.type = e.getAttribute("type");
			i.outlinkType = e.getAttribute("outlink_type");
			i.icon = e.getAttribute("icon");
			i.title = e.getAttribute("title");
			i.url = e.getAttribute("url");
			i.updated = date(e.getAttribute("updated"));
			i.text = e.getTextContent().trim();
			mInfos.put(i.idx, i);
		}
		for (Element e : all(root, "notice")) {
			Notice n = new Notice();
			n.idx = e.getAttribute("idx");
			n.title = e.getAttribute("title");
			n.updated = date(e.getAttribute("updated"));
			n.content = e.getTextContent().trim();
			mNotices.put(n.idx, n);
		}
		for (Element e : all(root, "page"))
			mPages.put(e.getAttribute("name"), new String[] { e.getAttribute("title"), e.getTextContent().trim() });
		for (Element e : all(root, "user")) {
			User u = new User();
			u.id = e.getAttribute("id");
			u.sns = e.getAttribute("sns");
			u.name = e.getAttribute("name");
			u.anonymous = e.getAttribute("anonymous");
			u.shareYn = e.getAttribute("share_yn");
			u.friends.addAll(words(e.getAttribute("friends")));
			u.apps.addAll(words(e.getAttribute("apps")));
			mUsers.put(u.id, u);
		}
		for (Element e : all(root, "comment")) {
			Comment c = new Comment();
			c.id = "" + (++mLastCommentId);
			c.appIdx = e.getAttribute("app");
			c.snsUserId = e.getAttribute("user");
			c.writer = e.getAttribute("writer");
			c.content = e.getTextContent().trim();
			mComments.add(c);
		}
		Element up = (Element) root.getElementsByTagName("upgrade").item(0);
		mUpgradePackage = up.getAttribute("package");
		mUpgradeVersion = up.getAttribute("version");
		mUpgradeFile = up.getAttribute("file");
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "localhost:" + getPort());
			synchronized (this) {
				r = route(path, q, body, base);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		ex.getResponseBody().write(r.body);
		ex.close();
	}

	static Map<String, String> form(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		if (raw == null)
			return m;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				v = URLDecoder.decode(v, "UTF-8");
			} catch (Exception e) {
				// an undecodable value is kept as sent
			}
			m.putIfAbsent(k, v);
		}
		return m;
	}

	static Reply notFound() {
		return new Reply(404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
	}

	static Reply result(boolean ok) {
		return new Xml().open("response").el("result", ok ? "ok" : "fail").close("response").reply();
	}

	private Reply route(String path, Map<String, String> q, byte[] body, String base) throws IOException {
		switch (path) {
		case "support_check.jsp": return supportCheck(q, base);
		case "nation_choice.jsp": return nationChoice();
		case "new_terms.jsp": return newTerms(base);
		case "categorylist.jsp": return categoryList(q);
		case "applist.jsp": return appList(q);
		case "bannerlist.jsp": return bannerList(q, base);
		case "appdetail.jsp": return appDetail(q, base);
		case "pickslist.jsp": return picksList(base);
		case "picklist-more.jsp": return pickListMore(q, base);
		case "widgetlist.jsp": return widgetList(q, base);
		case "app_download.jsp": return appDownload(q);
		case "commentlist.jsp": return commentList(q);
		case "friendlist.jsp": return friendList(q);
		case "notice_list.jsp": return noticeList(q);
		case "notice_content.jsp": return noticeContent(q);
		case "infolist.jsp": return infoList(q, base);
		case "infodetail.jsp": return infoDetail(q);
		case "set_click_count.jsp": return setClickCount(q);
		case "commentwrite.jsp": return commentWrite(q);
		case "commentmodify.jsp": return commentModify(q);
		case "commentdelete.jsp": return commentDelete(q);
		case "add_like.jsp": return addLike(q);
		case "set_anonymous_info.jsp": return setAnonymousInfo(q);
		case "set_share_info.jsp": return setShareInfo(q);
		case "set_sns_info.jsp": return setSnsInfo(form(new String(body, StandardCharsets.UTF_8)));
		case "set_friend_list.jsp": return setFriendList(form(new String(body, StandardCharsets.UTF_8)));
		case "set_app_list.jsp": return setAppList(form(new String(body, StandardCharsets.UTF_8)));
		case "ods.as": return updateCheck(body, base);
		}
		if (path.startsWith("img/"))
			return file(path, "image/png");
		if (path.startsWith("apk/"))
			return file(path, "application/octet-stream");
		if (path.startsWith("page/")) {
			String[] page = mPages.get(path.substring(5));
			return page == null ? notFound() : html(page[0], page[1]);
		}
		if (path.startsWith("share/")) {
			App a = mApps.get(path.substring(6));
			return a == null ? notFound() : html(a.title, a.description);
		}
		return notFound();
	}

	static Reply file(String rel, String type) throws IOException {
		try (InputStream in = open(rel)) {
			return in == null ? notFound() : new Reply(200, type, in.readAllBytes());
		}
	}

	static Reply html(String title, String text) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1><p>" + esc(text) + "</p></body></html>";
		return new Reply(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String abs(String value, String base) {
		return value.startsWith("/") ? base + value : value;
	}

	static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return dflt;
		}
	}

	static <T> List<T> page(List<T> list, Map<String, String> q) {
		int from = Math.max(num(q.get("currentpage"), 1) - 1, 0) * PAGE_SIZE;
		return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(from + PAGE_SIZE, list.size()));
	}

	static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	// ---- start: nations and terms ----

	private Reply supportCheck(Map<String, String> q, String base) {
		String mccmnc = q.getOrDefault("mccmnc", "");
		Nation n = mNations.get(mccmnc.length() >= 3 ? mccmnc.substring(0, 3) : mccmnc);
		Xml x = new Xml().open("support");
		if (n == null)
			return x.el("support_check", "not_supported").close("support").reply();
		x.el("support_check", "ok").el("app_list_sort_option", n.sort);
		boolean exclusive = n.exclusiveTitle.length() > 0;
		x.open("exclusive").el("display", exclusive ? "1" : "0").el("tab_title", n.exclusiveTitle)
				.el("phone_url", exclusive ? abs(n.phoneUrl, base) : "").el("tablet_url", exclusive ? abs(n.tabletUrl, base) : "")
				.close("exclusive");
		return x.close("support").reply();
	}

	private Reply nationChoice() {
		Xml x = new Xml().open("nation_list");
		for (Nation n : mNations.values())
			x.open("nation").el("code", n.code).el("name", n.name).el("eng_name", n.engName).close("nation");
		return x.close("nation_list").reply();
	}

	private Reply newTerms(String base) {
		// TermsSAXHandler takes the first attribute of term as its type and of content as its content type.
		Xml x = new Xml().open("terms");
		for (Term t : mTerms) {
			x.open("term", "type", t.type).el("title", t.title);
			x.open("content", "type", t.contentType).text(abs(t.content, base)).close("content");
			x.close("term");
		}
		return x.close("terms").reply();
	}

	// ---- categories and apps ----

	static String appType(String categoryType) {
		return "normal".equals(categoryType) ? "app" : categoryType;
	}

	private boolean inCategory(App a, Category c) {
		return c.all ? a.type.equals(appType(c.type)) : a.category.equals(c.id);
	}

	private Reply categoryList(Map<String, String> q) {
		String type = q.get("type");
		Xml x = new Xml().open("category_list");
		for (Category c : mCategories.values()) {
			if (!empty(type) && !c.type.equals(type))
				continue;
			int count = 0;
			for (App a : mApps.values())
				if (inCategory(a, c))
					count++;
			// CategoryListSAXHandler reads these misspelled names.
			x.open("category").el("cateogry_id", c.id).el("cateogry_title", c.title).el("cateogry_icon", "")
					.el("count", count).close("category");
		}
		return x.close("category_list").reply();
	}

	static Comparator<App> sortOf(String option) {
		Comparator<App> by;
		switch (num(option, 0)) {
		case 1:	// installed
			by = Comparator.comparingInt(a -> a.install);
			break;
		case 2:	// popularity
			by = Comparator.comparingInt(a -> a.like);
			break;
		case 3:	// release date
			by = Comparator.comparingLong(a -> a.updated);
			break;
		default:	// activation
			by = Comparator.comparingInt(a -> a.run);
			break;
		}
		return by.reversed().thenComparing(a -> a.idx);
	}

	private Reply appList(Map<String, String> q) {
		String type = q.get("type"), categoryIdx = q.get("categoryidx"), priceType = q.get("pricetype");
		String stext = q.get("stext");
		mAppListPages.add(q.get("currentpage"));
		Category category = empty(categoryIdx) ? null : mCategories.get(categoryIdx);
		List<App> list = new ArrayList<App>();
		for (App a : mApps.values()) {
			if (!empty(type) && !a.type.equals(type))
				continue;
			if (!empty(categoryIdx) && (category == null || !inCategory(a, category)))
				continue;
			if ("0".equals(priceType) && a.priceValue() != 0 || "1".equals(priceType) && a.priceValue() == 0)
				continue;
			if (!empty(stext) && !a.title.toLowerCase().contains(stext.toLowerCase())
					&& !a.developer.toLowerCase().contains(stext.toLowerCase()))
				continue;
			list.add(a);
		}
		list.sort(sortOf(q.get("sortoption")));
		// The counts come before the items: each item takes them when it closes.
		Xml x = new Xml().open("app_list").el("total_count", list.size()).el("current_page", num(q.get("currentpage"), 1));
		for (App a : page(list, q)) {
			x.open("app_info").el("idx", a.idx).el("title", a.title).el("developer", a.developer).el("icon", a.icon)
					.el("price_unit", a.unit).el("price_type", a.priceValue() == 0 ? "0" : "1").el("price", a.price)
					.el("like", a.like).el("install", a.install).el("run", a.run).el("updatetime", a.updated)
					.close("app_info");
		}
		return x.close("app_list").reply();
	}

	private List<Banner> bannersOf(String pagecode) {
		List<Banner> list = new ArrayList<Banner>();
		for (Banner b : mBanners)
			if (empty(pagecode) || b.pagecode.equals(pagecode))
				list.add(b);
		return list;
	}

	private Reply bannerList(Map<String, String> q, String base) {
		Xml x = new Xml().open("banner_list");
		for (Banner b : bannersOf(q.get("pagecode")))
			x.open("banner").el("idx", b.idx).el("type", b.type).el("image", b.image).el("linkurl", abs(b.linkurl, base))
					.close("banner");
		return x.close("banner_list").reply();
	}

	private List<Comment> commentsOf(String appIdx) {
		List<Comment> list = new ArrayList<Comment>();
		for (int i = mComments.size() - 1; i >= 0; i--)
			if (mComments.get(i).appIdx.equals(appIdx))
				list.add(mComments.get(i));
		return list;
	}

	private String anonymousOf(String snsUserId) {
		User u = mUsers.get(snsUserId);
		return u == null ? "0" : u.anonymous;
	}

	/**
	 * The friends of a signed-in user who are users themselves: those in the list the user sent,
	 * in its order, then those who sent the user in theirs (friendship goes both ways).
	 */
	private List<User> friendsOf(String snsUserId) {
		Set<User> set = new LinkedHashSet<User>();
		User me = empty(snsUserId) ? null : mUsers.get(snsUserId);
		if (me != null) {
			for (String id : me.friends)
				if (mUsers.containsKey(id))
					set.add(mUsers.get(id));
			for (User u : mUsers.values())
				if (u.friends.contains(me.id))
					set.add(u);
		}
		return new ArrayList<User>(set);
	}

	private Reply appDetail(Map<String, String> q, String base) {
		App a = mApps.get(q.getOrDefault("appidx", ""));
		if (a == null)
			return notFound();
		Xml x = new Xml().open("app_detail").el("idx", a.idx).el("package_name", a.pkg).el("title", a.title)
				.el("developer", a.developer).el("icon", a.icon).el("price_unit", a.unit).el("price", a.price)
				.el("like", a.like).el("share_url", base + "/share/" + a.idx).el("share_title", a.title)
				.el("share_content", a.description).el("description", a.description)
				.el("market_url", "market://details?id=" + a.pkg).el("market_download_url", a.noDownload ? "" : base + "/share/" + a.idx);
		x.open("screen_shot_list");
		for (String shot : a.shots)
			x.open("screen_shot").el("thumbnail_url", shot).el("original_url", shot).close("screen_shot");
		x.close("screen_shot_list");
		List<Comment> comments = commentsOf(a.idx);
		x.open("comment_list");
		for (Comment c : comments.subList(0, Math.min(DETAIL_COMMENTS, comments.size())))
			x.open("comment").el("comment_id", c.id).el("writer", c.writer).el("writer_pic", "").el("content", c.content)
					.el("anonymous", anonymousOf(c.snsUserId)).el("snsuserid", c.snsUserId)
					.el("c_total_count", comments.size()).close("comment");
		x.close("comment_list");
		List<User> friends = new ArrayList<User>();
		for (User f : friendsOf(q.get("snsuserid")))
			if (f.apps.contains(a.pkg))
				friends.add(f);
		int max = num(q.get("friendcount"), friends.size());
		x.open("friend_list");
		for (User f : friends.subList(0, Math.min(max, friends.size())))
			x.open("friend").el("friend_id", f.id).el("friend_name", f.name).el("friend_pic", "")
					.el("f_anonymous", f.anonymous).el("share_yn", f.shareYn).el("f_total_count", friends.size())
					.close("friend");
		x.close("friend_list");
		return x.close("app_detail").reply();
	}

	// ---- picks and widget ----

	private Reply picksList(String base) {
		Xml x = new Xml().open("pick_list").el("page_title", mPicksTitle);
		for (Pick p : mPicks.values()) {
			// PickListSAXHandler needs every one of these attributes.
			x.open("pick_info").el("pick_idx", p.idx);
			x.open("pick_title", "pick_icon", p.icon, "iconMode", "", "background", p.titleBg, "bg_tileMode", "",
					"font_color", p.titleColor).text(p.title).close("pick_title");
			x.open("pick_desc", "background", p.descBg, "bg_tileMode", p.descTile, "font_color", p.descColor)
					.text(p.desc).close("pick_desc");
			x.open("pick_item_list", "background", p.listBg, "bg_tileMode", "", "font_color", p.listColor);
			for (PickItem i : p.items.subList(0, Math.min(PICK_PREVIEW, p.items.size()))) {
				x.open("item", "type", i.type);
				if ("app".equals(i.type)) {
					App a = mApps.get(i.ref);
					x.el("item_idx", a.idx).el("item_title", a.title).el("item_icon", a.icon).el("item_developer", a.developer)
							.el("item_like", a.like).open("item_price", "unit", a.unit).text(a.price).close("item_price");
				} else if ("html".equals(i.type)) {
					Info info = mInfos.get(i.ref);
					x.el("item_idx", info.idx).el("item_title", info.title).el("item_icon", info.icon).el("item_developer", "")
							.el("item_like", 0).open("item_price", "unit", "").text(0).close("item_price");
				} else {
					x.el("item_idx", abs(i.url, base)).el("item_title", i.title).el("item_icon", i.icon).el("item_developer", "")
							.el("item_like", 0).open("item_price", "unit", "").text(0).close("item_price");
				}
				x.close("item");
			}
			x.close("pick_item_list").close("pick_info");
		}
		return x.close("pick_list").reply();
	}

	private Reply pickListMore(Map<String, String> q, String base) {
		Pick p = mPicks.get(q.getOrDefault("pickidx", ""));
		if (p == null)
			return notFound();
		Xml x = new Xml().open("pick_more").el("total_count", p.items.size()).el("current_page", num(q.get("currentpage"), 1));
		for (PickItem i : page(p.items, q)) {
			x.open("item");
			if ("app".equals(i.type)) {
				App a = mApps.get(i.ref);
				x.el("item_type", "App").el("item_linkurl", a.idx).el("item_title", a.title).el("seller", a.developer)
						.el("item_icon", a.icon).el("price_unit", a.unit).el("price_type", a.priceValue() == 0 ? "0" : "1")
						.el("price", a.price).el("item_like", a.like).el("install", a.install).el("run", a.run)
						.el("updatetime", a.updated);
			} else if ("html".equals(i.type)) {
				Info info = mInfos.get(i.ref);
				x.el("item_type", "Html").el("item_linkurl", info.idx).el("item_title", info.title).el("seller", "")
						.el("item_icon", info.icon).el("price_unit", "").el("price_type", "0").el("price", "0")
						.el("item_like", 0).el("install", 0).el("run", 0).el("updatetime", info.updated);
			} else {
				x.el("item_type", "Outlink").el("item_linkurl", abs(i.url, base)).el("item_title", i.title).el("seller", "")
						.el("item_icon", i.icon).el("price_unit", "").el("price_type", "0").el("price", "0")
						.el("item_like", 0).el("install", 0).el("run", 0).el("updatetime", 0);
			}
			x.close("item");
		}
		return x.close("pick_more").reply();
	}

	private Reply widgetList(Map<String, String> q, String base) {
		Xml x = new Xml().open("widget").el("request_interval", mWidgetInterval).open("banner_list");
		for (Banner b : bannersOf(q.get("pagecode")))
			x.open("banner").el("banner_idx", b.idx).el("type", b.type).el("image", b.image)
					.el("linkurl", abs(b.linkurl, base)).close("banner");
		x.close("banner_list").open("app_list");
		List<App> apps = new ArrayList<App>(mApps.values());
		apps.sort(sortOf("2"));
		for (App a : apps)
			x.open("app_info").el("app_idx", a.idx).el("title", a.title).el("developer", a.developer).el("icon", a.icon)
					.el("price_unit", a.unit).el("price", a.price).el("like", a.like).close("app_info");
		return x.close("app_list").close("widget").reply();
	}

	// ---- counts ----

	private Reply appDownload(Map<String, String> q) {
		App a = mApps.get(q.getOrDefault("appidx", ""));
		if (a == null)
			return result(false);
		a.install++;
		mDownloads.merge(a.idx, 1, Integer::sum);
		return result(true);
	}

	private Reply setClickCount(Map<String, String> q) {
		mClicks.merge(q.get("eventname") + "/" + q.getOrDefault("param1", ""), 1, Integer::sum);
		return result(true);
	}

	private Reply addLike(Map<String, String> q) {
		App a = null;
		if (!empty(q.get("appidx")))
			a = mApps.get(q.get("appidx"));
		else
			for (App each : mApps.values())
				if (each.pkg.equals(q.get("packagename")))
					a = each;
		if (a == null)
			return result(false);
		a.like++;
		return result(true);
	}

	// ---- comments ----

	private Reply commentList(Map<String, String> q) {
		App a = mApps.get(q.getOrDefault("appidx", ""));
		if (a == null)
			return notFound();
		List<Comment> comments = commentsOf(a.idx);
		Xml x = new Xml().open("comment_list").el("total_count", comments.size());
		for (Comment c : page(comments, q))
			x.open("comment").el("comment_id", c.id).el("writer", c.writer).el("writer_pic", "").el("content", c.content)
					.el("anonymous", anonymousOf(c.snsUserId)).el("snsuserid", c.snsUserId).close("comment");
		return x.close("comment_list").reply();
	}

	private Reply commentWrite(Map<String, String> q) {
		App a = mApps.get(q.getOrDefault("appidx", ""));
		if (a == null)
			return result(false);
		Comment c = new Comment();
		c.id = "" + (++mLastCommentId);
		c.appIdx = a.idx;
		c.snsUserId = q.get("snsuserid");
		c.writer = q.getOrDefault("name", "");
		c.content = q.get("content");
		mComments.add(c);
		return result(true);
	}

	private Comment comment(Map<String, String> q) {
		for (Comment c : mComments)
			if (c.id.equals(q.get("commentid")))
				return c;
		return null;
	}

	private Reply commentModify(Map<String, String> q) {
		Comment c = comment(q);
		if (c == null)
			return result(false);
		c.content = q.get("content");
		if (!empty(q.get("name")))
			c.writer = q.get("name");
		return result(true);
	}

	private Reply commentDelete(Map<String, String> q) {
		Comment c = comment(q);
		return result(c != null && mComments.remove(c));
	}

	// ---- users, friends and their apps ----

	private User user(String snsUserId, String sns) {
		User u = mUsers.get(snsUserId);
		if (u == null) {
			u = new User();
			u.id = snsUserId;
			mUsers.put(snsUserId, u);
		}
		if (!empty(sns))
			u.sns = sns;
		return u;
	}

	private Reply setAnonymousInfo(Map<String, String> q) {
		user(q.get("snsuserid"), q.get("sns")).anonymous = q.get("anonymous");
		return result(true);
	}

	private Reply setShareInfo(Map<String, String> q) {
		user(q.get("snsuserid"), q.get("sns")).shareYn = q.get("share_yn");
		return result(true);
	}

	private static Element contents(Map<String, String> form) throws IOException {
		return parse(new ByteArrayInputStream(form.get("contents").getBytes(StandardCharsets.UTF_8)));
	}

	private Reply setSnsInfo(Map<String, String> form) throws IOException {
		Element e = contents(form);
		user(text(e, "snsuserid"), text(e, "sns")).name = text(e, "snsusername");
		return result(true);
	}

	private Reply setFriendList(Map<String, String> form) throws IOException {
		Element e = contents(form);
		User u = user(text(e, "snsuserid"), null);
		u.friends.clear();
		u.friends.addAll(words(text(e, "friendid")));
		return result(true);
	}

	private Reply setAppList(Map<String, String> form) throws IOException {
		Element e = contents(form);
		User u = user(text(e, "snsuserid"), text(e, "sns"));
		for (Element p : all((Element) e.getElementsByTagName("install_apps").item(0), "packagename"))
			u.apps.add(p.getTextContent().trim());
		for (Element p : all((Element) e.getElementsByTagName("delete_apps").item(0), "packagename"))
			u.apps.remove(p.getTextContent().trim());
		return result(true);
	}

	private Reply friendList(Map<String, String> q) {
		String appIdx = q.get("appidx");
		App app = empty(appIdx) ? null : mApps.get(appIdx);
		if (!empty(appIdx) && app == null)
			return notFound();
		List<User> friends = new ArrayList<User>();
		for (User f : friendsOf(q.get("snsuserid")))
			if (app == null || f.apps.contains(app.pkg))
				friends.add(f);
		Xml x = new Xml().open("friend_list");
		User me = empty(q.get("snsuserid")) ? null : mUsers.get(q.get("snsuserid"));
		if (me != null)
			x.open("my_info").el("my_anonymous", me.anonymous).el("my_share_yn", me.shareYn).close("my_info");
		x.el("total_count", friends.size());
		for (User f : page(friends, q)) {
			x.open("friend").el("sns_id", f.id).el("name", f.name).el("anonymous", f.anonymous).el("share_yn", f.shareYn);
			// With an app: the friends who have it. Without: each friend's apps, when the friend opened them.
			x.open("app_list");
			if (app == null && "0".equals(f.shareYn))
				for (App a : mApps.values())
					if (f.apps.contains(a.pkg))
						x.open("app").el("idx", a.idx).el("title", a.title).el("icon", a.icon).el("developer", a.developer)
								.el("likecount", a.like).el("price_unit", a.unit).el("price", a.price).close("app");
			x.close("app_list").close("friend");
		}
		return x.close("friend_list").reply();
	}

	// ---- notices and infos ----

	static <T> List<T> newestFirst(Map<String, T> map, java.util.function.ToLongFunction<T> updated) {
		List<T> list = new ArrayList<T>(map.values());
		list.sort(Comparator.comparingLong(updated).reversed());
		return list;
	}

	private Reply noticeList(Map<String, String> q) {
		List<Notice> notices = newestFirst(mNotices, n -> n.updated);
		Xml x = new Xml().open("notice_list").el("total_cnt", notices.size());
		for (Notice n : page(notices, q))
			x.open("notice").el("idx", n.idx).el("title", n.title).el("content", n.content).el("updatetime", n.updated)
					.close("notice");
		return x.close("notice_list").reply();
	}

	private Reply noticeContent(Map<String, String> q) {
		Notice n = mNotices.get(q.getOrDefault("idx", ""));
		Xml x = new Xml().open("notice_content");
		if (n == null)
			return x.el("result", "fail").close("notice_content").reply();
		return x.el("result", "ok").el("title", n.title).el("content", n.content).el("updatetime", n.updated)
				.close("notice_content").reply();
	}

	private Reply infoList(Map<String, String> q, String base) {
		List<Info> infos = newestFirst(mInfos, i -> i.updated);
		Xml x = new Xml().open("info_list").el("total_count", infos.size());
		for (Info i : page(infos, q)) {
			// Html opens infodetail of its idx and App the app of its idx; url only has to be other than "null" for them.
			String url = "Html".equals(i.type) ? base + "/infodetail.jsp?infoidx=" + i.idx
					: "App".equals(i.type) ? i.idx : abs(i.url, base);
			x.open("info").el("type", i.type).el("outlink_type", i.outlinkType).el("idx", i.idx).el("icon", i.icon)
					.el("title", i.title).el("url", url).el("updatetime", i.updated).close("info");
		}
		return x.close("info_list").reply();
	}

	private Reply infoDetail(Map<String, String> q) {
		Info i = mInfos.get(q.getOrDefault("infoidx", ""));
		return i == null || !"Html".equals(i.type) ? notFound() : html(i.title, i.text);
	}

	// ---- the store's update check ----

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String s = i < x.length ? x[i] : "0", t = i < y.length ? y[i] : "0";
			int c = Integer.compare(Integer.parseInt(s), Integer.parseInt(t));
			if (c != 0)
				return c;
		}
		return 0;
	}

	private Reply updateCheck(byte[] body, String base) throws IOException {
		mLastUpdateCheck = new String(body, StandardCharsets.UTF_8);
		Element request;
		try {
			request = parse(new ByteArrayInputStream(body));
		} catch (IOException e) {
			return new Reply(400, "text/plain; charset=UTF-8", "bad request".getBytes(StandardCharsets.UTF_8));
		}
		// applist is "package@versionName@1".
		String[] app = {};
		for (Element p : all(request, "param"))
			if ("applist".equals(p.getAttribute("name")))
				app = p.getTextContent().trim().split("@");
		boolean newer = app.length >= 2 && app[0].equals(mUpgradePackage) && compareVersions(mUpgradeVersion, app[1]) > 0;
		Xml x = new Xml().open("response").open("Value", "name", "upgrade").text(newer ? "1" : "0").close("Value");
		if (newer) {
			int size;
			try (InputStream in = open(mUpgradeFile)) {
				size = in.readAllBytes().length;
			}
			x.open("Value", "name", "downLoadURI").text(base + "/" + mUpgradeFile).close("Value");
			x.open("Value", "name", "contentSize").text(size).close("Value");
		}
		return x.close("response").reply();
	}
}
