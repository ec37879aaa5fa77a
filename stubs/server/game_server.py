#!/usr/bin/env python3
"""Stand-in for the game's server: a plain local process that lets the app's code run.

It is not the real service. It answers every call the app makes under
.../index12.php/api14/<path> and .../index12.php/ser/uploadImage/<user_id>/<token> with
JSON of the shape the app's parsers read, computed from the request and a small
in-memory state (accounts, follows, challenges, partner dances, feeds, coins, items,
badges, rankings). Catalogue data (songs, products, levels and their badges, seeded
accounts, news) comes from the JSON files in data/. It also serves the demo song files
(a short silent MP3), plain one-colour PNG placeholders for the images the app loads,
the uploaded avatars, and the few Twitter API calls twitter4j makes (under /twitter/).

Run: python3 stubs/server/game_server.py [-v]   (http on 127.0.0.1:80, https on 127.0.0.1:443;
the app's JVM reaches it through stubs/hosts and trusts stubs/server/stand-in.p12).
State lives only in this process: a restart starts fresh.
"""
import datetime
import hashlib
import json
import os
import random
import re
import secrets
import ssl
import struct
import sys
import threading
import time
import urllib.parse
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, 'data')
VERBOSE = '-v' in sys.argv


def load(name):
    with open(os.path.join(DATA, name), encoding='utf-8') as fh:
        return json.load(fh)


def now_text():
    return time.strftime('%Y-%m-%d %H:%M:%S')


def to_int(value, default=0):
    try:
        return int(float(value))
    except (TypeError, ValueError):
        return default


class ApiError(Exception):
    def __init__(self, number, error, error_es):
        super().__init__(error)
        self.body = {'errorNumber': number, 'error': error, 'error_es': error_es}


def needs_logout():
    return ApiError(111, 'Your session has expired, please log in again.',
                    'Tu sesion ha expirado, por favor ingresa de nuevo.')


