# Stand-in for the market's server: the 4 API methods from a catalog, pictures, store probe, APKs.
# Prints each request. Run: python3 stubs/market_server.py [catalog] [port]   (port 0: any free one)
import json, os, struct, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl

catalog = json.load(open(sys.argv[1] if len(sys.argv) > 1 else os.path.dirname(__file__) + '/catalog.json'))
apps = {app['id']: app for category in catalog['categories'] for app in category['apps']}


def png(width, height, rgb):
    chunk = lambda kind, data: struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress((b'\0' + rgb * width) * height)) + chunk(b'IEND', b''))


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, code=200):
        body = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Length', len(body))
        self.end_headers()
        self.wfile.write(body)

    def info(self, app, photosize='1'):
        base = 'http://%s/' % self.headers['Host']
        return dict(app, downloaded=str(app['downloaded']), logo1024x500=base + 'picture/%s/%s' % (app['id'], photosize),
                    googleLink=base + 'store/' + app['packageName'], directLink=base + 'apk/%s.apk' % app['id'])

    def do_POST(self):
        method = self.path.strip('/')
        params = dict(parse_qsl(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode()))
        print('POST %s %s\n' % (method, params), end='', flush=True)
        app = apps.get(params.get('app_id', params.get('id')))
        if method == 'GetMarketCategory':
            self.answer({'marketCategories': [dict(c, apps=[self.info(a) for a in c['apps']]) for c in catalog['categories']]})
        elif method == 'GetMarketAppInfo' and app:
            self.answer({'marketAppInfo': self.info(app, params.get('photosize'))})
        elif method == 'UpdateMarketAppDownloads' and app:
            app['downloaded'] += 1
            self.answer({})
        elif method == 'whydownloadfromus':
            self.answer({})
        else:
            self.answer({}, 404)

    def do_GET(self):
        kind, name, size = (self.path.strip('/').split('/') + ['', ''])[:3]
        app = apps.get(name[:-4] if kind == 'apk' else name)
        if kind == 'picture' and app and size.isdigit():
            width = (480, 640, 960, 1280, 1920, 2560)[min(max(int(size), 1), 6) - 1]
            self.answer(png(width, width * 500 // 1024, zlib.crc32(name.encode()).to_bytes(4, 'big')[:3]))
        elif kind == 'store' and any(a['packageName'] == name and a.get('inStore') for a in apps.values()):
            self.answer(b'in the store')
        elif kind == 'apk' and app:
            self.answer((app['packageName'] + '\n').encode() * 20000)
        else:
            self.answer(b'not found', 404)


server = ThreadingHTTPServer(('localhost', int(sys.argv[2]) if len(sys.argv) > 2 else 8080), Handler)
print('market stand-in on port', server.server_port, flush=True)
server.serve_forever()
