#!/usr/bin/env python3
# Notebook renderer stand-in (the page service at express.url) on 127.0.0.1:3000.
"""GET /page?url=URL fetches URL (a server's notebook route: JSON holding the notebook JSON as the string "text"),
renders that notebook to HTML with nbconvert (Debian's python3-nbconvert) and answers the HTML.
Usage: notebook_renderer.py [port, default 3000]."""
import json
import sys
import urllib.parse
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import nbformat
from nbconvert import HTMLExporter


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path, _, query = self.path.partition('?')
        url = urllib.parse.parse_qs(query).get('url', [''])[0]
        if path != '/page' or not url:
            return self.answer(404, 'text/plain', 'GET /page?url=<notebook route> only')
        try:
            with urllib.request.urlopen(url, timeout=30) as r:
                text = json.load(r)['text']
            html, _ = HTMLExporter().from_notebook_node(nbformat.reads(text, as_version=4))
        except Exception as e:
            return self.answer(502, 'text/plain', 'cannot render %s: %r' % (url, e))
        self.answer(200, 'text/html; charset=utf-8', html)

    def answer(self, status, content_type, body):
        data = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 3000
    print('listening on 127.0.0.1:%d' % port, flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
