#!/usr/bin/env python3
"""Stand-in for the self-hosted music server that TordatixMusic talks to (not the real server).

Serves the calls of data/ApiService.kt, the audio stream, the file download and a plain
Tordatix ID sign-in page, keeping accounts, tracks and playlists in memory and audio files in a
temporary folder. YouTube stands in as youtube_catalogue.json beside this file.

    python3 stubs/music_server.py PORT        (listens on 127.0.0.1 only)
"""
import datetime
import email.parser
import email.policy
import html
import json
import math
import os
import re
import secrets
import shutil
import struct
import sys
import tempfile
import threading
import urllib.parse
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

AUDIO_TYPES = {"mp3": "audio/mpeg", "flac": "audio/flac", "wav": "audio/wav", "ogg": "audio/ogg",
               "m4a": "audio/mp4", "aac": "audio/aac", "opus": "audio/ogg"}
CATALOGUE = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "youtube_catalogue.json")))["videos"]
PHASES = ["queue", "download", "convert", "done"]

lock = threading.RLock()
files_dir = tempfile.mkdtemp(prefix="music-stub-")
users, tokens, tracks, playlists, tasks = {}, {}, {}, {}, {}
ids = {"user": 0, "track": 0, "playlist": 0}


class HttpError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail


def next_id(kind):
    ids[kind] += 1
    return ids[kind]


def now():
    return datetime.datetime.now(datetime.timezone.utc).isoformat()


def new_user(username, password=None):
    if any(u["username"] == username for u in users.values()):
        raise HttpError(400, "Username already registered")
    user = {"id": next_id("user"), "username": username, "password": password, "tordatix": None}
    users[user["id"]] = user
    return user


def issue_token(user):
    token = secrets.token_hex(16)
    tokens[token] = user["id"]
    return token


def user_json(user):
    t = user["tordatix"]
    return {"id": user["id"], "username": user["username"], "email": "",
            "tordatix_id": t and t["username"], "tordatix_linked_at": t and t["linked_at"],
            "tordatix": {"linked": bool(t), "username": t["username"] if t else "", "email": "",
                         "linked_at": t["linked_at"] if t else ""}}


def wav_duration(path):
    try:
        with wave.open(path) as w:
            return round(w.getnframes() / w.getframerate())
    except (wave.Error, EOFError, OSError):
        return None


def write_tone(path, seconds=2, rate=8000):
    with wave.open(path, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * i / rate)))
                               for i in range(seconds * rate)))


def add_track(user, data, name, title, artist, album="", youtube_id=None):
    tid = next_id("track")
    fmt = name.rsplit(".", 1)[-1].lower()
    filename = f"{tid}_{re.sub(r'[^A-Za-z0-9._-]', '_', name)}"
    path = os.path.join(files_dir, filename)
    if callable(data):
        data(path)
    else:
        with open(path, "wb") as f:
            f.write(data)
    track = {"id": tid, "owner": user["id"], "title": title, "artist": artist, "album": album,
             "filename": filename, "fmt": fmt, "duration": wav_duration(path) if fmt == "wav" else None,
             "cover_url": None, "youtube_id": youtube_id, "file_size": os.path.getsize(path),
             "liked": False, "created_at": now()}
    tracks[tid] = track
    return track


def track_json(t):
    return {k: v for k, v in t.items() if k != "owner"}


def own_tracks(user):
    return sorted((t for t in tracks.values() if t["owner"] == user["id"]), key=lambda t: -t["id"])


def own(collection, key, user, what):
    item = collection.get(int(key))
    if not item or item["owner"] != user["id"]:
        raise HttpError(404, f"{what} not found")
    return item


def catalogue_search(q):
    q = q.strip().lower()
    return [c for c in CATALOGUE if q and (q in c["title"].lower() or q in c["artist"].lower())]


def playlist_json(p):
    items = [tracks[i] for i in p["tracks"] if i in tracks]
    return {"id": p["id"], "name": p["name"], "track_count": len(items), "created_at": p["created_at"],
            "cover_url": None, "first_covers": [t["cover_url"] for t in items if t["cover_url"]][:4]}


