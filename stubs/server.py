#!/usr/bin/env python3
"""Stand-in for every outside web service the app calls (the hosts of stubs/hosts).

Listens on 127.0.0.1:80 (http) and :443 (https) and computes each answer from the request and the
JSON files in stubs/data (or the folder $STUBS_DATA names): the Groupon partner API, the national
deals API, the deal-list catalogues, the promo document (Google Docs) and promo codes (Google Drive),
Amazon product, promotion and Gold Box pages, every RSS feed (DealCatcher, FeedBurner, US Best Deals,
Walmart, Amazon lists), Google Shopping search, the Walmart Labs API, Twitter timelines, eBay-style
deal JSON, and images (any address on images.example or the Amazon ASIN image: a small solid PNG).

At start it makes, in $STUBS_WORK (default target/stubs), a self-signed certificate naming every host
of stubs/hosts and the trust store truststore.jks (password "changeit") for the JVM. It stops when
its standard input reaches EOF or its parent ends. `server.py --wait` waits (60 s at most) until it is up.
"""
import email.utils, html, json, os, re, socket, ssl, struct, subprocess, sys, threading, time, traceback, zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.environ.get('STUBS_DATA') or os.path.join(ROOT, 'stubs', 'data')
WORK = os.environ.get('STUBS_WORK') or os.path.join(ROOT, 'target', 'stubs')
STORE = os.path.join(WORK, 'truststore.jks')
esc = html.escape


def data(name):  # read on every request, so an edited file shows at once
    with open(os.path.join(DATA, name + '.json'), encoding='utf-8') as f:
        return json.load(f)


def when(days=0, hours=0):  # data give times as days (or hours) from now, so they never go stale
    return datetime.now(timezone.utc) + timedelta(days=days, hours=hours)


def slug(text):
    return re.sub('[^a-z0-9]+', '-', text.lower()).strip('-')


def img(text):
    return 'https://images.example/%s.jpg' % slug(text)


def money(x):
    return '$%s' % format(x, ',.2f')


def find(items, key, value):
    return next((i for i in items if str(i[key]).lower() == str(value).lower()), None)


def page(title, body):
    return '<html><head><title>%s</title></head><body>%s</body></html>' % (esc(title), body)


def png(key, size=48):  # a solid square, its colour taken from the address
    r, g, b = zlib.crc32(key.encode()).to_bytes(4, 'big')[:3]
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    rows = (b'\0' + bytes((r, g, b)) * size) * size
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


# partner-api.groupon.com: the divisions, and the open deals of division_id, channel_id and
# filters=category:X, from offset, at most limit.
def divisions(host, path, q):
    return {'divisions': data('groupon')['divisions']}


def groupon(host, path, q):
    cat = q.get('filters', '').replace('category:', '')
    deals = [d for d in data('groupon')['deals'] if d['ends'] > 0 and q.get('division_id') in (None, d.get('division'))
             and q.get('channel_id') in (None, d['channel']) and cat in ('', d['category'])]
    start = int(q.get('offset', 0))
    return {'deals': [{
        'dealUrl': 'https://www.groupon.com/deals/' + slug(d['title']), 'title': d['title'],
        'mediumImageUrl': img(d['title']), 'soldQuantity': d['sold'], 'status': 'open',
        'startAt': when(-3).strftime('%Y-%m-%dT06:59:59Z'), 'endAt': when(d['ends']).strftime('%Y-%m-%dT06:59:59Z'),
        'merchant': {'name': d['merchant']}, 'address': d.get('address', []),
        'options': [{'discount': {'formattedAmount': money(d['value'] - d['price'])},
                     'discountPercent': round(100 * (d['value'] - d['price']) / d['value']),
                     'price': {'formattedAmount': money(d['price'])}}]}
        for d in deals[start:start + int(q.get('limit', 20))]]}


