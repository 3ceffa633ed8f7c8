#!/usr/bin/env python3
"""Stand-in for the Dorrerix app's own API server, for development and tests.

The real server can't be had, so this answers only the endpoints DorrerixApi.kt declares,
computing each answer from stubs/data.json and from what the app sends, in the envelope the app
reads: {"code": 200, "msg": "ok", "data": ...}; an error has another code, a msg and data null,
still over HTTP 200, since the app shows the envelope's msg (only an unknown path is a 404).
It also serves what its answers point at: episode media (a WAV tone it writes), solid-colour
poster PNGs, the APK the version names, and its own QR steps standing for the phone that scans:

    POST /stub/qr/confirm?code=C[&email=E]              sign-in QR: signs E (default: the account) in
    POST /stub/qr/confirm?code=C[&query=Q|&film_id=N]   search QR: pairs, and sends a search or film
    POST /stub/qr/expire?code=C                         ends a QR code's life now

Run:  python3 stubs/server.py --port 8765 [--data stubs/data.json] [--qr-ttl 300]
Python 3 standard library only; state (tokens, favourites, history, QR codes) lives in memory.
"""

import argparse
import functools
import json
import math
import os
import re
import secrets
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

# FilmCard's JSON keys; the data file's films also hold "channel", which the card does not carry.
CARD_KEYS = ("id", "douban_id", "title", "year", "rate", "poster", "backdrop", "genres", "region",
             "actors", "duration", "synopsis", "episode_info", "media_type")
# Search-QR polls may ask to wait up to 22 s; capped so tests never block long.
MAX_POLL_WAIT = 1.0

