#!/usr/bin/env python3
"""Stand-in for the app's REST backend, which can't be had here.

Serves the six calls of com.sydato.attendees.NetworkingApi on localhost from a JSON data file, read
again on every request (README: "The stand-in REST server"). Calls about the signed-in user find it
from "Authorization: Bearer <token>" through the file's token map and answer 401 without a known one.

    python3 stubs/rest_server.py PORT DATA_FILE [--page-size N]
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

parser = argparse.ArgumentParser(description="Stand-in REST server for the networking feature")
parser.add_argument("port", type=int)
parser.add_argument("data_file")
parser.add_argument("--page-size", type=int, default=2)
options = parser.parse_args()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        with open(options.data_file, encoding="utf-8") as file:
            data = json.load(file)
        names, guides = data.get("users", {}), data.get("guides", {})

        def user(user_id, **fields):
            return {"id": user_id, "name": names.get(user_id, user_id), **fields}

        def guide(guide_id):
            return {"id": guide_id, "name": guides.get(guide_id, "")}

        product = query.get("product_identifier", "")
        if url.path == "/attendees":
            since = int(query.get("since", 0))
            return self.page(url.path, query, [user(a["user"], checkedIn=a["checkedIn"])
                                               for a in data.get("attendees", {}).get(product, []) if a["changed"] >= since])
        if url.path not in ("/connections", "/invitations", "/suggested-connections"):
            return self.answer(404, {"detail": "not found"})
        token = self.headers.get("Authorization", "").removeprefix("Bearer ")
        me = data.get("tokens", {}).get(token)
        if me is None:
            return self.answer(401, {"detail": "unknown token"})
        if url.path == "/connections":
            return self.answer(200, [{"id": c["id"], "connectionGuide": guide(c["guide"]), "users": [user(u) for u in c["users"]]}
                                     for c in data.get("connections", []) if me in c["users"]])
        if url.path == "/invitations":
            return self.answer(200, [{"id": i["id"], "connectionGuide": guide(i["guide"]),
                                      "inviter": user(i["inviter"]), "invitee": user(i["invitee"])}
                                     for i in data.get("invitations", []) if me in (i["inviter"], i["invitee"])])
        suggested = data.get("suggestedConnections", {}).get(me, {}).get(product, [])
        return self.page(url.path, query, [{"user": user(u)} for u in suggested])

    def page(self, path, query, items):
        number, size = int(query.get("page", 1)), options.page_size
        following = None
        if number * size < len(items):
            following = f"http://{self.headers['Host']}{path}?{urlencode({**query, 'page': number + 1})}"
        self.answer(200, {"results": items[(number - 1) * size:number * size], "next": following})

    def answer(self, status, body):
        payload = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


ThreadingHTTPServer(("127.0.0.1", options.port), Handler).serve_forever()
