"""Stand-in for an OpenAI-compatible model server (POST /v1/chat/completions), for local runs.

An image sent as a data URI in the last user message is read by tesseract and its text is the
reply; a plain-text message gets a reply computed from it (its word count and the text).
Start: python3 stubs/model_server.py [port]   (default 8000; needs apt package tesseract-ocr)
"""
import base64
import sys
import time

from common import JsonHandler, serve, tesseract


def reply_to(message):
    content = message.get("content")
    if isinstance(content, str):
        parts = [{"type": "text", "text": content}]
    else:
        parts = content or []
    for part in parts:
        if part.get("type") == "image_url":
            url = part["image_url"]["url"]
            return tesseract(base64.b64decode(url.split(",", 1)[1]))
    text = " ".join(p.get("text", "") for p in parts if p.get("type") == "text").strip()
    return f"Received {len(text.split())} words: {text}"


class Handler(JsonHandler):
    def do_POST(self):
        if self.path.rstrip("/") != "/v1/chat/completions":
            self.send_json({"error": {"message": "not found"}}, 404)
            return
        request = self.read_json()
        users = [m for m in request.get("messages", []) if m.get("role") == "user"]
        answer = reply_to(users[-1]) if users else ""
        self.send_json({
            "id": f"chatcmpl-{int(time.time() * 1000)}",
            "object": "chat.completion",
            "created": int(time.time()),
            "model": request.get("model", "stub-model"),
            "choices": [{"index": 0, "finish_reason": "stop",
                         "message": {"role": "assistant", "content": answer}}],
            "usage": {"prompt_tokens": 0, "completion_tokens": len(answer.split()),
                      "total_tokens": len(answer.split())},
        })


if __name__ == "__main__":
    serve(Handler, int(sys.argv[1]) if len(sys.argv) > 1 else 8000)