class Game:
    """The server's state and one method per call (c_<path>)."""

    def __init__(self):
        self.lock = threading.Lock()
        self.game = load('game.json')
        catalog = load('songs.json')
        self.artists = {a['id']: dict(a) for a in catalog['artists']}
        self.albums = {a['id']: dict(a) for a in catalog['albums']}
        self.songs = {s['id']: dict(s) for s in catalog['songs']}
        self.catalog_ids = [s['id'] for s in catalog['songs']]
        # the songs a phone downloads (a streaming song is only offered by the lists and search)
        self.demo_ids = [s['id'] for s in catalog['songs'] if s['provider'] != 'de']
        self.products = load('products.json')['products']
        self.levels = load('levels.json')['levels']
        self.retos = [dict(r, level=lv['id']) for lv in self.levels for r in lv['retos']]
        self.users, self.feeds, self.dances = {}, {}, {}
        self.challenges, self.partners, self.devices = {}, {}, {}
        self.uploads = {}
        self.paths = {}  # a phone's song file (idItunes) -> the song it was synced or downloaded as
        self.next_id = {'user': 1, 'feed': 100, 'dance': 1, 'challenge': 1, 'partner': 1,
                        'logro': 1, 'fav': 1, 'song': 20000, 'artist': 1000, 'album': 2000, 'device': 1}
        self.seed()

    def new_id(self, kind):
        value = self.next_id[kind]
        self.next_id[kind] += 1
        return value

    # ---- seeded accounts and news ----
    def seed(self):
        seeded = load('accounts.json')['accounts']
        by_name = {}
        for acc in seeded:
            u = self.create_user(acc['name'], acc['email'], acc['password'], status=2)
            u['avatar'] = acc['avatar']
            self.set_country(u, acc['iso'])
            by_name[acc['name']] = u
        for acc in seeded:
            u = by_name[acc['name']]
            u['follows'].update(by_name[n]['id'] for n in acc['follows'])
            for song_id, score in acc['dances']:
                s = self.songs[song_id]
                self.push_dance(u, {'score': score, 'cancion': s['title'], 'idItunes': s['idItunes'],
                                    'artista': self.artists[s['artist_id']]['name'],
                                    'album': self.albums[s['album_id']]['title'],
                                    'provider': s['provider'], 'duracion': s['length']})
        for news in self.game['news']:
            author = by_name[news['author']]
            self.add_feed(author, news['kind'], news['subkind'], news['title'], news['subtitle'],
                          news['badge_image'], news['url'], news=True)

    # ---- accounts ----
    def create_user(self, name, email, password, status=1):
        uid = self.new_id('user')
        new = self.game['new_account']
        u = {'id': uid, 'name': name, 'email': email, 'password': password,
             'token': secrets.token_hex(16), 'status': status, 'fbid': '0', 'twid': '',
             'iso': '', 'pais': '', 'avatar': new['avatar'], 'xp': 0, 'coins': new['coins'],
             'shares': 0, 'invites': 0, 'bought': 0, 'notific': 'YES', 'follows': set(),
             'blocked': set(), 'fbfriends': set(), 'favs': [], 'buys': {}, 'dances': [],
             'logros': {}, 'access': {'day': '', 'streak': 0, 'coins': 0, 'doubled': ''},
             'synced': set(), 'code': 100000 + uid * 7919 % 900000, 'code_used': False}
        self.set_country(u, new['iso'])
        self.users[uid] = u
        return u

    def set_country(self, u, iso):
        u['iso'] = (iso or '').upper()
        u['pais'] = self.game['countries'].get(u['iso'], u['iso'])

    def auth(self, f):
        u = self.users.get(to_int(f.get('user_id'), -1))
        if u is None or not f.get('token') or f.get('token') != u['token']:
            raise needs_logout()
        return u

    def other(self, value):
        u = self.users.get(to_int(value, -1))
        if u is None:
            raise ApiError(404, 'That user does not exist.', 'Ese usuario no existe.')
        return u

    def score(self, u):
        return sum(self.dances[d]['score'] for d in u['dances'])

    def rank(self, u, users=None):
        users = self.users.values() if users is None else users
        mine = self.score(u)
        return 1 + sum(1 for o in users if self.score(o) > mine)

    def level(self, u):
        count = 0
        for lv in self.levels:
            count += 1
            if any(not self.reto_state(u, dict(r, level=lv['id']))[0] for r in lv['retos']):
                break
        return count

    def login_user(self, u):
        out = {'user_id': u['id'], 'token': u['token'], 'status': u['status'], 'user': u['name'],
               'level': self.level(u), 'score': self.score(u), 'rank': self.rank(u), 'xp': u['xp'],
               'shares': u['shares'], 'pais': u['pais'], 'email': u['email'],
               'avatar_image': u['avatar'], 'coins': u['coins'], 'pending': self.pending(u),
               'codigo_invitacion': u['code']}
        if u['pais']:
            out['iso'] = u['iso']
        return out

    def card(self, u, rank=True):
        out = {'id': u['id'], 'level': self.level(u), 'xp': u['xp'], 'score': self.score(u),
               'shares': u['shares'], 'name': u['name'], 'avatar': u['avatar'], 'pais': u['pais'],
               'iso': u['iso']}
        if rank:
            out['rank'] = self.rank(u)
        return out

    def visible(self, me, others):
        return [o for o in others if o['id'] != me['id'] and o['id'] not in me['blocked']
                and me['id'] not in o['blocked']]

    # ---- songs ----
    def artist_named(self, name):
        for a in self.artists.values():
            if a['name'].lower() == (name or '').lower():
                return a
        a = {'id': self.new_id('artist'), 'name': name or '', 'artistImage': '', 'twitter_user': ''}
        self.artists[a['id']] = a
        return a

    def album_titled(self, title, artist):
        for a in self.albums.values():
            if a['title'].lower() == (title or '').lower() and a['artist_id'] == artist['id']:
                return a
        a = {'id': self.new_id('album'), 'title': title or '', 'artist_id': artist['id']}
        self.albums[a['id']] = a
        return a

    def song_for(self, id_itunes, title='', artist='', album='', provider='us', length=0, song_id=0):
        if to_int(song_id) in self.songs:
            return self.songs[to_int(song_id)]
        if id_itunes in self.paths:
            return self.songs[self.paths[id_itunes]]
        for s in self.songs.values():
            if id_itunes and s['idItunes'] == id_itunes:
                return s
        art = self.artist_named(artist)
        for s in self.songs.values():
            if title and s['title'].lower() == title.lower() and s['artist_id'] == art['id']:
                return s
        if not title:
            title = os.path.splitext(os.path.basename(id_itunes or ''))[0] or 'Song'
        s = {'id': self.new_id('song'), 'title': title, 'artist_id': art['id'],
             'album_id': self.album_titled(album, art)['id'], 'idItunes': id_itunes or '',
             'provider': provider or 'us', 'length': to_int(length), 'seek': 0}
        self.songs[s['id']] = s
        return s

    def song_item(self, s):
        a, al = self.artists[s['artist_id']], self.albums[s['album_id']]
        return {'id': s['id'], 'aid': a['id'], 'album_id': al['id'], 'length': s['length'],
                'album': al['title'], 'idItunes': s['idItunes'], 'song': s['title'],
                'artist': a['name'], 'provider': s['provider'], 'artistImage': a['artistImage'],
                'seek': s['seek']}

    # ---- badges (retos) ----
    def duels(self, u, won=False):
        count = 0
        for c in self.challenges.values():
            if u['id'] not in c['scores']:
                continue
            if not won:
                count += 1
            elif len(c['scores']) == 2 and (c['status'] == 5) == (c['host'] == u['id']):
                count += 1
        return count

    def reto_state(self, u, r):
        """(done, avance): progress counted the way the app's own maximum counts it."""
        kind = r['kind']
        if kind in (1, 8):
            value, target = ((self.duels(u), r['duelos']) if r['duelos'] > 0
                             else (self.duels(u, True), r['ganados']))
        elif kind == 3:
            value, target = u['shares'], r['songs']
        elif kind in (4, 7):
            value, target = u['invites'], r['songs']
        elif kind in (5, 6):
            value, target = u['bought'], r['songs']
        elif r['artists'] > 1:
            value = len({self.songs[self.dances[d]['song']]['artist_id'] for d in u['dances']})
            target = r['artists']
        elif r['score'] > 0:
            best = max([self.dances[d]['score'] for d in u['dances']] or [0])
            value, target = (1 if best >= r['score'] else 0), 1
        else:
            value, target = len(u['dances']), r['songs']
        done = r['id'] in u['logros'] or (target > 0 and value >= target)
        top = 1 if kind == 8 else max(1, min(10, target))
        return done, (top if done else min(value, top))

    def check_retos(self, u, dance_id=0):
        new = []
        for r in self.retos:
            if r['id'] not in u['logros'] and self.reto_state(u, r)[0]:
                u['logros'][r['id']] = {'id': self.new_id('logro'), 'dance_id': dance_id,
                                        'fecha': now_text()}
                u['coins'] += r['coins']
                new.append(r)
        return new

    def reto_item(self, u, r, with_avance=True):
        done, avance = self.reto_state(u, r)
        logro = u['logros'].get(r['id'])
        out = {k: r[k] for k in ('id', 'orden', 'level', 'coins', 'title', 'content', 'score',
                                 'songs', 'duelos', 'ganados', 'artists', 'time', 'kind')}
        out.update(done=1 if done else 0, badge=r['badge'] if done else '',
                   dance_id=logro['dance_id'] if logro else 0)
        if logro:
            out['fecha'] = logro['fecha']
        if with_avance:
            out['avance'] = avance
        return out

    # ---- feeds ----
    def add_feed(self, u, kind, subkind, title, subtitle, badge, url, challenge=0, rival=None,
                 reto=None, dance_id=0, news=False):
        fid = self.new_id('feed')
        logro = u['logros'].get(reto['id']) if reto else None
        self.feeds[fid] = {'id': fid, 'user': u['id'], 'kind': kind, 'subkind': subkind,
                           'title': title, 'subtitle': subtitle, 'fecha': now_text(),
                           'badge_image': badge, 'url': url, 'challenge_id': challenge,
                           'rival_id': rival['id'] if rival else 0,
                           'reto_id': reto['id'] if reto else 0,
                           'logro_id': logro['id'] if logro else 0, 'dance_id': dance_id,
                           'news': news}
        return fid

    def feed_item(self, f):
        u = self.users[f['user']]
        out = {k: f[k] for k in ('id', 'kind', 'subkind', 'title', 'subtitle', 'fecha',
                                 'badge_image', 'url', 'challenge_id', 'rival_id', 'logro_id',
                                 'reto_id', 'dance_id')}
        out.update(user_id=u['id'], username=u['name'], profile_image=u['avatar'],
                   level=self.level(u), xp=u['xp'])
        if f['rival_id']:
            r = self.users[f['rival_id']]
            out.update(rival=r['name'], rival_avatar=r['avatar'], rival_level=self.level(r),
                       rival_xp=r['xp'])
        return out

    # ---- a dance pushed (pushFeed/), also used to seed ----
    def push_dance(self, u, f):
        total = max(0, to_int(f.get('score')) + to_int(f.get('extrascore'))
                    + to_int(f.get('expertscore')) - to_int(f.get('penalscore')))
        s = self.song_for(f.get('idItunes'), f.get('cancion'), f.get('artista'), f.get('album'),
                          f.get('provider'), f.get('duracion'))
        artist = self.artists[s['artist_id']]
        did = self.new_id('dance')
        self.dances[did] = {'id': did, 'user': u['id'], 'song': s['id'], 'score': total,
                            'partner': to_int(f.get('partnerId')) in self.partners}
        u['dances'].append(did)
        u['xp'] += 10 + min(total // 100, 90)
        coins_won = 1 + min(total // 1000, 9)
        u['coins'] += coins_won
        if f.get('notific') in ('YES', 'NO'):
            u['notific'] = f['notific']
        kind, subkind, reply, rival, link = 3, 31, {}, None, 0
        title, subtitle = 'You danced %s' % s['title'], '%d points' % total
        c = self.challenges.get(to_int(f.get('challengeId')))
        p = self.partners.get(to_int(f.get('partnerId')))
        if c and u['id'] in (c['host'], c['guest']):
            kind, link = 6, c['id']
            rival = self.users[c['guest'] if u['id'] == c['host'] else c['host']]
            c['scores'][u['id']] = total
            if u['id'] == c['host'] and f.get('weapon') and not c['weapon']:
                c['weapon'] = f['weapon']
            if len(c['scores']) == 2:
                host_won = c['scores'][c['host']] > c['scores'][c['guest']]
                c['status'] = 5 if host_won else 6
                won = host_won == (u['id'] == c['host'])
                subkind = 63 if won else 64
                title = ('You won the duel against %s' if won else '%s won the duel') % rival['name']
                subtitle = '%d - %d' % (total, c['scores'][rival['id']])
                reply['challenge_end'] = 1
                reply['challenge_info'] = [{'user_id': x['id'], 'score': c['scores'][x['id']],
                                            'avatar': x['avatar']} for x in (u, rival)]
                self.add_feed(rival, 6, 64 if won else 63,
                              ('%s won the duel' if won else 'You won the duel against %s') % u['name'],
                              '%d - %d' % (c['scores'][rival['id']], total), '', s['idItunes'],
                              c['id'], u)
            else:
                c['status'] = 2 if u['id'] == c['host'] else 3
                subkind, reply['challenge_end'] = 61, 0
                title, subtitle = 'Duel with %s' % rival['name'], "Waiting for %s's turn" % rival['name']
        elif p and u['id'] in (p['host'], p['guest']):
            link = p['id']
            rival = self.users[p['guest'] if u['id'] == p['host'] else p['host']]
            p['scores'][u['id']] = total
            if len(p['scores']) == 2:
                p['status'], reply['partner_end'] = 104, 2
                host, guest = self.users[p['host']], self.users[p['guest']]
                if p['gift'] and host['buys'].get(p['gift'], 0) > 0:
                    host['buys'][p['gift']] -= 1
                if p['gift']:
                    guest['buys'][p['gift']] = guest['buys'].get(p['gift'], 0) + 1
                subkind = 311 if u['id'] == p['guest'] and p['gift'] else 310
                other_sub = 311 if rival['id'] == p['guest'] and p['gift'] else 310
                title = 'You danced with %s' % rival['name']
                self.add_feed(rival, 3, other_sub, 'You danced with %s' % u['name'], s['title'], '',
                              s['idItunes'], p['id'], u)
            else:
                p['status'], reply['partner_end'] = (102 if u['id'] == p['host'] else 103), 1
                subkind = 312 if u['id'] == p['host'] else 310
                title = 'Dance with %s' % rival['name']
        new_retos = self.check_retos(u, did)
        reto = new_retos[0] if new_retos else None
        coins_won += sum(r['coins'] for r in new_retos)
        badge = ''
        if reto:
            badge = reto['badge']
            if kind == 3 and subkind == 31:
                subkind, title = 32, 'Badge unlocked: %s' % reto['title']
        fid = self.add_feed(u, kind, subkind, title, subtitle, badge, s['idItunes'], link, rival,
                            reto, did)
        song_best = max(self.dances[d]['score'] for d in self.dances if self.dances[d]['song'] == s['id'])
        reply.update(feed_id=fid, dance_id=did, reto_id=reto['id'] if reto else 0,
                     logro_id=u['logros'][reto['id']]['id'] if reto else 0, coins_won=coins_won,
                     xp=u['xp'], subkind=subkind, title=title, subtitle=subtitle, badge=badge,
                     rank=self.rank(u), level=self.level(u),
                     topfan=1 if self.top_fan(artist['id']) == u['id'] else 0,
                     topdanz=1 if total >= song_best else 0)
        return reply

    # ---- rankings ----
    def artist_board(self, aid, users=None, partner=False):
        """[(user_id, score)] best first: the sum of each user's dances of that artist."""
        totals = {}
        for d in self.dances.values():
            if users is not None and d['user'] not in users:
                continue
            if partner and not d['partner']:
                continue
            if aid is None or self.songs[d['song']]['artist_id'] == aid:
                totals[d['user']] = totals.get(d['user'], 0) + d['score']
        return sorted(totals.items(), key=lambda t: -t[1])

    def top_fan(self, aid):
        board = self.artist_board(aid)
        return board[0][0] if board else 0

    def filter_users(self, me, flt):
        if flt == 1:
            return {o['id'] for o in self.users.values() if o['iso'] == me['iso']}
        if flt == 2:
            return set(me['follows']) | {me['id']}
        return None

    def rank_rows(self, board, artist=None):
        rows = []
        for pos, (uid, total) in enumerate(board, 1):
            o = self.users[uid]
            row = {'userid': uid, 'username': o['name'], 'avatar': o['avatar'], 'iso': o['iso'],
                   'pais': o['pais'], 'score': total, 'rank': pos,
                   'artist': artist['name'] if artist else '',
                   'artistImage': {'0': artist['artistImage'] if artist else ''}}
            rows.append(row)
        return {'artist': rows}

    def artist_rows(self, me, artists):
        rows = []
        for a in artists:
            board = [uid for uid, _ in self.artist_board(a['id'])]
            pos = board.index(me['id']) + 1 if me['id'] in board else 999999
            rows.append({'artist': a['name'], 'rank': str(pos), 'artistImage': a['artistImage'],
                         'topfan': 1 if pos == 1 else 0, 'aid': a['id']})
        return {'artists': rows}

    def known_artists(self, me):
        ids = {self.songs[d['song']]['artist_id'] for d in self.dances.values()}
        ids |= {self.songs[s]['artist_id'] for s in me['synced']}
        return [self.artists[i] for i in sorted(ids)]

    # ---- challenges and partners ----
    def pending(self, u):
        return sum(1 for c in self.challenges.values() if self.tab_of(c, u) == 1)

    @staticmethod
    def tab_of(c, u):
        host = c['host'] == u['id']
        if c['host'] != u['id'] and c['guest'] != u['id']:
            return 0
        if c['status'] == 1 or (c['status'] == 2 and not host) or (c['status'] == 3 and host):
            return 1
        if c['status'] in (2, 3):
            return 2
        return 3

    def duel_item(self, c, me, gift_key='weapon'):
        s = self.songs[c['song']]
        a, al = self.artists[s['artist_id']], self.albums[s['album_id']]
        item = {'id': c['id'], 'fecha': c['fecha'], 'idItunes': s['idItunes'], 'status': c['status'],
                'weapon_id': c[gift_key], 'provider': s['provider'], 'seek': s['seek'],
                'song_id': [{'id': s['id'], 'title': s['title'], 'length': s['length']}],
                'artist': [{'id': a['id'], 'name': a['name'], 'artistImage': a['artistImage']}],
                'album': [{'id': al['id'], 'title': al['title']}]}
        side = 'guest' if c['host'] == me['id'] else 'host'
        item[side] = self.card(self.users[c[side]])
        item[side + '_id'] = c[side]
        return item

    def duel_lists(self, items, me, gift_key):
        return {'guest': [self.duel_item(c, me, gift_key) for c in items if c['guest'] == me['id']],
                'host': [self.duel_item(c, me, gift_key) for c in items if c['host'] == me['id']]}

    # ================= calls: direct ones (no token of ours) =================
    def c_login(self, f, args):
        for u in self.users.values():
            if u['email'] and u['email'].lower() == f.get('email', '').lower():
                if u['password'] == f.get('password'):
                    return self.login_user(u)
                break
        raise ApiError(401, 'Wrong e-mail or password.', 'E-mail o contrasena incorrectos.')

    def c_newUser(self, f, args):
        name, email = f.get('username', '').strip(), f.get('email', '').strip()
        if args[:1] == ['skip']:
            return self.login_user(self.create_user(name or 'Fandanzer', '', f.get('password', '')))
        if not name or not email or not f.get('password'):
            raise ApiError(402, 'Please fill in every field.', 'Por favor completa todos los campos.')
        if any(u['email'].lower() == email.lower() for u in self.users.values()):
            raise ApiError(403, 'That e-mail is already registered.', 'Ese e-mail ya esta registrado.')
        if any(u['name'].lower() == name.lower() and u['email'] for u in self.users.values()):
            raise ApiError(404, 'That user name is taken.', 'Ese nombre de usuario ya existe.')
        return self.login_user(self.create_user(name, email, f['password']))

    def c_syncFacebook(self, f, args):
        fbid, email = f.get('user_id', ''), f.get('email', '')
        if not fbid:
            raise ApiError(405, 'Facebook did not send your user.', 'Facebook no envio tu usuario.')
        for u in self.users.values():
            if u['fbid'] == fbid or (email and u['email'].lower() == email.lower()):
                u['fbid'] = fbid
                return self.login_user(u)
        u = self.create_user(f.get('username') or 'Facebook user', email, secrets.token_hex(8))
        u['fbid'] = fbid
        return self.login_user(u)

    def c_syncTwitter(self, f, args):
        twid = f.get('user_id', '')
        if not twid:
            raise ApiError(405, 'Twitter did not send your user.', 'Twitter no envio tu usuario.')
        for u in self.users.values():
            if u['twid'] == twid:
                return self.login_user(u)
        u = self.create_user(f.get('screen_name') or 'Twitter user', '', secrets.token_hex(8))
        u['twid'] = twid
        return self.login_user(u)

    def c_createNewPassword(self, f, args):
        for u in self.users.values():
            if u['email'] and u['email'].lower() == f.get('email', '').lower():
                return {'user_id': u['id']}
        raise ApiError(401, 'That e-mail is not registered.', 'Ese e-mail no esta registrado.')

    def c_checkIsFriendCodeUsed(self, f, args):
        return {'successNumber': self.other(f.get('user_id'))['code_used']}

    def c_userInvitedFriend(self, f, args):
        u = self.auth(f)
        code = to_int(f.get('codigo_invitacion'), -1)
        friend = next((o for o in self.users.values() if o['code'] == code), None)
        if u['code_used'] or friend is None or friend is u:
            raise ApiError(406, 'That invitation code is not valid.', 'Ese codigo de invitacion no es valido.')
        coins = self.game['friend_code_coins']
        u['code_used'] = True
        u['coins'] += coins
        friend['coins'] += coins
        return {'successNumber': coins}

    def c_checkVersion(self, f, args):
        return {'resultado': 1 if to_int(f.get('version')) >= self.game['min_version'] else 0}

    def c_destacado(self, f, args):
        news = [x for x in self.feeds.values() if x['news']]
        if not news:
            error = ApiError(500, 'Nothing featured.', 'Nada destacado.')
            error.body['error_desc'] = '0'
            raise error
        x = news[-1]
        return {'id': x['id'], 'feed_id': x['id'], 'url': x['url'], 'badge_image': x['badge_image'],
                'title': x['title'], 'subtitle': x['subtitle']}

    PUBLIC = {'login', 'newUser', 'syncFacebook', 'syncTwitter', 'createNewPassword',
              'checkIsFriendCodeUsed', 'userInvitedFriend', 'checkVersion', 'destacado'}

    # ================= calls with the account's token =================
    def c_syncUserAgree(self, f, args, u):
        u['status'] = 2
        return {'status': u['status']}

    def c_syncUserInfo(self, f, args, u):
        get = f.get('get')
        if get == 'amigos':
            friends = [o for o in self.users.values()
                       if o['id'] in u['follows'] or (o['fbid'] != '0' and o['fbid'] in u['fbfriends'])]
            out = []
            for o in self.visible(u, friends):
                card = self.card(o)
                card.update(fbfriend=1 if o['fbid'] in u['fbfriends'] else 0, fbid=o['fbid'])
                out.append(card)
            return {'amigos': out}
        if get == 'followers':
            return {'followers': [self.card(o, False) for o in self.visible(u, self.users.values())
                                  if u['id'] in o['follows']]}
        if get == 'favoritos':
            out = []
            for fav_id, song_id in u['favs']:
                item = self.song_item(self.songs[song_id])
                out.append({'id': fav_id, 'song_id': song_id, 'idItunes': item['idItunes'],
                            'title': item['song'], 'aid': item['aid'], 'artist': item['artist'],
                            'album_id': item['album_id'], 'album': item['album'],
                            'provider': item['provider'], 'seek': item['seek'],
                            'length': item['length'], 'artistImage': item['artistImage']})
            return {'favoritos': out}
        if get == 'coins':
            return {'user_id': u['id'], 'coins': u['coins']}
        if 'pais' in f:
            self.set_country(u, f['pais'])
        if 'avatar' in f:
            u['avatar'] = f['avatar']
        if 'favSongId' in f:
            s = self.song_for(f['favSongId'])
            if f.get('favAdd', 'true') == 'true':
                if all(song_id != s['id'] for _, song_id in u['favs']):
                    u['favs'].append((self.new_id('fav'), s['id']))
            else:
                u['favs'] = [x for x in u['favs'] if x[1] != s['id']]
        return {'user_id': u['id']}

    def c_userPrefs(self, f, args, u):
        u['notific'] = 'YES' if f.get('notific') == '1' else 'NO'
        return {'resultado': 1}

    def c_changePassword(self, f, args, u):
        if f.get('password') != u['password'] or not f.get('nueva'):
            return {'resultado': 0}
        u['password'], u['token'] = f['nueva'], secrets.token_hex(16)
        return {'resultado': 1, 'token': u['token']}

    def c_addDevicePost(self, f, args, u):
        key = (u['id'], f.get('deviceuid', ''))
        if key not in self.devices:
            self.devices[key] = self.new_id('device')
        return str(self.devices[key])

    def c_updateDeviceId(self, f, args, u):
        return {'resultado': 1}

    def c_checkAccess(self, f, args, u):
        today = datetime.date.today()
        acc = u['access']
        if acc['day'] == today.isoformat():
            return {'resultado': 0}
        yesterday = (today - datetime.timedelta(days=1)).isoformat()
        acc['streak'] = acc['streak'] + 1 if acc['day'] == yesterday else 1
        acc['day'] = today.isoformat()
        streaks = self.game['access_streaks']
        kind = streaks.index(acc['streak']) + 1 if acc['streak'] in streaks else 0
        acc['coins'] = self.game['access_coins'] * (kind + 1)
        u['coins'] += acc['coins']
        return {'resultado': 1, 'coins': acc['coins'], 'kind': kind}

    # ---- people ----
    def c_followUsername(self, f, args, u):
        o = self.other(f.get('amigo_id'))
        if o is not u:
            u['follows'].add(o['id'])
        return {'resultado': 1}

    def c_unfollowUsername(self, f, args, u):
        u['follows'].discard(to_int(f.get('amigo_id')))
        return {'resultado': 1}

    def c_blockUsername(self, f, args, u):
        o = self.other(f.get('amigo_id'))
        u['blocked'].add(o['id'])
        u['follows'].discard(o['id'])
        return {'resultado': 1}

    def c_friendsSuggest(self, f, args, u):
        others = [o for o in self.visible(u, self.users.values()) if o['id'] not in u['follows']]
        others.sort(key=lambda o: (o['iso'] != u['iso'], -self.score(o)))
        return {'usuarios': [self.card(o) for o in others[:20]]}

    def c_searchUsername(self, f, args, u):
        text = f.get('username', '').lower()
        found = [o for o in self.visible(u, self.users.values()) if text and text in o['name'].lower()]
        return {'usuarios': [self.card(o) for o in found[:50]]}

    def c_syncFbFriends(self, f, args, u):
        try:
            friends = json.loads(f.get('friends', '[]'))
        except ValueError:
            friends = []
        u['fbfriends'] = {str(x.get('id')) for x in friends if isinstance(x, dict)}
        return {'resultado': 1}

    def c_joinFbAccount(self, f, args, u):
        if f.get('fbid'):
            u['fbid'] = f['fbid']
        return {'resultado': 1}

    def c_invitationSent(self, f, args, u):
        sent = [x for x in f.get('to', '').split(',') if x.strip()]
        u['invites'] += len(sent)
        acc, today = u['access'], datetime.date.today().isoformat()
        if args[:1] == ['dbl'] and acc['day'] == today and acc['doubled'] != today:
            acc['doubled'] = today
            u['coins'] += acc['coins']
        elif args[:1] == ['sto'] and sent:
            u['coins'] += self.game['invite_coins']
        self.check_retos(u)
        return {'successNumber': u['coins']}

    def c_invitationAcepted(self, f, args, u):
        inviter = self.users.get(to_int(f.get('fandanz_userid'), -1))
        if inviter is not None and inviter is not u:
            inviter['coins'] += self.game['invite_coins']
        if f.get('fb_id') and u['fbid'] == '0':
            u['fbid'] = f['fb_id']
        return {'successNumber': u['coins']}

    def c_userInfo(self, f, args, u):
        o = self.other(args[0] if args else u['id'])
        mine = [self.dances[d] for d in o['dances']]
        out = {'user': o['name'], 'pais': o['pais'], 'iso': o['iso'], 'level': self.level(o),
               'xp': o['xp'], 'score': self.score(o), 'rank': self.rank(o), 'shares': o['shares'],
               'win': self.duels(o, True), 'avatar_image': o['avatar'], 'coins': o['coins'],
               'notific': o['notific']}

        def song_row(song_id, **extra):
            s = self.songs[song_id]
            a = self.artists[s['artist_id']]
            row = {'title': s['title'], 'artist': a['name'], 'artistImage': a['artistImage']}
            row.update(extra)
            return row
        if 'record' in f and mine:
            best = max(mine, key=lambda d: d['score'])
            out['record'] = [song_row(best['song'], score=best['score'],
                                      idItunes=self.songs[best['song']]['idItunes'])]
        if 'topfan' in f:
            out['topfan'] = [{'artist': a['name'], 'artistImage': a['artistImage']}
                             for a in self.artists.values()
                             if self.top_fan(a['id']) == o['id']]
        if 'dances' in f:
            out['dances'] = [song_row(d['song'], length=self.songs[d['song']]['length'] * 1000)
                             for d in mine[::-1][:10]]
        if 'favorites' in f:
            out['favorites'] = [song_row(s, length=self.songs[s]['length'] * 1000) for _, s in o['favs']]
        if 'following' in f:
            out['following'] = [self.card(self.users[i], False) for i in sorted(o['follows'])]
        if 'badges' in f:
            out['badges'] = [self.reto_item(o, r, False) for r in self.retos]
        return out

    # ---- feeds ----
    def c_userFeed(self, f, args, u):
        last = to_int(args[0]) if args else 0
        mine = [x for x in self.feeds.values() if x['id'] > last and (
            x['news'] or x['user'] == u['id'] or x['user'] in u['follows'])]
        items = [self.feed_item(x) for x in sorted(mine, key=lambda x: -x['id'])[:50]]
        for i, b in enumerate(self.game['banners']):
            items.append({'id': i + 1, 'kind': 1, 'subkind': 0, 'title': '', 'subtitle': '',
                          'badge_image': b['badge_image'], 'url': b['url']})
        return {'feeds': items}

    def c_userFeedId(self, f, args, u):
        x = self.feeds.get(to_int(args[0]) if args else 0)
        return {'feeds': [self.feed_item(x)] if x else []}

    def c_userFeedChallenge(self, f, args, u):
        cid = to_int(args[0]) if args else 0
        found = [x for x in self.feeds.values() if x['challenge_id'] == cid and cid > 0
                 and (x['kind'] == 6 or x['subkind'] in (310, 311))]
        return {'feeds': [self.feed_item(x) for x in found[-1:]]}

    def c_pushFeed(self, f, args, u):
        return self.push_dance(u, f)

    def c_newShares(self, f, args, u):
        u['shares'] += 1
        self.check_retos(u)
        return {'resultado': 1}

    # ---- badges and levels ----
    def c_userBadges(self, f, args, u):
        limit = to_int(args[0], len(self.retos)) if args else len(self.retos)
        return {'retos': [self.reto_item(u, r) for r in self.retos[:limit]], 'level': self.level(u)}

    def c_userLevels(self, f, args, u):
        return {'levels': [{'id': lv['id'], 'title': lv['title'], 'cinta': lv['cinta']}
                           for lv in self.levels]}

    # ---- store and coins ----
    def product(self, pid):
        p = next((p for p in self.products if p['id'] == pid), None)
        if p is None:
            raise ApiError(407, 'That item does not exist.', 'Ese item no existe.')
        return p

    def c_getProducts(self, f, args, u):
        return {'products': [dict(p, kind=p['section'], buyed=u['buys'].get(p['id'], 0))
                             for p in self.products]}

    def c_buyItem(self, f, args, u):
        p = self.product(f.get('productId'))
        if u['coins'] < p['coins_price']:
            raise ApiError(408, 'You do not have enough coins.', 'No tienes suficientes monedas.')
        u['coins'] -= p['coins_price']
        u['buys'][p['id']] = u['buys'].get(p['id'], 0) + to_int(f.get('qty'), p['qty'])
        u['bought'] += 1
        self.check_retos(u)
        return {'resultado': 1, 'coins': u['coins'], 'qty': u['buys'][p['id']]}

    def c_updateItem(self, f, args, u):
        p = self.product(f.get('productId'))
        if f.get('action') == 'restar':
            u['buys'][p['id']] = max(0, to_int(f.get('qty')))
        return {'resultado': 1}

    def c_restarMonedas(self, f, args, u):
        u['coins'] = max(0, u['coins'] - to_int(f.get('qty')))
        return {'resultado': 1, 'coins': u['coins']}

    def c_pushCoins(self, f, args, u):
        # The billing stand-in sells nothing, so no purchase can be verified.
        raise ApiError(411, 'The purchase could not be verified.', 'No se pudo verificar la compra.')

    # ---- songs ----
    def c_freeSongsList(self, f, args, u):
        return {'serverSongs': [self.song_item(self.songs[i]) for i in self.catalog_ids]}

    def c_searchSong(self, f, args, u):
        text = f.get('search', '').lower()
        found = [self.song_item(s) for s in self.songs.values()
                 if text and (text in s['title'].lower() or text in self.artists[s['artist_id']]['name'].lower())
                 and (s['id'] in self.catalog_ids or s['id'] in u['synced'])]
        return {'founded': found} if found else {}

    def c_sharedSongs(self, f, args, u):
        friend = self.other(f.get('friend_id'))
        theirs = {self.dances[d]['song'] for d in friend['dances']} | friend['synced']
        mine = set(self.demo_ids) | u['synced']
        shared = [self.song_item(self.songs[i]) for i in sorted(theirs & mine | set(self.demo_ids))]
        suggest = [{'idItunes': s['idItunes'], 'song': s['title'],
                    'artist': self.artists[s['artist_id']]['name']}
                   for s in (self.songs[i] for i in sorted(theirs - mine)) if s['idItunes']]
        return {'shared': shared, 'suggest': suggest}

    def c_startMusicSync(self, f, args, u):
        return {'resultado': 1}

    def c_syncMusic(self, f, args, u):
        try:
            items = json.loads(f.get('musicList', '{}')).get('music', [])
        except (ValueError, AttributeError):
            raise ApiError(409, 'The song list could not be read.', 'No se pudo leer la lista de canciones.')
        out = []
        for entry in items:
            it = entry.get('item', {}) if isinstance(entry, dict) else {}
            if not it.get('idItunes'):
                continue
            s = self.song_for(it['idItunes'], it.get('title'), it.get('artist'), it.get('album'),
                              'us', it.get('lenght'))
            u['synced'].add(s['id'])
            self.paths[it['idItunes']] = s['id']
            a = self.artists[s['artist_id']]
            out.append({'songId': s['id'], 'artId': a['id'], 'albId': s['album_id'],
                        'idItunes': it['idItunes'], 'twitter_user': a['twitter_user']})
        return {'music': out}

    def c_updateDownloaded(self, f, args, u):
        s = self.songs.get(to_int(f.get('songId')))
        if s is not None:
            u['synced'].add(s['id'])
            if f.get('idItunes'):
                self.paths[f['idItunes']] = s['id']
        return {'resultado': 1}

    # ---- duels and partner dances ----
    def new_match(self, table, kind, f, u, **extra):
        friend = self.other(f.get('friend_id'))
        s = self.song_for(f.get('songCode'), song_id=f.get('songId'))
        mid = self.new_id(kind)
        table[mid] = dict({'id': mid, 'host': u['id'], 'guest': friend['id'], 'song': s['id'],
                           'fecha': now_text(), 'scores': {}}, **extra)
        return mid

    def c_newChallenge(self, f, args, u):
        return {'challenge_id': self.new_match(self.challenges, 'challenge', f, u, status=1, weapon='')}

    def c_newPartnerDance(self, f, args, u):
        return {'partner_id': self.new_match(self.partners, 'partner', f, u, status=101,
                                             gift=f.get('gift', ''))}

    def c_newRandom(self, f, args, u):
        others = self.visible(u, self.users.values())
        if not others:
            raise ApiError(410, 'No rival found, try later.', 'No hay rival, intenta mas tarde.')
        return {'rival': self.card(random.choice(others)),
                'shared': self.song_item(self.songs[random.choice(self.demo_ids)])}

    def c_userChallenges(self, f, args, u):
        tab = to_int(args[0]) if args else 0
        items = [c for c in self.challenges.values() if self.tab_of(c, u) and
                 (tab not in (1, 2, 3) or self.tab_of(c, u) == tab)]
        return self.duel_lists(items, u, 'weapon')

    def c_userPartners(self, f, args, u):
        items = [p for p in self.partners.values() if u['id'] in (p['host'], p['guest'])]
        return self.duel_lists(items, u, 'gift')

    def c_desactivarChallenge(self, f, args, u):
        c = self.challenges.get(to_int(f.get('challengeId')))
        if c and u['id'] in (c['host'], c['guest']):
            c['status'] = 7
        return {'resultado': 1}

    # ---- rankings ----
    def c_mainRank(self, f, args, u):
        country = [o for o in self.users.values() if o['iso'] == u['iso']]
        friends = [self.users[i] for i in u['follows']] + [u]
        rows = self.artist_rows(u, self.known_artists(u))['artists']
        return {'topfan': [r for r in rows if r['topfan']],
                'mundial': {'rank': self.rank(u)}, 'pais': {'rank': self.rank(u, country)},
                'amigos': {'rank': self.rank(u, friends)}}

    def c_rankArtists(self, f, args, u):
        return self.artist_rows(u, self.known_artists(u))

    def c_rankSearchArtist(self, f, args, u):
        text = f.get('search', '').lower()
        return self.artist_rows(u, [a for a in self.known_artists(u) if text in a['name'].lower()])

    def c_rankByKind(self, f, args, u):
        flt = to_int(args[1]) if len(args) > 1 else 0
        board = self.artist_board(None, self.filter_users(u, flt))
        return self.rank_rows(board[:50])

    def c_rankByPartner(self, f, args, u):
        flt = to_int(args[1]) if len(args) > 1 else 0
        return self.rank_rows(self.artist_board(None, self.filter_users(u, flt), partner=True)[:50])

    def c_rankByArtist(self, f, args, u):
        a = self.artists.get(to_int(args[1]) if len(args) > 1 else 0)
        if a is None:
            return {'artist': []}
        flt = to_int(args[4]) if len(args) > 4 else 0
        return self.rank_rows(self.artist_board(a['id'], self.filter_users(u, flt))[:50], a)

    def c_rankByArtistScore(self, f, args, u):
        o = self.other(args[0] if args else u['id'])
        aid = to_int(args[1]) if len(args) > 1 else 0
        best = {}
        for d in (self.dances[i] for i in o['dances']):
            if aid not in self.artists or self.songs[d['song']]['artist_id'] == aid:
                best[d['song']] = max(best.get(d['song'], 0), d['score'])
        return {'artist': [{'artist': self.artists[self.songs[s]['artist_id']]['name'],
                            'song': self.songs[s]['title'],
                            'score': sc} for s, sc in sorted(best.items(), key=lambda t: -t[1])]}

    # ================= dispatch =================
    def call(self, name, args, form):
        method = getattr(self, 'c_' + name, None)
        if method is None:
            return None
        with self.lock:
            try:
                if name in self.PUBLIC:
                    return method(form, args)
                return method(form, args, self.auth(form))
            except ApiError as e:
                return e.body

    def upload(self, uid, token, files, host):
        with self.lock:
            u = self.users.get(to_int(uid, -1))
            if u is None or u['token'] != token:
                return needs_logout().body
            for name, content in files:
                name = os.path.basename(name) or 'avatar-%d.jpg' % u['id']
                self.uploads[name] = content
                folder = '/assets/images/' if host.startswith('www.musicapp.') else '/assets/images/avatar/'
                u['avatar'] = 'http://%s%s%s' % (host, folder, name)
            return {'resultado': 1, 'avatar': u['avatar']}


class Twitter:
    """The few Twitter calls twitter4j makes for the app (OAuth tokens, the user, a status)."""
    USER = {'id': 4242, 'id_str': '4242', 'name': 'Stand-in Dancer', 'screen_name': 'standin_dancer',
            'profile_image_url': 'http://media.example/assets/images/avatar/twitter.png',
            'profile_image_url_https': 'http://media.example/assets/images/avatar/twitter.png',
            'created_at': 'Mon Jan 02 10:00:00 +0000 2017', 'lang': 'en', 'followers_count': 0,
            'friends_count': 0, 'statuses_count': 0, 'protected': False, 'verified': False}

    def __init__(self):
        self.callbacks, self.statuses, self.lock = {}, [], threading.Lock()

    def request_token(self, oauth):
        token = secrets.token_hex(8)
        with self.lock:
            self.callbacks[token] = oauth.get('oauth_callback', '')
        return 'oauth_token=%s&oauth_token_secret=%s&oauth_callback_confirmed=true' % (
            token, secrets.token_hex(8))

    def authorize_page(self, token):
        with self.lock:
            callback = self.callbacks.get(token, '')
        target = '%s%soauth_token=%s&oauth_verifier=%s' % (
            callback, '&' if '?' in callback else '?', token, secrets.token_hex(6))
        link = target.replace('&', '&amp;').replace('"', '&quot;')
        return ('<html><head><title>Authorize</title></head><body><p>Twitter stand-in: '
                '<a id="allow" href="%s">Authorize app</a></p></body></html>' % link)

    def access_token(self):
        return 'oauth_token=%s-%s&oauth_token_secret=%s&user_id=%d&screen_name=%s' % (
            self.USER['id'], secrets.token_hex(8), secrets.token_hex(8), self.USER['id'],
            self.USER['screen_name'])

    def update(self, text):
        with self.lock:
            status = {'id': 900000 + len(self.statuses), 'text': text, 'source': 'stand-in',
                      'created_at': time.strftime('%a %b %d %H:%M:%S +0000 %Y', time.gmtime()),
                      'truncated': False, 'favorited': False, 'retweeted': False,
                      'user': self.USER}
            status['id_str'] = str(status['id'])
            self.statuses.append(status)
        return status


def placeholder_png(key, size=48):
    """A solid square whose colour comes from the image's name (a plain placeholder)."""
    digest = hashlib.md5(key.encode('utf-8')).digest()
    color = bytes(64 + b % 160 for b in digest[:3])
    raw = b''.join(b'\x00' + color * size for _ in range(size))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def parse_multipart(body, content_type):
    match = re.search(r'boundary="?([^";]+)"?', content_type or '')
    if not match:
        return []
    files = []
    for part in body.split(b'--' + match.group(1).encode('latin-1')):
        head, sep, content = part.partition(b'\r\n\r\n')
        if not sep:
            continue
        name = re.search(rb'filename="([^"]*)"', head)
        if name:
            files.append((name.group(1).decode('utf-8', 'replace'), content[:-2] if content.endswith(b'\r\n') else content))
    return files


GAME = None
TWITTER = Twitter()
with open(os.path.join(DATA, 'silence.mp3'), 'rb') as _fh:
    SILENCE = _fh.read()


class Handler(BaseHTTPRequestHandler):
    server_version = 'GameServerStandIn/1'
    # HTTP/1.1 answers "Expect: 100-continue" at once; the app's HttpClient asks for it on every post.
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        if VERBOSE:
            sys.stderr.write('%s %s\n' % (self.command, fmt % args))

    def send(self, body, ctype='application/json', status=200):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body)).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def oauth(self):
        header = self.headers.get('Authorization', '')
        return {k: urllib.parse.unquote(v) for k, v in re.findall(r'(\w+)="([^"]*)"', header)}

    def do_POST(self):
        path = urllib.parse.urlsplit(self.path).path
        raw = self.body()
        if path.startswith('/twitter/'):
            return self.twitter(path, raw)
        if '/index12.php/ser/uploadImage/' in path:
            parts = path.split('/uploadImage/', 1)[1].split('/')
            files = parse_multipart(raw, self.headers.get('Content-Type'))
            host = (self.headers.get('Host') or 'www.app.example').split(':')[0]
            return self.send(GAME.upload(parts[0], parts[1] if len(parts) > 1 else '', files, host))
        if '/index12.php/api14/' not in path:
            return self.send({'error': 'not found'}, status=404)
        segments = [p for p in path.split('/index12.php/api14/', 1)[1].split('/') if p]
        form = {k: v[0] for k, v in urllib.parse.parse_qs(raw.decode('utf-8', 'replace'),
                                                           keep_blank_values=True).items()}
        result = GAME.call(segments[0], segments[1:], form) if segments else None
        if result is None:
            return self.send({'error': 'unknown call'}, status=404)
        if isinstance(result, str):
            return self.send(result, 'text/plain')
        self.send(result)

    def do_GET(self):
        path = urllib.parse.urlsplit(self.path).path
        name = os.path.basename(path)
        if path.startswith('/twitter/'):
            return self.twitter(path, b'')
        if path.startswith('/assets/music/') and path.endswith('.mp3'):
            if any(s['idItunes'].endswith(path) for s in GAME.songs.values()):
                return self.send(SILENCE, 'audio/mpeg')
        elif path.startswith('/assets/images/'):
            if name in GAME.uploads:
                return self.send(GAME.uploads[name], 'image/jpeg')
            return self.send(placeholder_png(name), 'image/png')
        self.send({'error': 'not found'}, status=404)

    do_HEAD = do_GET

    def twitter(self, path, raw):
        query = dict(urllib.parse.parse_qsl(urllib.parse.urlsplit(self.path).query))
        if path.endswith('/oauth/request_token'):
            params = dict(urllib.parse.parse_qsl(raw.decode('utf-8', 'replace')), **self.oauth())
            return self.send(TWITTER.request_token(params), 'text/plain')
        if path.endswith('/oauth/authorize') or path.endswith('/oauth/authenticate'):
            return self.send(TWITTER.authorize_page(query.get('oauth_token', '')), 'text/html')
        if path.endswith('/oauth/access_token'):
            return self.send(TWITTER.access_token(), 'text/plain')
        if path.endswith('/account/verify_credentials.json') or path.endswith('/users/show.json'):
            return self.send(TWITTER.USER)
        if path.endswith('/statuses/update.json'):
            form = dict(urllib.parse.parse_qsl(raw.decode('utf-8', 'replace')))
            return self.send(TWITTER.update(form.get('status', query.get('status', ''))))
        self.send({'errors': [{'code': 34, 'message': 'Sorry, that page does not exist'}]}, status=404)


def main():
    global GAME
    GAME = Game()
    try:
        http = ThreadingHTTPServer(('127.0.0.1', 80), Handler)
        https = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    except OSError as e:
        sys.exit('game server stand-in: cannot listen on 127.0.0.1:80/443 (%s)' % e)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, 'stand-in.crt'), os.path.join(HERE, 'stand-in.key'))
    https.socket = context.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=https.serve_forever, daemon=True).start()
    sys.stderr.write('game server stand-in: http://127.0.0.1:80 and https://127.0.0.1:443\n')
    try:
        http.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