class ApiError(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code, self.msg = code, msg

def norm(text):
    return (text or "").strip().casefold()

def to_int(value, default, name):
    if value in (None, ""):
        return default
    try:
        return int(value)
    except (TypeError, ValueError):
        raise ApiError(400, f"参数错误：{name}")

def paging(src, limit):
    """(page, limit) from a query or a JSON body, which sends them as numbers or strings."""
    return to_int(src.get("page"), 1, "page"), to_int(src.get("limit"), limit, "limit")

def page_of(items, page, limit):
    """Returns one page, the total and the page count (at least 1, as the app expects)."""
    page, limit = max(page, 1), min(max(limit, 1), 100)
    start = (page - 1) * limit
    return items[start:start + limit], len(items), page, limit, max(1, math.ceil(len(items) / limit))

class Store:
    """The data file, plus what the app changes while it runs (kept per account, in memory)."""

    def __init__(self, path, qr_ttl):
        with open(path, encoding="utf-8") as fh:
            self.data = json.load(fh)
        self.qr_ttl = qr_ttl
        self.films = self.data["films"]
        self.film_by_id = {f["id"]: f for f in self.films}
        self.channels = self.data["channels"]
        self.account = self.data["account"]
        self.sources = sorted(self.data["sources"], key=lambda s: s["sort_order"])
        self.source_by_key = {s["key"]: s for s in self.sources}
        # A VOD item borrows its cast, area and synopsis from the film of the same title, so the
        # data file need only name it.
        by_title = {norm(f["title"]): f for f in self.films}
        self.film_of_item = {(s["key"], it["id"]): by_title.get(norm(it["name"]))
                             for s in self.sources for it in s["items"]}
        # One condition is both the state lock and what wakes a waiting search-QR poll.
        self.lock = threading.Condition()
        self.tokens, self.favorites, self.history = {}, {}, {}  # token -> email; email -> rows
        self.qrs, self.match_cache, self.ids = {}, set(), iter(range(1, 1 << 62))

    def issue_token(self):
        token = secrets.token_hex(16)
        self.tokens[token] = self.account["email"]
        return token

STORE = None

# ---- generated files ------------------------------------------------------------------------

@functools.lru_cache(maxsize=256)
def png(width, height, rgb):
    """A solid-colour RGB PNG: every row is filter byte 0 followed by the same pixels."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = (b"\x00" + bytes(rgb) * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))

def colour_for(name):
    # Each name gets its own steady, muted colour, so neighbouring posters are told apart.
    c = zlib.crc32(name.encode())
    return 50 + c % 120, 50 + (c >> 8) % 120, 50 + (c >> 16) % 120

@functools.lru_cache(maxsize=1)
def wav(seconds=4, rate=8000, freq=440):
    """Mono 16-bit PCM: a few seconds of tone, short so tests reach an episode's end quickly."""
    n = seconds * rate
    pcm = struct.pack(f"<{n}h", *(int(9000 * math.sin(2 * math.pi * freq * i / rate)) for i in range(n)))
    return (b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
            + b"data" + struct.pack("<I", len(pcm)) + pcm)

@functools.lru_cache(maxsize=1)
def apk(size):
    # Any bytes do; the size is the one the version announces, so download progress adds up.
    line = b"PK\x03\x04 Dorrerix stand-in APK\n"
    return (line * (size // len(line) + 1))[:size]

# ---- shapes the app reads -------------------------------------------------------------------

def absolute(base, path):
    # Coil loads image URLs as given, so relative data paths are made absolute on this server.
    return base + path if path.startswith("/") else path

def card(film, base):
    out = {k: film[k] for k in CARD_KEYS if k in film}
    out["poster"], out["backdrop"] = absolute(base, film["poster"]), absolute(base, film["backdrop"])
    return out

def member_profile(base):
    keys = ("id", "email", "nickname", "vip_level", "is_vip", "vip_expires_at")
    return dict({k: STORE.account[k] for k in keys}, avatar_url=absolute(base, STORE.account["avatar_url"]))

def film_page(items, page, limit, base):
    rows, total, page, _, pages = page_of(items, page, limit)
    return {"items": [card(f, base) for f in rows], "total": total, "page": page, "total_pages": pages}

def episodes(source, item, base):
    film = STORE.film_of_item.get((source["key"], item["id"]))
    variety = (film or {}).get("channel") == "variety" or item["remarks"].endswith("期")
    count = item["episodes"]
    names = ["正片"] if count == 1 else [f"第{n}期" if variety else f"第{n:02d}集" for n in range(1, count + 1)]
    return [{"name": name, "url": f"{base}/media/{source['key']}/{item['id']}/{n}.wav"}
            for n, name in enumerate(names, 1)]

def drama_item(source, item, base, with_episodes=False):
    """VodDramaItem (camelCase keys), or VodDetailData when with_episodes."""
    film = STORE.film_of_item.get((source["key"], item["id"])) or {}
    pic = absolute(base, item["pic"])
    out = {"id": item["id"], "name": item["name"], "subName": "", "pic": pic, "picSlide": pic,
           "remarks": item["remarks"], "type": item.get("type") or "/".join(film.get("genres", [])),
           "actor": ",".join(film.get("actors", [])), "director": "", "area": item.get("area") or film.get("region", ""),
           "year": item["year"], "score": film.get("rate", ""), "blurb": item.get("blurb") or film.get("synopsis", ""),
           "tags": film.get("genres", []), "vod_class": item.get("type") or ",".join(film.get("genres", []))}
    if with_episodes:
        out["episodes"] = episodes(source, item, base)
    else:
        out.update(doubanId=film.get("douban_id", ""), time="", total=item["episodes"])
    return out

def vod_search(source, keyword, page, limit, base):
    key = norm(keyword)
    hits = [it for it in source["items"] if key and key in norm(it["name"])]
    hits.sort(key=lambda it: norm(it["name"]) != key)  # an exact title first, the rest as listed
    rows, total, page, limit, pages = page_of(hits, page, limit)
    return {"list": [drama_item(source, it, base) for it in rows], "page": page, "pagecount": pages,
            "limit": limit, "total": total}

def vod_matches(title, year):
    """Every source item of that title; the year decides how sure the match is."""
    out = []
    for source in STORE.sources:
        for it in source["items"]:
            if title and norm(it["name"]) == norm(title):
                sure = "medium" if not year else "high" if it["year"] == year else "low"
                out.append({"source_key": source["key"], "source_name": source["name"], "vod_id": it["id"],
                            "vod_name": it["name"], "match_confidence": sure})
    # Stable sort: sources keep their order within one confidence.
    return sorted(out, key=lambda m: ["high", "medium", "low"].index(m["match_confidence"]))

def history_row(item, server_id, base):
    progress, duration = float(item.get("progress", 0)), float(item.get("duration", 0))
    vod_id, content_id = str(item.get("vod_id", "")), int(item.get("content_id", 0) or 0)
    cover = item.get("cover", "")
    if not cover and content_id in STORE.film_by_id:
        cover = absolute(base, STORE.film_by_id[content_id]["poster"])
    return {"id": vod_id or str(content_id), "server_id": server_id, "content_id": content_id,
            "vod_id": vod_id, "source_key": item.get("source_key", "") or "default",
            "title": item.get("title", ""), "cover": cover, "episode": int(item.get("episode", 0)),
            "episode_label": item.get("episode_label", ""), "source_name": item.get("source_name", ""),
            "url": item.get("url", ""), "progress": progress, "duration": duration,
            # Worked out as the app does it, so server and local rows agree.
            "percent": min(100, max(0, int(progress / duration * 100 + 0.5))) if duration > 0 else 0,
            "remaining_minutes": math.ceil((duration - progress) / 60) if duration > progress else 0,
            "timestamp": int(item.get("timestamp", 0))}

def newest_first(rows):
    # Calls a millisecond apart can share a timestamp; the later-written row still comes first.
    return sorted(rows, key=lambda r: (-r["timestamp"], -r["server_id"]))

def same_history(row, item):
    cid, vid = int(item.get("content_id", 0) or 0), str(item.get("vod_id", ""))
    return (cid > 0 and row["content_id"] == cid) or (
        vid != "" and row["vod_id"] == vid and row["source_key"] == (item.get("source_key") or "default"))

def same_favorite(row, item):
    cid, did = int(item.get("content_id", 0) or 0), item.get("douban_id", "")
    return ((cid > 0 and row["content_id"] == cid) or (did and row["douban_id"] == did)
            or (norm(item.get("title")) and norm(row["title"]) == norm(item.get("title"))))

def favorite_row(item, base):
    content_id = int(item.get("content_id", 0) or 0)
    film = STORE.film_by_id.get(content_id, {})
    return {"id": next(STORE.ids), "content_id": content_id,
            "douban_id": item.get("douban_id") or film.get("douban_id", ""),
            "title": item.get("title") or film.get("title", ""),
            "cover": item.get("cover") or absolute(base, film.get("poster", "")),
            "rate": item.get("rate") or film.get("rate", ""), "year": item.get("year") or film.get("year", ""),
            "media_type": item.get("media_type") or film.get("media_type", ""),
            "created_at": int(time.time() * 1000)}

def qr_view(code, kind):
    """The live QR record, or raises when unknown; expiry is decided by the caller's clock."""
    qr = STORE.qrs.get(code)
    if qr is None or (kind and qr["kind"] != kind):
        raise ApiError(404, "二维码不存在或已失效")
    return qr, max(0, math.ceil(qr["expires_at"] - time.time()))

# ---- endpoints ------------------------------------------------------------------------------

ROUTES = {}

def route(method, path):
    return lambda fn: ROUTES.setdefault((method, path), fn)

@route("GET", "/api/tv/home")
def home(h):
    email = h.member(required=False)
    latest = sorted(STORE.films, key=lambda f: -f["id"])
    shelves = [{"id": "latest", "title": "最新上线", "layout": "poster", "channel": "",
                "items": [card(f, h.base) for f in latest[:10]]}]
    for c in STORE.channels:
        items = [card(f, h.base) for f in latest if f["channel"] == c["path"]][:10]
        shelves.append({"id": c["path"], "title": c["title"], "layout": "poster", "channel": c["path"], "items": items})
    with STORE.lock:
        watching = newest_first(STORE.history.get(email, []))[:10] if email else []
    return {"site_name": STORE.data["site_name"], "channels": STORE.channels,
            "hero": [card(STORE.film_by_id[i], h.base) for i in STORE.data["hero"]],
            "continue_watching": watching, "shelves": shelves}

@route("GET", "/api/tv/channels")
def channels(h):
    return {"channels": STORE.channels, "filters": STORE.data["filters"]}

@route("GET", "/api/tv/films")
def films(h):
    q = h.query
    channel = q.get("channel", "")
    items = [f for f in STORE.films if not channel or f["channel"] == channel]
    filters = []
    genre = q.get("genre", "")
    if genre and genre != "全部":
        # The library offers the channel's sub-category titles as genres; a sub-category may
        # stand for a region or a year, so its kind and key decide what it filters.
        subs = [s for c in STORE.channels if not channel or c["path"] == channel for s in c["sub_categories"]]
        sub = next((s for s in subs if s["key"] and genre in (s["title"], s["key"])), None)
        filters.append((sub["kind"], sub["key"]) if sub else ("genre", genre))
    filters += [(k, q.get(k, "")) for k in ("region", "year") if q.get(k, "") not in ("", "全部")]
    for kind, value in filters:
        items = [f for f in items if (value in f["genres"] if kind == "genre" else f.get(kind) == value)]
    # "latest" is the order films were added (their ids); an unknown or blank sort keeps data order.
    order = {"latest": lambda f: -f["id"], "rate": lambda f: -float(f["rate"] or 0),
             "year": lambda f: (-int(f["year"] or 0), -f["id"])}.get(q.get("sort", ""))
    items = sorted(items, key=order) if order else items
    return film_page(items, *paging(q, 20), h.base)

@route("GET", "/api/tv/search")
def search(h):
    key = norm(h.query.get("q"))
    hits = [f for f in STORE.films if key and (key in norm(f["title"]) or any(key in norm(a) for a in f["actors"]))]
    hits.sort(key=lambda f: norm(f["title"]) != key)
    return film_page(hits, *paging(h.query, 20), h.base)

def film_detail(h, film):
    email = h.member(required=False)
    with STORE.lock:
        favs, rows = STORE.favorites.get(email, []), STORE.history.get(email, [])
        favorited = any(same_favorite(r, {"content_id": film["id"], "douban_id": film["douban_id"]}) for r in favs)
        seen = [r for r in rows if r["content_id"] == film["id"] or norm(r["title"]) == norm(film["title"])]
        watch = newest_first(seen)[0] if seen else None
    # Related: the same channel, films sharing a genre first.
    near = [f for f in STORE.films if f["channel"] == film["channel"] and f["id"] != film["id"]]
    near.sort(key=lambda f: not set(f["genres"]) & set(film["genres"]))
    return {"film": card(film, h.base), "is_favorited": favorited, "watch_history": watch,
            "vod_matches": vod_matches(film["title"], film["year"]), "related": [card(f, h.base) for f in near[:6]]}

def film_by_id(h, film_id):  # GET /api/tv/film/{id}
    if film_id not in STORE.film_by_id:
        raise ApiError(404, "影片不存在")
    return film_detail(h, STORE.film_by_id[film_id])

@route("GET", "/api/tv/film")
def film_by_query(h):
    douban_id, title = h.query.get("douban_id", "").strip(), norm(h.query.get("title"))
    if not douban_id and not title:
        raise ApiError(400, "缺少影片参数")
    film = next((f for f in STORE.films if douban_id and f["douban_id"] == douban_id), None) \
        or next((f for f in STORE.films if title and norm(f["title"]) == title), None)
    if film is None:
        raise ApiError(404, "影片不存在")
    return film_detail(h, film)

@route("GET", "/api/tv/app/version")
def app_version(h):
    v, platform = STORE.data["version"], h.query.get("platform", "")
    # A version with a blank platform is offered to every platform.
    if v["platform"] and platform and platform != v["platform"]:
        raise ApiError(404, "暂无该平台的新版本")
    # apk_url stays relative on purpose: the app resolves it against the server it talks to.
    return {"platform": v["platform"], "version_code": v["version_code"], "version_name": v["version_name"],
            "apk_url": v["apk_path"], "file_size": len(apk(v["file_size"])), "changelog": v["changelog"],
            "force_update": v["force_update"], "min_version_code": v["min_version_code"]}

def create_qr(h, kind):
    code = secrets.token_hex(6)
    with STORE.lock:
        STORE.qrs[code] = {"kind": kind, "device": h.body.get("device_name", ""), "status": "pending",
                           "expires_at": time.time() + STORE.qr_ttl, "token": "", "cmds": []}
    return {"code": code, "qr_url": f"{h.base}/stub/qr/confirm?code={code}", "expires_in": math.ceil(STORE.qr_ttl)}

route("POST", "/api/tv/auth/qr/create")(lambda h: create_qr(h, "auth"))
route("POST", "/api/tv/search/qr/create")(lambda h: create_qr(h, "search"))

@route("GET", "/api/tv/auth/qr/poll")
def poll_qr(h):
    with STORE.lock:
        qr, left = qr_view(h.query.get("code", ""), "auth")
        if left == 0:
            return {"status": "expired", "expires_in": 0}
        out = {"status": qr["status"], "expires_in": left}
        if qr["status"] == "confirmed":
            out.update(token=qr["token"], member=member_profile(h.base))
        return out

@route("GET", "/api/tv/search/qr/poll")
def poll_search_qr(h):
    since = to_int(h.query.get("since"), 0, "since")
    deadline = time.time() + min(max(to_int(h.query.get("wait"), 0, "wait"), 0), MAX_POLL_WAIT)
    with STORE.lock:
        while True:
            qr, left = qr_view(h.query.get("code", ""), "search")
            if left == 0:
                return {"status": "expired", "expires_in": 0}
            cmd = qr["cmds"][-1] if qr["cmds"] and qr["cmds"][-1]["seq"] > since else None
            if cmd or time.time() >= deadline:
                break
            STORE.lock.wait(deadline - time.time())  # a confirm step wakes this early
        out = {"status": qr["status"], "seq": qr["cmds"][-1]["seq"] if qr["cmds"] else 0, "expires_in": left}
        if cmd:
            out.update(cmd_seq=cmd["seq"], **{k: cmd[k] for k in ("action", "query", "film_id", "douban_id", "film_title")})
        return out

@route("POST", "/api/tv/auth/login")
def login(h):
    email, password = str(h.body.get("email", "")).strip(), str(h.body.get("password", ""))
    if not email or not password:
        raise ApiError(400, "请填写邮箱和密码")
    if norm(email) != norm(STORE.account["email"]) or password != STORE.account["password"]:
        raise ApiError(401, "邮箱或密码错误")
    with STORE.lock:
        token = STORE.issue_token()
    return {"token": token, "member": member_profile(h.base)}

@route("GET", "/api/tv/auth/me")
def me(h):
    h.member()
    return member_profile(h.base)

@route("POST", "/api/tv/auth/logout")
def logout(h):
    h.member()
    with STORE.lock:
        STORE.tokens.pop(h.token(), None)
    return None

@route("GET", "/api/tv/favorites")
def favorites(h):
    email = h.member()
    with STORE.lock:
        rows = list(STORE.favorites.get(email, []))
    rows, total, *_ = page_of(rows, *paging(h.query, 50))
    return {"items": rows, "total": total}

@route("POST", "/api/tv/favorites/sync")
def sync_favorites(h):
    email = h.member()
    with STORE.lock:
        rows = STORE.favorites.setdefault(email, [])
        # Adds what the server lacks, on top and in the order sent; a sync never removes.
        added = []
        for item in h.body.get("items") or []:
            if not any(same_favorite(r, item) for r in rows + added):
                added.append(favorite_row(item, h.base))
        rows[:0] = added
        return {"items": list(rows), "total": len(rows)}

@route("POST", "/api/tv/favorites/toggle")
def toggle_favorite(h):
    email = h.member()
    if not str(h.body.get("title", "")).strip() and not h.body.get("content_id"):
        raise ApiError(400, "缺少影片信息")
    with STORE.lock:
        rows = STORE.favorites.setdefault(email, [])
        hit = [r for r in rows if same_favorite(r, h.body)]
        if hit:
            rows[:] = [r for r in rows if r not in hit]
            return {"favorited": False, "item": None}
        row = favorite_row(h.body, h.base)
        rows.insert(0, row)
        return {"favorited": True, "item": row}

@route("POST", "/api/tv/favorites/delete")
def delete_favorites(h):
    email, ids = h.member(), set(h.body.get("ids") or [])
    with STORE.lock:
        STORE.favorites[email] = [r for r in STORE.favorites.get(email, []) if r["id"] not in ids]
    return None

def history_list(email):
    return {"items": newest_first(STORE.history.get(email, []))}

@route("GET", "/api/member/history")
def get_history(h):
    email = h.member()
    with STORE.lock:
        return history_list(email)

@route("POST", "/api/member/history/sync")
def sync_history(h):
    email = h.member()
    with STORE.lock:
        rows = STORE.history.setdefault(email, [])
        for item in h.body.get("items") or []:
            # One row per film: matched by content id, or by vod id within its source; the newer
            # progress wins and the row keeps its server id.
            old = [r for r in rows if same_history(r, item)]
            keep = max(old, key=lambda r: r["timestamp"]) if old else None
            if keep and keep["timestamp"] > int(item.get("timestamp", 0)):
                continue
            rows[:] = [r for r in rows if r not in old]
            rows.append(history_row(item, keep["server_id"] if keep else next(STORE.ids), h.base))
        rows[:] = newest_first(rows)[:100]
        return history_list(email)

@route("POST", "/api/member/history/delete")
def delete_history(h):
    email, ids = h.member(), set(h.body.get("ids") or [])
    with STORE.lock:
        rows = STORE.history.get(email, [])
        STORE.history[email] = [] if h.body.get("all") else [r for r in rows if r["server_id"] not in ids]
    return None

@route("GET", "/api/tv/vod/sources")
def vod_sources(h):
    return {"sources": [{k: s[k] for k in ("key", "name", "priority", "sort_order", "type")} for s in STORE.sources],
            "selected_key": STORE.data["selected_source"]}

@route("POST", "/api/tv/vod/match")
def match_vod(h):
    b = h.body
    title, year = str(b.get("title", "")).strip(), str(b.get("year", "")).strip()
    film = STORE.film_by_id.get(int(b.get("content_id", 0) or 0)) \
        or next((f for f in STORE.films if b.get("douban_id") and f["douban_id"] == b.get("douban_id")), None)
    if not title and film:
        title, year = film["title"], year or film["year"]
    if not title:
        raise ApiError(400, "缺少片名")
    key = (norm(title), year)
    with STORE.lock:
        # "cached" tells the app a match was computed before; force asks for a fresh one.
        cached = key in STORE.match_cache and not b.get("force")
        STORE.match_cache.add(key)
    return {"cached": cached, "matches": vod_matches(title, year)}

def source_of(key):
    source = STORE.source_by_key.get(str(key or "").strip())
    if source is None:
        raise ApiError(404, "线路不存在")
    return source

def searchable_source(key):
    source = source_of(key)
    if source.get("offline"):
        # An offline source stands for one that is down: neither search route reaches it.
        raise ApiError(503, "线路不可用")
    return source

@route("POST", "/api/tv/vod/detail")
def vod_detail(h):
    source = source_of(h.body.get("source_key"))
    vod_id, name = str(h.body.get("vod_id", "")).strip(), norm(h.body.get("vod_name"))
    item = next((it for it in source["items"] if str(it["id"]) == vod_id), None) \
        or next((it for it in source["items"] if name and norm(it["name"]) == name), None)
    if item is None:
        raise ApiError(404, "未找到该影片")
    return drama_item(source, item, h.base, with_episodes=True)

@route("POST", "/api/tv/vod/search")
def vod_search_new(h):
    source = searchable_source(h.body.get("source_key"))
    if source.get("legacy_only"):
        # This source stands for one the new search can't reach; the app falls back to drama/list.
        raise ApiError(501, "该线路暂不支持新版搜索")
    return vod_search(source, h.body.get("keyword", ""), *paging(h.body, 24), h.base)

@route("POST", "/api/tv/vod/parse")
def parse_vod(h):
    source, url = source_of(h.body.get("source_key")), str(h.body.get("url", "")).strip()
    if not url:
        raise ApiError(400, "缺少播放地址")
    path = urlsplit(url).path
    if path.startswith("/media/"):
        rest = path[len("/media"):]
        # A direct_blocked source's own link fails (404), so the app has to retry its proxy_url.
        direct = "/blocked" if source.get("direct_blocked") else "/media"
        return {"play_url": h.base + direct + rest, "proxy_url": h.base + "/proxy" + rest}
    return {"play_url": url, "proxy_url": f"{h.base}/proxy/{source['key']}/external.wav?url={quote(url, safe='')}"}

@route("GET", "/api/vod-sources")
def legacy_sources(h):
    # The old list names only sources that are up, so the app finds no line for an offline one.
    return {"sources": [{"key": s["key"], "name": s["name"], "api": f"{h.base}/api/drama/list", "playUrl": "",
                         "usePlayUrl": False, "priority": s["priority"], "sortOrder": s["sort_order"],
                         "type": s["type"]} for s in STORE.sources if not s.get("offline")]}

@route("POST", "/api/drama/list")
def legacy_drama_list(h):
    source = searchable_source((h.body.get("source") or {}).get("key"))
    return vod_search(source, h.body.get("keyword", ""), *paging(h.body, 24), h.base)

@route("POST", "/stub/qr/confirm")
def stub_confirm(h):
    q = h.query
    with STORE.lock:
        qr, left = qr_view(q.get("code", ""), "")
        if left == 0:
            raise ApiError(410, "二维码已过期")
        if qr["kind"] == "auth":
            if norm(q.get("email") or STORE.account["email"]) != norm(STORE.account["email"]):
                raise ApiError(404, "账号不存在")
            qr["token"] = qr["token"] or STORE.issue_token()
        elif q.get("query") or q.get("film_id"):
            film = STORE.film_by_id.get(to_int(q.get("film_id"), 0, "film_id"), {})
            if q.get("film_id") and not film:
                raise ApiError(404, "影片不存在")
            qr["cmds"].append({"seq": len(qr["cmds"]) + 1, "action": q.get("action") or ("open" if film else "search"),
                               "query": q.get("query", ""), "film_id": film.get("id", 0),
                               "douban_id": film.get("douban_id", ""), "film_title": film.get("title", "")})
        qr["status"] = "confirmed"
        STORE.lock.notify_all()
        return {"code": q.get("code"), "kind": qr["kind"], "status": qr["status"]}

@route("POST", "/stub/qr/expire")
def stub_expire(h):
    with STORE.lock:
        qr, _ = qr_view(h.query.get("code", ""), "")
        qr["expires_at"] = time.time()
        STORE.lock.notify_all()
    return {"code": h.query.get("code"), "status": "expired"}

# ---- HTTP -----------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # keep-alive, as OkHttp expects; every reply has a length

    def token(self):
        # NetworkClient's header isn't settled, so Bearer, a bare token and X-Token all work.
        auth = self.headers.get("Authorization", "").strip()
        if auth.lower().startswith("bearer "):
            auth = auth[7:].strip()
        return auth or self.headers.get("X-Token", "").strip() or self.headers.get("X-Auth-Token", "").strip()

    def member(self, required=True):
        """The signed-in account's email; public calls pass required=False and treat a bad token as none."""
        token = self.token()
        with STORE.lock:
            email = STORE.tokens.get(token)
        if email is None and required:
            raise ApiError(401, "登录已失效，请重新登录" if token else "请先登录")
        return email

    def do_GET(self):
        method = self.command
        split = urlsplit(self.path)
        path = split.path.rstrip("/") or "/"
        self.query = {k: v[0] for k, v in parse_qs(split.query, keep_blank_values=True).items()}
        self.base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        if method != "POST" and self.serve_file(path):
            return
        fn = ROUTES.get(("GET" if method == "HEAD" else method, path))
        detail = re.fullmatch(r"/api/tv/film/(\d+)", path)
        if fn is None and method != "POST" and detail:
            fn = functools.partial(film_by_id, film_id=int(detail.group(1)))
        if fn is None:
            return self.send_json({"code": 404, "msg": "接口不存在", "data": None}, status=404)
        try:
            self.body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
            if not isinstance(self.body, dict):
                raise ValueError
        except ValueError:
            return self.send_json({"code": 400, "msg": "请求格式错误", "data": None})
        try:
            self.send_json({"code": 200, "msg": "ok", "data": fn(self)})
        except ApiError as e:
            self.send_json({"code": e.code, "msg": e.msg, "data": None})

    do_POST = do_HEAD = do_GET

    def serve_file(self, path):
        """Media, posters and the APK; False when the path is none of them."""
        if re.fullmatch(r"/(media|proxy)/.+", path):
            body, kind = wav(), "audio/wav"
        elif re.fullmatch(r"/(posters|backdrops)/[\w.-]+\.png", path):
            w, hgt = (640, 360) if path.startswith("/backdrops/") else (270, 400)
            body, kind = png(w, hgt, colour_for(path.rsplit("/", 1)[1])), "image/png"
        elif path == STORE.data["version"]["apk_path"]:
            body, kind = apk(STORE.data["version"]["file_size"]), "application/vnd.android.package-archive"
        else:
            return False
        # Range requests are how players seek and downloads resume.
        start, end, size = 0, len(body) - 1, len(body)
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if m and m.group(1):
            start, end = int(m.group(1)), min(int(m.group(2) or end), end)
        elif m and m.group(2):  # "bytes=-N": the last N bytes
            start = max(0, size - int(m.group(2)))
        if start > end:
            self.send(416, b"", kind, {"Content-Range": f"bytes */{size}"})
        elif m and (m.group(1) or m.group(2)):
            self.send(206, body[start:end + 1], kind, {"Accept-Ranges": "bytes", "Content-Range": f"bytes {start}-{end}/{size}"})
        else:
            self.send(200, body, kind, {"Accept-Ranges": "bytes"})
        return True

    def send_json(self, payload, status=200):
        self.send(status, json.dumps(payload, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8", {})

    def send(self, status, body, kind, headers):
        self.send_response(status)
        for name, value in {"Content-Type": kind, **headers, "Content-Length": str(len(body))}.items():
            self.send_header(name, value)
        self.end_headers()
        try:
            if self.command != "HEAD":
                self.wfile.write(body)
        except (BrokenPipeError, ConnectionResetError):
            pass  # players drop connections mid-file when they seek; nothing to report

    def log_message(self, fmt, *args):
        if self.server.verbose:
            super().log_message(fmt, *args)

def main():
    global STORE
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in for the Dorrerix API server (127.0.0.1 only).")
    parser.add_argument("--port", type=int, required=True, help="port to listen on (0 picks a free one)")
    parser.add_argument("--data", default=os.path.join(here, "data.json"), help="data file (default: beside this script)")
    parser.add_argument("--qr-ttl", type=float, default=300, help="seconds a QR code lives (default 300)")
    parser.add_argument("--verbose", action="store_true", help="log every request to stderr")
    args = parser.parse_args()
    STORE = Store(args.data, args.qr_ttl)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.verbose = args.verbose
    print(f"Dorrerix API stand-in on http://127.0.0.1:{server.server_port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        server.server_close()

if __name__ == "__main__":
    main()
