#!/usr/bin/env python3
"""Stand-in for the OpenAI API, for tests and tries on this machine; not the real service.

Serves GET /v1/models, POST /v1/responses and POST /v1/chat/completions behind a bearer key.
Answers are computed from the request: the reply echoes the last user message; a user message
that names one of the offered tools followed by a JSON object gets a call of that tool with those
arguments; a request whose last input is a tool output gets a text that quotes that output.
Usage counts come from the lengths. Every request is printed.

With --pricing it serves instead the pricing documents in stubs/pricing over HTTPS
(pricing.md and models/<model>.md) with a self-signed certificate for the documents' host.

  python3 stubs/openai_stub.py --port 8099 --key test-key
  python3 stubs/openai_stub.py --pricing --port 443 --cert-dir /tmp/pricing-cert
"""
import argparse
import json
import os
import re
import ssl
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MODELS = ["gpt-4.1-mini", "gpt-4o-mini", "stub-echo"]
PRICING_HOST = "developers.openai.com"
HERE = os.path.dirname(os.path.abspath(__file__))


def tokens(text):
    return len(text) // 4 + 1


def text_of(content):
    if isinstance(content, str):
        return content
    return "".join(part.get("text", "") for part in content or [] if isinstance(part, dict))


def tool_call(text, names):
    """The first offered tool named in text and followed by a JSON object, as (name, arguments)."""
    for match in re.finditer(r"[A-Za-z0-9_-]+", text):
        if match.group() not in names:
            continue
        rest = text[match.end():].lstrip()
        if rest.startswith("{"):
            try:
                arguments, _ = json.JSONDecoder().raw_decode(rest)
            except ValueError:
                continue
            return match.group(), json.dumps(arguments)
    return None


def answer(last, names):
    """(text, call) for the last input: kind is "user" or "tool", value is its text."""
    kind, value = last
    if kind == "tool":
        return "Tool output: " + value, None
    call = tool_call(value, names)
    if call:
        return None, call
    return "Echo: " + value, None


class Handler(BaseHTTPRequestHandler):
    key = ""
    counter = 0

    def reply(self, status, body, content_type="application/json"):
        data = body.encode() if isinstance(body, str) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        if self.headers.get("Authorization") == "Bearer " + Handler.key:
            return True
        self.reply(401, {"error": {"message": "Incorrect API key provided.", "type": "invalid_request_error"}})
        return False

    def log_message(self, format, *args):
        pass

    def do_GET(self):
        print("GET", self.path, flush=True)
        if self.path != "/v1/models":
            return self.reply(404, {"error": {"message": "Not found: " + self.path}})
        if self.authorized():
            self.reply(200, {"object": "list", "data": [{"id": m, "object": "model", "owned_by": "stub"} for m in MODELS]})

    def do_POST(self):
        length = int(self.headers.get("Content-Length", "0"))
        raw = self.rfile.read(length).decode()
        print("POST", self.path, raw, flush=True)
        if self.path not in ("/v1/responses", "/v1/chat/completions"):
            return self.reply(404, {"error": {"message": "Not found: " + self.path}})
        if not self.authorized():
            return
        try:
            request = json.loads(raw)
        except ValueError:
            return self.reply(400, {"error": {"message": "Invalid JSON body"}})
        Handler.counter += 1
        if self.path == "/v1/responses":
            self.reply(200, self.responses_answer(request, raw))
        else:
            self.reply(200, self.completions_answer(request, raw))

    def responses_answer(self, request, raw):
        names = {tool.get("name") for tool in request.get("tools", [])}
        items = request.get("input", "")
        if isinstance(items, str):
            items = [{"role": "user", "content": items}]
        last = ("user", "")
        for item in items:
            if item.get("type") == "function_call_output":
                last = ("tool", item.get("output", ""))
            elif item.get("role") == "user":
                last = ("user", text_of(item.get("content")))
        text, call = answer(last, names)
        number = Handler.counter
        if call:
            output = [{"type": "function_call", "id": "fc_%d" % number, "call_id": "call_%d" % number,
                       "name": call[0], "arguments": call[1], "status": "completed"}]
            produced = call[1]
        else:
            output = [{"type": "message", "id": "msg_%d" % number, "role": "assistant", "status": "completed",
                       "content": [{"type": "output_text", "text": text, "annotations": []}]}]
            produced = text
        usage_in, usage_out = tokens(raw), tokens(produced)
        return {"id": "resp_%d" % number, "object": "response", "status": "completed",
                "model": request.get("model", ""), "output": output,
                "usage": {"input_tokens": usage_in, "input_tokens_details": {"cached_tokens": 0},
                          "output_tokens": usage_out, "total_tokens": usage_in + usage_out}}

    def completions_answer(self, request, raw):
        names = {tool.get("function", {}).get("name") for tool in request.get("tools", [])}
        last = ("user", "")
        for message in request.get("messages", []):
            if message.get("role") == "tool":
                last = ("tool", message.get("content", ""))
            elif message.get("role") == "user":
                last = ("user", text_of(message.get("content")))
        text, call = answer(last, names)
        number = Handler.counter
        message = {"role": "assistant", "content": text}
        if call:
            message["tool_calls"] = [{"id": "call_%d" % number, "type": "function",
                                      "function": {"name": call[0], "arguments": call[1]}}]
        usage_in, usage_out = tokens(raw), tokens(text or call[1])
        return {"id": "chatcmpl-%d" % number, "object": "chat.completion", "model": request.get("model", ""),
                "choices": [{"index": 0, "message": message, "finish_reason": "tool_calls" if call else "stop"}],
                "usage": {"prompt_tokens": usage_in, "completion_tokens": usage_out,
                          "total_tokens": usage_in + usage_out}}


class PricingHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        print("GET", self.path, flush=True)
        name = None
        if self.path == "/api/docs/pricing.md":
            name = "pricing.md"
        elif re.fullmatch(r"/api/docs/models/[a-z0-9.-]+", self.path):
            name = os.path.join("models", self.path.rsplit("/", 1)[1] + ".md")
        file = os.path.join(HERE, "pricing", name) if name else None
        if not file or not os.path.isfile(file):
            self.send_response(404)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        with open(file, "rb") as document:
            data = document.read()
        self.send_response(200)
        self.send_header("Content-Type", "text/markdown; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


def certificate(folder):
    """A self-signed certificate for the documents' host, made with openssl once per folder."""
    os.makedirs(folder, exist_ok=True)
    cert, key = os.path.join(folder, "cert.pem"), os.path.join(folder, "key.pem")
    if not os.path.exists(cert):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                        "-keyout", key, "-out", cert, "-subj", "/CN=" + PRICING_HOST,
                        "-addext", "subjectAltName=DNS:" + PRICING_HOST],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return cert, key


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8099)
    parser.add_argument("--key", default="test-key")
    parser.add_argument("--pricing", action="store_true", help="serve the pricing documents over HTTPS")
    parser.add_argument("--cert-dir", default=os.path.join(HERE, "..", "target", "pricing-cert"))
    options = parser.parse_args()
    Handler.key = options.key
    server = ThreadingHTTPServer((options.host, options.port), PricingHandler if options.pricing else Handler)
    if options.pricing:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(*certificate(options.cert_dir))
        server.socket = context.wrap_socket(server.socket, server_side=True)
    print("listening on %s:%d" % (options.host, server.server_address[1]), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