# deals-api.example: the nationwide deals (get_deal.php), those whose title or tags hold one of the
# comma-separated words (search_deal.php), and eBay-style deal lists (ebay_deals.php, ebay_entries.php).
def national(host, path, q):
    words = [w.strip() for w in q.get('search', '').lower().split(',') if w.strip()]
    return {'result': [{
        'deal_id': str(n), 'title': d['title'], 'site': d['site'], 'merchant': d['site'], 'city': 'nationwide',
        'url': 'https://deals-api.example/deal/%d' % n, 'img_url': img(d['title']), 'price': '%.2f' % d['price'],
        'original_price': '%.2f' % d['list'], 'saving': '%.2f' % (d['list'] - d['price']),
        'discount': str(round(100 - 100 * d['price'] / d['list'])), 'total_sold': str(d['sold']),
        'expiry': when(d['ends']).strftime('%Y-%m-%d 23:59:59'), 'category': d['category'], 'tags': ','.join(d['tags'])}
        for n, d in enumerate(data('national')['deals'], 1)
        if 'search' not in path or any(w in (d['title'] + ' ' + ' '.join(d['tags'])).lower() for w in words)]}


def ebay(host, path, q):
    items = data('ebay')['items']
    if 'entries' in path:
        return {'entry': [{'id': 'https://www.ebay.com/itm/%s' % i['id'], 'title': i['title'], 'ListPrice': '%.2f' % i['list'],
                           'SalePrice': '%.2f' % i['price'], 'Image140URL': img(i['title']), 'QuantitySold': str(i['sold']),
                           'Quantity': str(i['left']), 'SavingsRate': '%d%%' % round(100 - 100 * i['price'] / i['list'])} for i in items]}
    return {'items': [{'title': i['title'], 'dealUrl': 'https://www.ebay.com/itm/%s' % i['id'], 'imageUrl': img(i['title']),
                       'price': '%.2f' % i['price'], 'originPrice': money(i['list'])} for i in items]}


# lists.example/deals/<name>.txt: the "name;url" lines of that list.
def catalogue(host, path, q):
    lines = data('lists')['lists'].get(path.rsplit('/', 1)[-1].replace('.txt', ''))
    return None if lines is None else '\n'.join(lines) + '\n'


# docs.google.com: the promo document. A "##" keyword line, then per deal its category, title,
# end date and a "Get Link" paragraph linking through www.google.com/url to its promotion page
# (or straight to its "link").
def promo_doc(host, path, q):
    a = data('amazon')
    rows = ['<p><span>##%s</span></p>' % esc(a['keywords'])]
    for d in a['promos']:
        rows += ['<p><span>%s</span></p>' % esc(t) for t in (d['category'], 'Save %d%% on %s' % (d['save'], d['item']),
                                                           when(d['ends']).strftime('End Date: %b %d, %Y at 11:59 PM GMT'))]
        rows.append('<p><span><a href="%s">Get Link</a></span></p><p><span></span></p>'
                    % esc(d.get('link', 'https://www.google.com/url?q=https://www.amazon.com/promotion/%s&sa=D&ust=1' % d['id'])))
    return page('Promo codes', '<div id="contents">%s</div>' % ''.join(rows))


# drive.google.com/uc: the promo-code links, each through www.google.com/url.
def promo_codes(host, path, q):
    return page('Codes', ''.join('<p><a href="%s">%s</a></p>' % (esc('https://www.google.com/url?q=%s&sa=D' % c['link']), esc(c['text']))
                                 for c in data('amazon')['codes']))


