/*
 * Part of the stand-in for the app's backend (stubs/backend, see Backend): the stored files at
 * cd/r/<id> and at the image, album and video URLs of SystemUtil, the APK at cd/vid/<id>, the
 * server time, the version info, the small web pages, and the reverse geocoder that
 * LocationCommon calls (a table of cities, the nearest one answers).
 */
package com.belmenex.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

/**
 * Serves the backend's stored files, server time, version info, small HTML pages and a reverse
 * geocoder from the shared Store. Each file route takes the leading digits of one path segment as
 * an id, looks the record up in the Store and streams its file with a MIME type chosen by its
 * extension. An unknown id or a missing file gives a plain 404. The cd/page routes build their
 * HTML from Store data, escaping the text, and draw the logo only once, keeping its PNG bytes in a
 * field. Paths it does not handle give null.
 */
class Files {

	/** province, city, district, latitude, longitude */
	private static final Object[][] PLACES = {
			{ "北京市", "北京市", "东城区", 39.9042, 116.4074 },
			{ "天津市", "天津市", "和平区", 39.0842, 117.2009 },
			{ "上海市", "上海市", "黄浦区", 31.2304, 121.4737 },
			{ "重庆市", "重庆市", "渝中区", 29.5630, 106.5516 },
			{ "广东省", "广州市", "越秀区", 23.1291, 113.2644 },
			{ "广东省", "深圳市", "福田区", 22.5431, 114.0579 },
			{ "四川省", "成都市", "锦江区", 30.5728, 104.0668 },
			{ "浙江省", "杭州市", "上城区", 30.2741, 120.1551 },
			{ "湖北省", "武汉市", "江岸区", 30.5928, 114.3055 },
			{ "陕西省", "西安市", "新城区", 34.3416, 108.9398 },
			{ "江苏省", "南京市", "玄武区", 32.0603, 118.7969 } };

	private final Store store;
	private byte[] logo;

	Files(Store store) {
		this.store = store;
	}

	Response serve(Call c) throws IOException {
		String p = c.path;
		String[] seg = p.split("/");
		if (p.equals("cd/public/timestamp")) {
			return NanoHTTPD.newFixedLengthResponse(Status.OK, "text/plain; charset=UTF-8",
					Long.toString(System.currentTimeMillis()));
		}
		if (p.equals("cd/sys/getVersion")) {
			return Backend.ok(Backend.obj("ver_num", store.verNum, "ver", store.ver, "id", store.verFileId));
		}
		if (p.startsWith("cd/vid/") && seg.length == 3) {
			// the login code comes as the query parameter "codec"
			if (c.me == null) return text(Status.FORBIDDEN, "login code missing or unknown");
			long id = firstId(seg[2]);
			return id != 0 && id == store.verFileId ? file(id) : notFound();
		}
		if (p.startsWith("cd/r/") && seg.length == 3) return file(firstId(seg[2]));
		if (p.startsWith("cd/image/") && seg.length == 4) return file(firstId(seg[3]));
		// cd/album/<mode>/<id>; the album API paths have three parts
		if (p.startsWith("cd/album/") && seg.length == 4) return file(firstId(seg[3]));
		if (p.startsWith("cd/video/img/") && seg.length == 4) {
			Store.FileRec v = store.files.get(firstId(seg[3]));
			return v == null || v.imageId == 0 ? notFound() : file(v.imageId);
		}
		if (p.startsWith("cd/video/") && seg.length == 3) return file(firstId(seg[2]));
		if (p.startsWith("cd/page/")) return page(c, p.substring(8));
		return null;
	}

