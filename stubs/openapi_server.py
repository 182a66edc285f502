"""Stand-in for the server side of the open API (POST /openapi/v1/embed-token), for local runs.

A request carrying the api key this stand-in was started with (header X-Api-Key) and an agentId
gets a token for that agent with its expiry (two hours on); any other request gets a Result with
status 0 and the reason.
Start: python3 stubs/openapi_server.py [port] [--api-key KEY]   (defaults 8088, example-key)
"""
import secrets
import sys
import time

from common import JsonHandler, serve

API_KEY = sys.argv[sys.argv.index("--api-key") + 1] if "--api-key" in sys.argv else "example-key"
TOKEN_TTL_MILLIS = 2 * 60 * 60 * 1000


class Handler(JsonHandler):
    def do_POST(self):
        if self.path != "/openapi/v1/embed-token":
            self.send_json({"status": 0, "message": "not found", "data": None}, 404)
            return
        agent_id = self.read_json().get("agentId")
        if self.headers.get("X-Api-Key") != API_KEY:
            self.send_json({"status": 0, "message": "invalid api key", "data": None})
        elif agent_id is None:
            self.send_json({"status": 0, "message": "agentId is required", "data": None})
        else:
            token = f"embed-{agent_id}-{secrets.token_hex(16)}"
            expire_at = int(time.time() * 1000) + TOKEN_TTL_MILLIS
            self.send_json({"status": 1, "message": "success", "data": {"token": token, "expireAt": expire_at}})


if __name__ == "__main__":
    ports = [a for a in sys.argv[1:] if a.isdigit() and a != API_KEY]
    serve(Handler, int(ports[0]) if ports else 8088)