# www.amazon.com: promotion pages (div#grid: description, "$list $sale", image), product pages
# (title, buy-box price, struck list price), the Gold Box page ("dealDetails"; /gp/goldbox first
# redirects once to /gp/goldbox/ with a session cookie), and the /rss/ lists (see rss below).
def amazon(host, path, q):
    a = data('amazon')
    if path.startswith('/promotion/'):
        d = find(a['promos'], 'id', path.split('/')[2])
        return d and page(d['item'], '<div id="grid"><p>%s</p><p><span>%s</span> <span>%s</span></p><img src="%s"></div>' % (
            esc(d['text']), money(d['list']), money(d['list'] * (100 - d['save']) / 100), img(d['item'])))
    if path.startswith('/product/dp/'):
        d = find(a['products'], 'code', path.split('/')[3])
        return d and page(d['title'], '<span id="price_inside_buybox">%s</span> <span class="priceBlockStrikePriceString">%s</span>'
                          % (money(d['price']), money(d['list'])))
    if path == '/gp/goldbox':
        return 301, {'Location': 'https://www.amazon.com/gp/goldbox/', 'Set-Cookie': 'session-id=130-0000000-0000000; Path=/'}, ''
    if path == '/gp/goldbox/':
        deals = {d['id']: {'title': d['title'], 'egressUrl': 'https://www.amazon.com/deal/' + d['id'], 'primaryImage': img(d['title']),
                           'minDealPrice': '%.2f' % d['min'], 'maxDealPrice': '%.2f' % d['max'], 'minListPrice': '%.2f' % d['list'] if d['list'] else '0'}
                 for d in a['goldbox']}
        return page('Gold Box', '<script>var state = {"dealDetails" : %s};</script>' % json.dumps(deals))
    if path.startswith('/rss/'):
        return rss(host, path, q)


def asin_image(host, path, q):
    return find(data('amazon')['products'], 'code', q.get('ASIN')) and png(q['ASIN'])


# Every feed address: RSS 2.0 of the data items whose "feeds" hold the feed's key, which is the
# address without scheme, "www.", a trailing "/" or ".xml" (e.g. dealcatcher.com/category-rss/laptops,
# walmart.com/servlet/FeedGenerator?feed=13, amazon.com/rss/bestsellers/all). Amazon lists give the
# "Buy new: <strike>list</strike> price" description. An item without "link" has no <link>.
def rss(host, path, q):
    key = re.sub(r'(\.xml)?/?$', '', host.replace('www.', '', 1) + path) + ('?' + q['_query'] if q.get('_query') else '')
    items = []
    for i in data('feeds')['items']:
        if key in i['feeds']:
            pic = '<img src="%s" />' % img(i['title'])
            if key.startswith('amazon.com/'):
                desc = '<a href="%s">%s</a> %s<br />Buy new: <strike>%s</strike> <b>%s</b>' % (i['link'], pic, i.get('text', ''), money(i['list']), money(i['price']))
            else:
                desc = '<p>%s</p><p>%s Now %s, list %s.</p>' % (pic, i.get('text', ''), money(i['price']), money(i['list']))
            items.append('<item><title>%s</title>%s<description>%s</description><pubDate>%s</pubDate></item>' % (
                esc(i['title']), '<link>%s</link>' % esc(i['link']) if 'link' in i else '', esc(desc),
                email.utils.format_datetime(when(hours=-i['hours']), usegmt=True)))
    return ('<?xml version="1.0" encoding="UTF-8"?><rss version="2.0"><channel><title>%s</title><link>http://%s</link>'
            '<description>Deals</description>%s</channel></rss>' % (esc(key), esc(key), ''.join(items)))