	/** the leading number of "12", "12.mp4", "12_1" or "12,13" */
	private static long firstId(String s) {
		int i = 0;
		while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
		try {
			return i == 0 ? 0 : Long.parseLong(s.substring(0, i));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private Response file(long id) throws IOException {
		Store.FileRec f = store.files.get(id);
		if (f == null || !f.file.isFile()) return notFound();
		return NanoHTTPD.newFixedLengthResponse(Status.OK, mime(f.ext), new FileInputStream(f.file), f.file.length());
	}

	static String mime(String ext) {
		if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
		if (ext.equals("png") || ext.equals("gif") || ext.equals("bmp")) return "image/" + ext;
		if (ext.equals("mp4")) return "video/mp4";
		if (ext.equals("amr")) return "audio/amr";
		if (ext.equals("apk")) return "application/vnd.android.package-archive";
		return "application/octet-stream";
	}

	private static Response notFound() {
		return text(Status.NOT_FOUND, "Not found");
	}

	private static Response text(Status s, String t) {
		return NanoHTTPD.newFixedLengthResponse(s, "text/plain; charset=UTF-8", t);
	}

	/* ---------------- pages ---------------- */

	private Response page(Call c, String name) throws IOException {
		if (name.equals("logo.png")) {
			if (logo == null) {
				// a plain placeholder: one solid square
				BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(new Color(0x2E7D32));
				g.fillRect(0, 0, 96, 96);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "png", out);
				logo = out.toByteArray();
			}
			return NanoHTTPD.newFixedLengthResponse(Status.OK, "image/png", new ByteArrayInputStream(logo), logo.length);
		}
		if (name.equals("terms")) {
			return html("使用条款", "<p>这是后台替身提供的使用条款页面。</p><p>使用本应用即表示你同意遵守相关法律法规，不发布违法或侵权的内容。</p>");
		}
		if (name.equals("about")) {
			return html("关于我们", "<p>这是后台替身提供的关于页面。</p><p>版本：" + esc(store.ver) + "</p>");
		}
		if (name.equals("share")) {
			// type 1: a show album group, 2: a friends circle theme
			long id = c.l("id", 0);
			if ("1".equals(c.s("type"))) {
				Store.AlbumGroup g = store.albumGroups.get(id);
				if (g == null) return notFound();
				StringBuilder b = new StringBuilder("<p>" + esc(store.nickname(g.userId)) + "：" + esc(g.name) + "</p>");
				for (Store.AlbumFile a : g.albums) b.append("<img src=\"../image/m/").append(a.fileId).append("\" width=\"100%\">");
				return html(g.name, b.toString());
			}
			Store.Theme t = store.themes.get(id);
			if (t == null) return notFound();
			return html(store.nickname(t.userId), "<p>" + esc(Circle.text(t.content)) + "</p>");
		}
		if (name.equals("activity")) {
			Store.Campaign a = store.campaigns.get(c.l("id", 0));
			String who = esc(c.s("name"));
			if (a == null) return html("活动", "<p>" + who + " 邀请你参加活动。</p>");
			return html(a.title, "<p>" + who + " 邀请你参加活动「" + esc(a.title) + "」</p><p>" + esc(a.bewrite) + "</p><p>"
					+ esc(a.stime) + " — " + esc(a.etime) + "</p><p>规则：" + esc(a.rule) + "</p><p>奖品：" + esc(a.prize) + "</p>");
		}
		if (name.equals("recommend")) {
			Store.User u = store.user(c.l("uid", 0));
			return html("推荐", "<p>" + (u == null ? "" : esc(u.nickname) + " ") + "邀请你一起来玩。</p>");
		}
		return null;
	}

	private static Response html(String title, String body) {
		return NanoHTTPD.newFixedLengthResponse(Status.OK, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>"
				+ esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>");
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/* ---------------- reverse geocoder ---------------- */

	/** GET geocoder/v2/?ak=..&output=json&pois=0&location=lat,lng */
	Response geocoder(Call c) {
		String[] ll = c.s("location").split(",");
		double lat, lng;
		try {
			lat = Double.parseDouble(ll[0].trim());
			lng = Double.parseDouble(ll[1].trim());
		} catch (RuntimeException e) {
			return Backend.json(Backend.obj("status", 2, "message", "Parameter Invalid"));
		}
		// In this stub the point always resolves to the nearest of the listed cities, however far
		// away it lies, and the ak parameter is never read, unlike a real reverse geocoding
		// service, which resolves the point to its own address.
		Object[] best = null;
		double bestD = Double.MAX_VALUE;
		for (Object[] p : PLACES) {
			double dLat = (Double) p[3] - lat;
			double dLng = ((Double) p[4] - lng) * Math.cos(Math.toRadians(lat));
			double d = dLat * dLat + dLng * dLng;
			if (d < bestD) {
				bestD = d;
				best = p;
			}
		}
		return Backend.json(Backend.obj("status", 0, "result", Backend.obj("location", Backend.obj("lat", lat, "lng", lng),
				"addressComponent", Backend.obj("province", best[0], "city", best[1], "district", best[2]))));
	}
}