def parse_multipart(content_type, body):
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
    return [(part.get_param("name", header="content-disposition"), part.get_filename(),
             part.get_payload(decode=True)) for part in msg.iter_parts()]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("stub: " + fmt % args + "\n")

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")

    def do_DELETE(self):
        self.handle_any("DELETE")

    def handle_any(self, method):
        url = urllib.parse.urlsplit(self.path)
        self.query = {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        self.body = self.read_body()
        try:
            with lock:
                self.route(method, url.path.strip("/").split("/"))
        except HttpError as e:
            # The reason phrase carries the error too, so clients that show only it see the cause.
            self.send_json({"detail": e.detail}, e.status, e.detail)

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            body = bytearray()
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                body += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    return bytes(body)
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def send_json(self, obj, status=200, reason=None):
        data = json.dumps(obj).encode()
        self.send_response(status, reason)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_file(self, path, mime, download_name=None):
        size = os.path.getsize(path)
        start, end, status = 0, size - 1, 200
        m = re.match(r"bytes=(\d*)-(\d*)", self.headers.get("Range") or "")
        if m and (m.group(1) or m.group(2)):
            if m.group(1):
                start, end = int(m.group(1)), min(int(m.group(2) or end), end)
            else:
                start = max(0, size - int(m.group(2)))
            if start > end:
                self.send_response(416)
                self.send_header("Content-Range", f"bytes */{size}")
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            status = 206
        self.send_response(status)
        self.send_header("Content-Type", mime)
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(end - start + 1))
        if status == 206:
            self.send_header("Content-Range", f"bytes {start}-{end}/{size}")
        if download_name:
            self.send_header("Content-Disposition", f"attachment; filename*=UTF-8''{urllib.parse.quote(download_name)}")
        self.end_headers()
        with open(path, "rb") as f:
            f.seek(start)
            self.wfile.write(f.read(end - start + 1))

    def json_body(self):
        try:
            return json.loads(self.body or b"{}")
        except ValueError:
            raise HttpError(422, "Invalid JSON")

    def user_for(self, token):
        user = users.get(tokens.get(token or ""))
        if not user:
            raise HttpError(401, "Not authenticated")
        return user

    def bearer_user(self):
        auth = self.headers.get("Authorization") or ""
        return self.user_for(auth[7:] if auth.startswith("Bearer ") else None)

    def redirect(self, location):
        self.send_response(302)
        self.send_header("Location", location)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def route(self, method, p):
        if p[:2] == ["auth", "tordatix"]:
            return self.tordatix(p[2:])
        if p[0] == "stream" and len(p) == 2 and method == "GET":
            user = self.user_for(self.query.get("token"))
            name = urllib.parse.unquote(p[1])
            track = next((t for t in tracks.values() if t["filename"] == name and t["owner"] == user["id"]), None)
            if not track:
                raise HttpError(404, "File not found")
            return self.send_file(os.path.join(files_dir, name), AUDIO_TYPES.get(track["fmt"], "application/octet-stream"))
        if p[0] != "api":
            raise HttpError(404, "Not found")
        p = p[1:]
        if p[0] == "auth" and method == "POST" and p[1:] in (["register"], ["token"]):
            body = self.json_body()
            username, password = (body.get("username") or "").strip(), body.get("password") or ""
            if p[1] == "register":
                if not username or not password:
                    raise HttpError(400, "Username and password are required")
                user = new_user(username, password)
            else:
                user = next((u for u in users.values() if u["username"] == username), None)
                if not user or user["password"] is None or user["password"] != password:
                    raise HttpError(401, "Incorrect username or password")
            return self.send_json({"access_token": issue_token(user), "token_type": "bearer"})
        user = self.bearer_user()
        if p == ["auth", "me"]:
            return self.send_json(user_json(user))
        if p[0] == "tracks":
            return self.tracks(method, p[1:], user)
        if p == ["upload", "batch"] and method == "POST":
            return self.upload(user)
        if p[0] == "playlists":
            return self.playlists(method, p[1:], user)
        if p == ["search"]:
            return self.send_json(catalogue_search(self.query.get("q", "")))
        if p == ["download"] and method == "POST":
            return self.start_download(user)
        if p[:2] == ["download", "status"] and len(p) == 3:
            return self.download_status(p[2], user)
        if p == ["stats"]:
            mine = own_tracks(user)
            return self.send_json({"tracks": len(mine), "liked": sum(t["liked"] for t in mine),
                                   "playlists": sum(pl["owner"] == user["id"] for pl in playlists.values()),
                                   "albums": len({t["album"] for t in mine if t["album"]}),
                                   "tracks_duration": sum(t["duration"] or 0 for t in mine)})
        raise HttpError(404, "Not found")

    def tracks(self, method, p, user):
        if not p and method == "GET":
            q = self.query.get("q", "").strip().lower()
            skip, limit = int(self.query.get("skip", 0)), int(self.query.get("limit", 30))
            found = [t for t in own_tracks(user)
                     if not q or any(q in (t[k] or "").lower() for k in ("title", "artist", "album"))]
            page = {"items": [track_json(t) for t in found[skip:skip + limit]], "skip": skip, "limit": limit,
                    "total": len(found), "has_more": skip + limit < len(found)}
            if q:
                page["youtube_results"] = catalogue_search(q)
            return self.send_json(page)
        if p == ["liked"]:
            return self.send_json([track_json(t) for t in own_tracks(user) if t["liked"]])
        track = own(tracks, p[0], user, "Track")
        if p[1:] == ["like"] and method == "POST":
            track["liked"] = not track["liked"]
            return self.send_json({"liked": track["liked"]})
        if p[1:] == ["download"] and method == "GET":
            name = f"{track['artist']} - {track['title']}.{track['fmt']}" if track["artist"] else f"{track['title']}.{track['fmt']}"
            return self.send_file(os.path.join(files_dir, track["filename"]), AUDIO_TYPES.get(track["fmt"]), name)
        if not p[1:] and method == "DELETE":
            del tracks[track["id"]]
            os.remove(os.path.join(files_dir, track["filename"]))
            for pl in playlists.values():
                pl["tracks"] = [i for i in pl["tracks"] if i != track["id"]]
            return self.send_json({"status": "deleted", "id": track["id"]})
        raise HttpError(404, "Not found")

    def upload(self, user):
        uploaded, failed = [], []
        for name, filename, data in parse_multipart(self.headers.get("Content-Type", ""), self.body):
            if name != "files":
                continue
            filename = os.path.basename(filename or "")
            stem, _, ext = filename.rpartition(".")
            if not stem or ext.lower() not in AUDIO_TYPES:
                failed.append({"filename": filename, "error": "Unsupported file type"})
                continue
            artist, _, title = stem.partition(" - ") if " - " in stem else ("", "", stem)
            uploaded.append(track_json(add_track(user, data, filename, title.strip(), artist.strip())))
        return self.send_json({"uploaded": uploaded, "failed": failed, "count": len(uploaded)})

    def playlists(self, method, p, user):
        if not p:
            if method == "POST":
                name = (self.json_body().get("name") or "").strip()
                if not name:
                    raise HttpError(400, "Name is required")
                pl = {"id": next_id("playlist"), "owner": user["id"], "name": name, "tracks": [], "created_at": now()}
                playlists[pl["id"]] = pl
                return self.send_json(playlist_json(pl))
            return self.send_json([playlist_json(pl) for pl in playlists.values() if pl["owner"] == user["id"]])
        pl = own(playlists, p[0], user, "Playlist")
        if not p[1:]:
            if method == "PUT":
                name = (self.json_body().get("name") or "").strip()
                if not name:
                    raise HttpError(400, "Name is required")
                pl["name"] = name
                return self.send_json(playlist_json(pl))
            if method == "DELETE":
                del playlists[pl["id"]]
                return self.send_json({"status": "deleted"})
        if p[1:2] == ["tracks"]:
            if method == "GET" and len(p) == 2:
                return self.send_json([track_json(tracks[i]) for i in pl["tracks"] if i in tracks])
            if method == "POST" and len(p) == 2:
                track = own(tracks, self.json_body().get("track_id") or 0, user, "Track")
                if track["id"] not in pl["tracks"]:
                    pl["tracks"].append(track["id"])
                return self.send_json({"status": "added"})
            if method == "DELETE" and len(p) == 3:
                pl["tracks"] = [i for i in pl["tracks"] if i != int(p[2])]
                return self.send_json({"status": "removed"})
        raise HttpError(404, "Not found")

    def start_download(self, user):
        youtube_id = self.json_body().get("youtube_id") or ""
        existing = next((t for t in own_tracks(user) if t["youtube_id"] == youtube_id), None)
        if existing:
            return self.send_json({"status": "exists", "task_id": None, "track_id": existing["id"]})
        task_id = secrets.token_hex(8)
        tasks[task_id] = {"owner": user["id"], "youtube_id": youtube_id, "polls": 0, "track_id": None}
        return self.send_json({"status": "started", "task_id": task_id, "track_id": None})

    def download_status(self, task_id, user):
        task = tasks.get(task_id)
        if not task or task["owner"] != user["id"]:
            raise HttpError(404, "Task not found")
        item = next((c for c in CATALOGUE if c["youtube_id"] == task["youtube_id"]), None)
        if not item:
            return self.send_json({"status": "error", "phase": "download", "progress": 0, "track_id": None,
                                   "title": None, "error": "Video not found"})
        # Each poll moves the task one phase on; the track is added when it reaches done.
        task["polls"] = min(task["polls"] + 1, len(PHASES) - 1)
        phase = PHASES[task["polls"]]
        if phase == "done" and task["track_id"] is None:
            task["track_id"] = add_track(user, write_tone, item["youtube_id"] + ".wav", item["title"],
                                         item["artist"], item["album"], item["youtube_id"])["id"]
        return self.send_json({"status": "done" if phase == "done" else "running", "phase": phase,
                               "progress": task["polls"] / (len(PHASES) - 1), "track_id": task["track_id"],
                               "title": item["title"], "error": None})

    def tordatix(self, p):
        """The sign-in service's plain stand-in: a one-field form that sends the browser back."""
        q = self.query
        if p == ["start"]:
            hidden = "".join(f'<input type="hidden" name="{k}" value="{html.escape(v)}">'
                             for k, v in q.items() if k in ("return_uri", "link", "app_token", "mobile"))
            page = ('<!doctype html><html><body><h1>Tordatix ID</h1><form method="get" action="finish">'
                    f'{hidden}<label>User name <input name="username"></label><button>Sign in</button>'
                    '</form></body></html>').encode()
            self.send_response(200)
            self.send_header("Content-Type", "text/html; charset=utf-8")
            self.send_header("Content-Length", str(len(page)))
            self.end_headers()
            return self.wfile.write(page)
        if p != ["finish"]:
            raise HttpError(404, "Not found")
        return_uri, name = q.get("return_uri", ""), q.get("username", "").strip()
        sep = "&" if "?" in return_uri else "?"
        if not name:
            return self.redirect(f"{return_uri}{sep}error={urllib.parse.quote('User name is required')}")
        linked = next((u for u in users.values() if u["tordatix"] and u["tordatix"]["username"] == name), None)
        if q.get("link") == "1":
            account = users.get(tokens.get(q.get("app_token", "")))
            if not account:
                return self.redirect(f"{return_uri}{sep}error={urllib.parse.quote('Not signed in to the app')}")
            if linked and linked is not account:
                return self.redirect(f"{return_uri}{sep}error={urllib.parse.quote('Identity is linked to another account')}")
            account["tordatix"] = {"username": name, "linked_at": now()}
            token = q["app_token"]
        else:
            if not linked:
                taken = any(u["username"] == name for u in users.values())
                linked = new_user(f"{name}-tordatix" if taken else name)
                linked["tordatix"] = {"username": name, "linked_at": now()}
            token = issue_token(linked)
        self.redirect(f"{return_uri}{sep}token={urllib.parse.quote(token)}")


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"music server stand-in on http://127.0.0.1:{port}/", flush=True)
    try:
        server.serve_forever()
    finally:
        shutil.rmtree(files_dir, ignore_errors=True)


if __name__ == "__main__":
    main()
