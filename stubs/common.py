"""Shared helpers of the stand-ins in this folder: a small JSON HTTP server and OCR through
Debian's tesseract-ocr (apt-get install tesseract-ocr)."""
import json
import os
import subprocess
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def tesseract(image_bytes, lang="eng"):
    """Reads the text in an image with the tesseract command; returns it stripped."""
    with tempfile.NamedTemporaryFile(suffix=".img", delete=False) as f:
        f.write(image_bytes)
        path = f.name
    try:
        out = subprocess.run(["tesseract", path, "stdout", "-l", lang],
                             capture_output=True, check=False, timeout=120)
        return out.stdout.decode("utf-8", "replace").strip()
    finally:
        os.unlink(path)


class JsonHandler(BaseHTTPRequestHandler):
    """Base handler: read_json() for the request body, send_json() for the answer."""

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        body = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0], 16)
            chunk = self.rfile.read(size + 2)
            if size == 0:
                return body
            body += chunk[:-2]

    def read_json(self):
        return json.loads(self.read_body() or b"{}")

    def send_json(self, obj, status=200):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def serve(handler, port):
    print(f"listening on 127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
