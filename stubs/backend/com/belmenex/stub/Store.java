/*
 * Part of the stand-in for the app's backend (stubs/backend, see Backend): everything it holds,
 * in memory, with the uploaded files in a folder. The fields are public so that tests can read
 * what the app has stored. Callers hold the Store's lock while they read or change it.
 */
package com.belmenex.stub;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Store {

	/** 用户 */
	public static class User {
		public long id;
		public String logname, password, nickname, phone, email = "", phoneConfirm = "N", emailConfirm = "N";
		public String areaid = "", sex = "", signature = "";
		public long face;
		public int usertype;
		public long gold;
		/** the day ("yyyy-MM-dd") of the last sign-in, null before the first */
		public String signinDay;
	}

	/** 上传的文件，存放在 dir 下 */
	public static class FileRec {
		public long id;
		public File file;
		/** the name the client gave, e.g. "a.jpg" */
		public String name;
		/** lower-case extension of name without the dot, "" when none */
		public String ext;
		/** for a video: the id of an image uploaded with it, 0 when none */
		public long imageId;
	}

	/** 通讯录分组 */
	public static class AbGroup {
		public long id, owner;
		public String name;
		public int dir;
		/** made at register; friends land here by default and it can't be deleted */
		public boolean isDefault;
	}

	/** one side of a friendship: how owner keeps friend in the address book */
	public static class Contact {
		public long owner, friend, abg;
		public String remark = "";
	}

	/** the per-friend switches of the personal settings page (cd/seeting/) */
	public static class Setting {
		public int isfc = 1, ischat = 1;
	}

	/** 请求/通知, pulled by the user "to" through cd/msg/pullReq; the time stamp is its id */
	public static class Request {
		public long timestamp;
		/** 9 friend apply, 11 group invite, 12 group apply (kept here, not pulled), 4 friend deleted,
		 * 17 theme deleted, 18 reply deleted, 19 user info changed, 20 user type changed */
		public int type;
		public long to, from;
		public String name = "";
		public long face;
		/** 0 open, 1 agreed */
		public int rs;
		public JSONObject content = new JSONObject();
		/** friend apply: the applicant's group and remark for the one asked */
		public long abg;
		public String remark = "";
		/** group invite or apply: the chat group */
		public long groupId;
	}

	/** 聊天消息 */
	public static class Msg {
		public long timestamp, ct;
		/** "chats" or "group" */
		public String type;
		public long from, to, groupId;
		/** message JSON, e.g. {"type":"t","t":["hi"]} */
		public String content;
	}

	/** 群组 */
	public static class ChatGroup {
		public long id, face, owner, createuser;
		public String name, gid, profile = "";
		public long createtime;
		public Map<Long, GroupMember> members = new LinkedHashMap<Long, GroupMember>();
	}

	public static class GroupMember {
		public long userId;
		/** "Y" manager, "N" member (the owner is told apart by ChatGroup.owner) */
		public String ismanager = "N";
		public String remark = "";
		/** messages sent before this stamp are not pulled by this member */
		public long joinStamp;
	}

	/** 朋友圈主题 */
	public static class Theme {
		public long id, userId, timestamp, likeStamp;
		/** theme JSON, e.g. {"type":"tp","t":["text"],"p":["3","4"]} */
		public String content;
		public String other = "0";
		public Set<Long> likes = new LinkedHashSet<Long>();
	}

	/** 朋友圈回复 */
	public static class Reply {
		public long id, themeId, userId, timestamp;
		/** rid: the reply answered (0 for a comment on the theme); pid: its author (0 for none) */
		public long rid, pid;
		public String content;
	}

	/** 秀场相簿分组 */
	public static class AlbumGroup {
		public long id, userId, timestamp;
		public String name = "", other = "0";
		/** the poster's area text when posted */
		public String area = "";
		public List<AlbumFile> albums = new ArrayList<AlbumFile>();
		public Set<Long> likes = new LinkedHashSet<Long>();
	}

	public static class AlbumFile {
		public long fileId;
		public String ftype;
	}

	/** 秀场评论 */
	public static class Review {
		public long id, groupId, userId, parentid, timestamp;
		public String content;
	}

	/** 活动 */
	public static class Campaign {
		public long id, userId, start, end, createtime;
		public String title, theme, bewrite, stime, etime, rule, prize, remark;
		/** comma-joined file ids */
		public String poster;
		/** user id -> join time */
		public Map<Long, Long> joined = new LinkedHashMap<Long, Long>();
		/** user id -> entry; one work per user */
		public Map<Long, Entry> entries = new LinkedHashMap<Long, Entry>();
	}

	/** 活动作品 */
	public static class Entry {
		public long campaignId, userId, timestamp;
		public String bewrite;
		public List<Long> files = new ArrayList<Long>();
		public Set<Long> likes = new LinkedHashSet<Long>();
	}

	/** from follows to (关注) */
	public static class Follow {
		public long from, to, time;
	}

	public static class Feedback {
		public long userId, time;
		public String type, content;
	}

	public final File dir;
	public final Map<Long, User> users = new LinkedHashMap<Long, User>();
	/** login code -> user id */
	public final Map<String, Long> codecs = new HashMap<String, Long>();
	public final Map<Long, FileRec> files = new LinkedHashMap<Long, FileRec>();
	public final Map<Long, AbGroup> abGroups = new LinkedHashMap<Long, AbGroup>();
	/** owner -> friend -> contact; two users are friends when each holds the other */
	public final Map<Long, Map<Long, Contact>> contacts = new HashMap<Long, Map<Long, Contact>>();
	/** owner -> users he has put on his blacklist */
	public final Map<Long, Set<Long>> blacklist = new HashMap<Long, Set<Long>>();
	/** "owner:pid" -> switches */
	public final Map<String, Setting> settings = new HashMap<String, Setting>();
	/** who follows whom, oldest first */
	public final List<Follow> follows = new ArrayList<Follow>();
	public final List<Feedback> feedbacks = new ArrayList<Feedback>();
	public final Map<Long, Request> requests = new LinkedHashMap<Long, Request>();
	public final List<Msg> messages = new ArrayList<Msg>();
	public final Map<Long, ChatGroup> chatGroups = new LinkedHashMap<Long, ChatGroup>();
	public final Map<Long, Theme> themes = new LinkedHashMap<Long, Theme>();
	public final Map<Long, Reply> replies = new LinkedHashMap<Long, Reply>();
	public final Map<Long, AlbumGroup> albumGroups = new LinkedHashMap<Long, AlbumGroup>();
	public final Map<Long, Review> reviews = new LinkedHashMap<Long, Review>();
	public final Map<Long, Campaign> campaigns = new LinkedHashMap<Long, Campaign>();
	/** version info of cd/sys/getVersion; verFileId 0 means no APK stored */
	public double verNum = 1;
	public String ver = "1.0";
	public long verFileId;

	/** phones that get usertype 5 (may publish campaigns) at register; -Dbackend.publishers=phone,phone */
	public final Set<String> publishers = new java.util.HashSet<String>();

	private final Map<String, Long> seq = new HashMap<String, Long>();
	private long lastStamp;

	public Store(File dir) {
		this.dir = dir;
	}

	/** next id of one kind of record, from 1 */
	public long nextId(String kind) {
		Long n = seq.get(kind);
		long v = n == null ? 1 : n + 1;
		seq.put(kind, v);
		return v;
	}

	/** a new server time stamp in ms; each one is later than every earlier one */
	public long stamp() {
		long t = System.currentTimeMillis();
		if (t <= lastStamp) t = lastStamp + 1;
		lastStamp = t;
		return t;
	}

	/** the latest stamp given out: the cursor handed back by the pulls */
	public long lastStamp() {
		return Math.max(lastStamp, 0);
	}

	public static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(ms));
	}

	public static String day(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(ms));
	}

	public User user(long id) {
		return users.get(id);
	}

	public User userByLogname(String logname) {
		for (User u : users.values()) {
			if (u.logname.equals(logname)) return u;
		}
		return null;
	}

	public User userByCodec(String codec) {
		if (codec == null || codec.length() == 0) return null;
		Long id = codecs.get(codec);
		return id == null ? null : users.get(id);
	}

	public String nickname(long id) {
		User u = users.get(id);
		return u == null ? "" : u.nickname;
	}

	public long face(long id) {
		User u = users.get(id);
		return u == null ? 0 : u.face;
	}

	/** copies an uploaded temp file into dir and gives it a new id */
	public FileRec saveFile(File tmp, String name) throws IOException {
		FileRec f = new FileRec();
		f.id = nextId("file");
		f.name = name == null ? "" : name;
		int dot = f.name.lastIndexOf('.');
		f.ext = dot >= 0 ? f.name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
		f.file = new File(dir, f.id + (f.ext.length() > 0 ? "." + f.ext : ""));
		if (tmp.getPath().length() == 0) {
			// an empty part has no temp file
			java.nio.file.Files.write(f.file.toPath(), new byte[0]);
		} else {
			java.nio.file.Files.copy(tmp.toPath(), f.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		files.put(f.id, f);
		return f;
	}

	public static boolean isImage(String ext) {
		return ext.matches("jpeg|jpg|gif|bmp|png");
	}

	/* ---------------- friends ---------------- */

	public Contact contact(long owner, long friend) {
		Map<Long, Contact> m = contacts.get(owner);
		return m == null ? null : m.get(friend);
	}

	public boolean isFriend(long a, long b) {
		return contact(a, b) != null && contact(b, a) != null;
	}

	public List<Long> friendsOf(long id) {
		List<Long> l = new ArrayList<Long>();
		Map<Long, Contact> m = contacts.get(id);
		if (m != null) {
			for (Long f : m.keySet()) {
				if (isFriend(id, f)) l.add(f);
			}
		}
		return l;
	}

	public void putContact(long owner, long friend, long abg, String remark) {
		Map<Long, Contact> m = contacts.get(owner);
		if (m == null) {
			m = new LinkedHashMap<Long, Contact>();
			contacts.put(owner, m);
		}
		Contact c = new Contact();
		c.owner = owner;
		c.friend = friend;
		AbGroup g = abGroups.get(abg);
		c.abg = g != null && g.owner == owner ? abg : defaultGroup(owner).id;
		c.remark = remark == null ? "" : remark;
		m.put(friend, c);
	}

	public void removeContact(long owner, long friend) {
		Map<Long, Contact> m = contacts.get(owner);
		if (m != null) m.remove(friend);
	}

	public boolean blocked(long owner, long other) {
		Set<Long> s = blacklist.get(owner);
		return s != null && s.contains(other);
	}

	/** the owner's friend groups in their order (dir) */
	public List<AbGroup> groupsOf(long owner) {
		List<AbGroup> l = new ArrayList<AbGroup>();
		for (AbGroup g : abGroups.values()) {
			if (g.owner == owner) l.add(g);
		}
		Collections.sort(l, new Comparator<AbGroup>() {
			public int compare(AbGroup a, AbGroup b) {
				return a.dir < b.dir ? -1 : a.dir == b.dir ? Long.compare(a.id, b.id) : 1;
			}
		});
		return l;
	}

	public AbGroup defaultGroup(long owner) {
		for (AbGroup g : groupsOf(owner)) {
			if (g.isDefault) return g;
		}
		return null;
	}

	public AbGroup addGroup(long owner, String name, boolean isDefault) {
		AbGroup g = new AbGroup();
		g.id = nextId("abg");
		g.owner = owner;
		g.name = name;
		g.dir = groupsOf(owner).size();
		g.isDefault = isDefault;
		abGroups.put(g.id, g);
		return g;
	}

	/* ---------------- notices pulled by cd/msg/pullReq ---------------- */

	public Request notice(long to, int type, long from, JSONObject content) {
		Request r = new Request();
		r.timestamp = stamp();
		r.type = type;
		r.to = to;
		r.from = from;
		r.name = nickname(from);
		r.face = face(from);
		if (content != null) r.content = content;
		requests.put(r.timestamp, r);
		return r;
	}

	public Follow follow(long from, long to) {
		for (Follow f : follows) {
			if (f.from == from && f.to == to) return f;
		}
		return null;
	}

	/* ---------------- circle ---------------- */

	/** themes a user sees in his circle: his own and his friends' */
	public boolean canSee(long me, Theme t) {
		return t.userId == me || isFriend(me, t.userId);
	}
}