# www.googleapis.com shopping search: the products holding every word of q, ordered by rankBy
# (price, modificationTime or relevancy, :ascending or :descending), at most maxResults.
def shopping(host, path, q):
    words = q.get('q', '').lower().split()
    field, _, order = (q.get('rankBy') or 'relevancy:descending').partition(':')
    found = []
    for p in data('shopping')['products']:
        text = (p['title'] + ' ' + p['text']).lower()
        if all(w in text for w in words):
            found.append({'title': p['title'], 'description': p['text'], 'link': 'https://shop.example/%s' % slug(p['title']),
                          'brand': p['brand'], 'condition': 'new', 'gtin': '%014d' % zlib.crc32(p['title'].encode()), 'country': 'US',
                          'creationTime': when(hours=-p['hours'] - 240).strftime('%Y-%m-%dT%H:%M:%S.000Z'),
                          'modificationTime': when(hours=-p['hours']).strftime('%Y-%m-%dT%H:%M:%S.000Z'),
                          'author': {'name': p['seller']}, 'inventories': [{'channel': 'online', 'price': p['price'], 'currency': 'USD'}],
                          'images': [{'link': img(p['title'])}]})
    rank = {'price': lambda i: i['inventories'][0]['price'], 'modificationTime': lambda i: i['modificationTime'],
            'relevancy': lambda i: sum((i['title'] + ' ' + i['description']).lower().count(w) for w in words)}[field]
    found.sort(key=rank, reverse=order != 'ascending')
    return {'kind': 'shopping#products', 'items': [{'kind': 'shopping#product', 'product': i} for i in found[:int(q.get('maxResults', 25))]]}


# api.walmartlabs.com: /v1/taxonomy, /v1/vod (the value of the day), /v1/search?query=, /v1/trends.
def walmart(host, path, q):
    w = data('walmart')
    if path == '/v1/taxonomy':
        return {'categories': w['categories']}
    items = [dict(i, thumbnailImage=img(i['name']), mediumImage=img(i['name']), largeImage=img(i['name']),
                  productUrl='https://www.walmart.com/ip/%s' % i['itemId'], productTrackingUrl='https://www.walmart.com/ip/%s?affp1=stub' % i['itemId'])
             for i in w['items']]
    if path == '/v1/vod':
        return find(items, 'itemId', w['vod'])
    words = q.get('query', '').lower().split()
    return {'items': [i for i in items if all(x in (i['name'] + ' ' + i['shortDescription']).lower() for x in words)]}


# api.twitter.com user_timeline.json: the posts of screen_name (at most count), newest first.
def timeline(host, path, q):
    name = q.get('screen_name', '')
    posts = data('twitter')['accounts'].get(name.lower())
    if posts is None:
        return 404, {}, {'errors': [{'code': 34, 'message': 'Sorry, that page does not exist.'}]}
    user = {'screen_name': name, 'name': name, 'profile_image_url': img('twitter ' + name)}
    return [{'id': i + 1, 'text': p['text'], 'user': user, 'created_at': when(hours=-p['hours']).strftime('%a %b %d %H:%M:%S +0000 %Y')}
            for i, p in enumerate(sorted(posts, key=lambda p: p['hours'])[:int(q.get('count', 20))])]


# www.google.com: /url?q=X redirects to X; any other page sets a cookie (for Util.main's probe).
def google(host, path, q):
    if path == '/url':
        return 302, {'Location': q['q']}, ''
    return 200, {'Set-Cookie': 'NID=stub; Domain=.google.com; Path=/'}, page('Google', 'Search')


FEEDS = ('rss.dealcatcher.com', 'www.dealcatcher.com', 'feeds.feedburner.com', 'www.usbestdeals.com', 'www.walmart.com',
         'rssfeeds.s3.amazonaws.com', 's1.dlnws.com', 'couponbar.coupons.com')
