"""Stand-in for a Docling conversion service (docling-serve), for local runs.

GET /health, POST /v1/convert/file/async (multipart "files"), GET /v1/status/poll/{task_id},
GET /v1/result/{task_id}. It converts an uploaded Markdown (.md) or plain-text (.txt) file into
Docling's document shape: md_content, and json_content with texts (labels title, section_header,
text, list_item, caption), list groups, tables with their cells, pictures from data-URI images
(a following "Figure ..."/"图..." line becomes the caption), body children refs, one page and
prov page_no. Any other file type ends the task in "failure".
Start: python3 stubs/docling_server.py [port]   (default 5100)
"""
import email.parser
import re
import sys
import uuid

from common import JsonHandler, serve

TASKS = {}
IMAGE = re.compile(r"^!\[[^\]]*\]\((data:image/[^)]+)\)$")
HEADING = re.compile(r"^(#{1,6})\s+(.*)$")
LIST_ITEM = re.compile(r"^[-*+]\s+(.*)$")
CAPTION = re.compile(r"^(图|figure|fig\.)", re.IGNORECASE)
PROV = [{"page_no": 1}]


def convert(markdown):
    doc = {"texts": [], "tables": [], "pictures": [], "groups": [], "body": {"children": []},
           "pages": {"1": {"page_no": 1}}}
    body = doc["body"]["children"]

    def add_text(label, text, parent, **extra):
        doc["texts"].append({"label": label, "text": text, "prov": PROV, **extra})
        parent.append({"$ref": f"#/texts/{len(doc['texts']) - 1}"})

    blocks, current = [], []
    for line in markdown.splitlines() + [""]:
        line = line.strip()
        starts_block = not line or HEADING.match(line) or IMAGE.match(line) or CAPTION.match(line)
        kind = "table" if line.startswith("|") else "list" if LIST_ITEM.match(line) else "text"
        if current and (starts_block or kind != current[0][0]):
            blocks.append(current)
            current = []
        if line and (HEADING.match(line) or IMAGE.match(line) or CAPTION.match(line)):
            blocks.append([("single", line)])
        elif line:
            current.append((kind, line))
    for block in blocks:
        kind, first = block[0]
        if kind == "single" and HEADING.match(first):
            hashes, text = HEADING.match(first).groups()
            add_text("title" if len(hashes) == 1 else "section_header", text, body, level=len(hashes))
        elif kind == "single" and IMAGE.match(first):
            doc["pictures"].append({"label": "picture", "prov": PROV, "captions": [],
                                    "image": {"uri": IMAGE.match(first).group(1), "mimetype": "image/png"}})
            body.append({"$ref": f"#/pictures/{len(doc['pictures']) - 1}"})
        elif kind == "single":
            add_text("caption", first, body)
            last = body[-2]["$ref"] if len(body) > 1 else ""
            if last.startswith("#/pictures/"):
                doc["pictures"][int(last.rsplit("/", 1)[1])]["captions"].append(body[-1])
        elif kind == "table":
            rows = [[c.strip() for c in l.strip("|").split("|")] for _, l in block
                    if not re.fullmatch(r"\|?[\s:|-]+\|?", l)]
            cells = [{"text": t, "start_row_offset_idx": r, "start_col_offset_idx": c}
                     for r, row in enumerate(rows) for c, t in enumerate(row)]
            doc["tables"].append({"label": "table", "prov": PROV, "data": {
                "num_rows": len(rows), "num_cols": max(len(r) for r in rows), "table_cells": cells}})
            body.append({"$ref": f"#/tables/{len(doc['tables']) - 1}"})
        elif kind == "list":
            group = {"label": "list", "children": []}
            doc["groups"].append(group)
            body.append({"$ref": f"#/groups/{len(doc['groups']) - 1}"})
            for _, line in block:
                add_text("list_item", LIST_ITEM.match(line).group(1), group["children"])
        else:
            add_text("text", " ".join(line for _, line in block), body)
    return doc


class Handler(JsonHandler):
    def do_GET(self):
        parts = self.path.strip("/").split("/")
        task = TASKS.get(parts[-1])
        if self.path == "/health":
            self.send_json({"status": "ok"})
        elif task and self.path.startswith("/v1/status/poll/"):
            self.send_json({"task_id": parts[-1], "task_status": task["status"]})
        elif task and self.path.startswith("/v1/result/"):
            self.send_json({"document": task.get("document"), "status": task["status"],
                            "errors": task.get("errors", [])})
        else:
            self.send_json({"detail": "not found"}, 404)

    def do_POST(self):
        if self.path != "/v1/convert/file/async":
            self.send_json({"detail": "not found"}, 404)
            return
        head = f"Content-Type: {self.headers['Content-Type']}\r\n\r\n".encode()
        message = email.parser.BytesParser().parsebytes(head + self.read_body())
        upload = next(p for p in message.get_payload() if p.get_param("name", header="content-disposition") == "files")
        name = upload.get_filename() or "upload"
        task_id = uuid.uuid4().hex
        if name.lower().endswith((".md", ".txt")):
            text = upload.get_payload(decode=True).decode("utf-8")
            TASKS[task_id] = {"status": "success", "document": {
                "filename": name, "md_content": text,
                "json_content": {**convert(text), "origin": {"filename": name, "mimetype": "text/markdown"}}}}
        else:
            TASKS[task_id] = {"status": "failure", "errors": [f"unsupported file type: {name}"]}
        self.send_json({"task_id": task_id, "task_status": "pending"})


if __name__ == "__main__":
    serve(Handler, int(sys.argv[1]) if len(sys.argv) > 1 else 5100)
