"""Stand-in for a PaddleOCR service, for local runs: each image is read by Debian's tesseract-ocr.

POST /ocr        {"imageBase64": "..."}                      -> {"text": "..."}
POST /ocr/batch  {"images": [{"id": "1", "imageBase64": ...}]} -> {"items": [{"id", "status", "text"}]}
Start: python3 stubs/paddleocr_server.py [port] [--no-batch]   (default 8866; --no-batch answers
404 on /ocr/batch, as a service without the batch endpoint does)
"""
import base64
import sys

from common import JsonHandler, serve, tesseract

NO_BATCH = "--no-batch" in sys.argv


def read_image(image_base64):
    return tesseract(base64.b64decode(image_base64.split(",")[-1]))


class Handler(JsonHandler):
    def do_POST(self):
        path = self.path.rstrip("/")
        if path == "/ocr":
            self.send_json({"text": read_image(self.read_json().get("imageBase64", ""))})
        elif path == "/ocr/batch" and not NO_BATCH:
            items = []
            for image in self.read_json().get("images", []):
                try:
                    text = read_image(image.get("imageBase64", ""))
                    items.append({"id": image.get("id"), "status": "SUCCESS" if text else "EMPTY", "text": text})
                except Exception as e:  # a broken image fails alone
                    items.append({"id": image.get("id"), "status": "FAILED", "error": str(e)})
            self.send_json({"items": items})
        else:
            self.send_json({"error": "not found"}, 404)


if __name__ == "__main__":
    ports = [a for a in sys.argv[1:] if a.isdigit()]
    serve(Handler, int(ports[0]) if ports else 8866)