ROUTES = [('partner-api.groupon.com', '/division.json', divisions), ('partner-api.groupon.com', '/deals.json', groupon),
          ('deals-api.example', '/api/ebay_', ebay), ('deals-api.example', '/api/', national), ('lists.example', '/deals/', catalogue),
          ('docs.google.com', '/document/', promo_doc), ('drive.google.com', '/uc', promo_codes), ('www.amazon.com', '/', amazon),
          ('ws-na.amazon-adsystem.com', '/widgets/q', asin_image), ('images.example', '/', lambda host, path, q: png(path)),
          ('www.googleapis.com', '/shopping/search/v1/public/products', shopping), ('api.walmartlabs.com', '/v1/', walmart),
          ('api.twitter.com', '/1.1/statuses/user_timeline.json', timeline), ('www.google.com', '/', google)
          ] + [(h, '/', rss) for h in FEEDS]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        host = (self.headers.get('Host') or '').split(':')[0].lower()
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        q['_query'] = url.query  # the raw query, part of a feed's key
        status, headers, body = 404, {}, 'Not found'
        try:
            for h, prefix, fn in ROUTES:
                if h == host and url.path.startswith(prefix):
                    res = fn(host, url.path, q)
                    if isinstance(res, tuple):
                        status, headers, body = res
                    elif res is not None:
                        status, body = 200, res
                    break
        except Exception as e:
            status, body = 500, repr(e)
            LOG.write(traceback.format_exc())
        if isinstance(body, (dict, list)):
            body, ctype = json.dumps(body).encode(), 'application/json; charset=utf-8'
        elif isinstance(body, bytes):  # not image/png: the JDK's getContent() would hand back an ImageProducer
            ctype = 'application/octet-stream'
        else:  # markup carries non-ASCII as character references, whatever charset the reader assumes
            ctype = 'application/rss+xml' if body.startswith('<?xml') else 'text/html' if body.startswith('<') else 'text/plain'
            body = body.encode('ascii', 'xmlcharrefreplace') if body.startswith('<') else body.encode()
            ctype += '; charset=utf-8'
        self.send_response(status)
        for k, v in dict(headers, **{'Content-Type': ctype, 'Content-Length': str(len(body))}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        LOG.write('%s %s\n' % (self.headers.get('Host') if hasattr(self, 'headers') else '-', fmt % args))


def make_certificate():
    with open(os.path.join(ROOT, 'stubs', 'hosts')) as f:
        hosts = [line.split()[1] for line in f if line.strip() and not line.startswith('#')]
    key, crt, tmp = (os.path.join(WORK, n) for n in ('stubs.key', 'stubs.crt', 'truststore.tmp'))
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-subj', '/CN=stubs', '-keyout', key,
                    '-out', crt, '-addext', 'subjectAltName=' + ','.join('DNS:' + h for h in hosts)], check=True, capture_output=True)
    keytool = os.path.join(os.environ['JAVA_HOME'], 'bin', 'keytool') if os.environ.get('JAVA_HOME') else 'keytool'
    if os.path.exists(tmp):
        os.remove(tmp)
    subprocess.run([keytool, '-importcert', '-noprompt', '-alias', 'stubs', '-file', crt, '-keystore', tmp, '-storetype', 'JKS',
                    '-storepass', 'changeit'], check=True, capture_output=True)
    os.replace(tmp, STORE)
    return key, crt


def wait():
    end = time.time() + 60
    while time.time() < end:
        try:
            if os.path.exists(STORE):
                for port in (80, 443):
                    socket.create_connection(('127.0.0.1', port), 1).close()
                return 0
        except OSError:
            pass
        time.sleep(0.2)
    print('stubs/server.py did not come up within 60 s', file=sys.stderr)
    return 1


def main():
    global LOG
    os.makedirs(WORK, exist_ok=True)
    if os.path.exists(STORE):  # --wait waits for the new one
        os.remove(STORE)
    servers = [ThreadingHTTPServer(('127.0.0.1', port), Handler) for port in (80, 443)]  # listening from here on
    LOG = open(os.path.join(WORK, 'requests.log'), 'a', buffering=1)
    key, crt = make_certificate()
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(crt, key)
    # the handshake runs in each request's own thread
    servers[1].socket = tls.wrap_socket(servers[1].socket, server_side=True, do_handshake_on_connect=False)
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    threading.Thread(target=lambda: (sys.stdin.buffer.read(), os._exit(0)), daemon=True).start()  # EOF
    parent = os.getppid()
    while os.getppid() == parent:  # whoever started the stand-in has ended: reparented
        time.sleep(1)


if __name__ == '__main__':
    sys.exit(wait() if '--wait' in sys.argv else main())
