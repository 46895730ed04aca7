#!/usr/bin/env python3
"""Stands in for an Android device that the adb server reaches on 127.0.0.1:PORT, running the APPs
named: it serves ddmlib's track-jdwp, jdwp heap dumps and sync; shell answers nothing.
Its working directory is its storage (/sdcard/x is ./sdcard/x). --stream streams heap dumps.
Usage: python3 stubs/device.py [--stream] PORT APP..."""
import os, socket, struct, sys, time

stream = '--stream' in sys.argv
args = [a for a in sys.argv[1:] if a != '--stream']
port, pids = int(args[0]), {str(100 + i): app for i, app in enumerate(args[1:])}


def hprof(app):
    return b'JAVA PROFILE 1.0.3\0' + struct.pack('>IQ', 4, int(time.time() * 1000)) + app.encode()


# Each service is a generator: it yields how many bytes it wants next and is sent them.
def jdwp(pid, out):
    app = pids[pid]
    out((yield 14))
    while True:
        length, id = struct.unpack('>II', (yield 11)[:8])
        body = yield length - 11
        kind = body[:4]
        if kind == b'HELO':
            reply = struct.pack('>4I', 1, int(pid), 0, len(app)) + app.encode('utf-16-be')
        elif kind == b'FEAT' and stream:
            reply = struct.pack('>II', 1, 25) + 'hprof-heap-dump-streaming'.encode('utf-16-be')
        elif kind == b'HPDS':
            reply = hprof(app)
        elif kind == b'HPDU':
            try:
                with open('.' + body[12:].decode('utf-16-be'), 'wb') as f:
                    f.write(hprof(app))
                reply = b'\0'
            except OSError:
                reply = b'\1'
        else:
            continue
        out(struct.pack('>IIBH4sI', 19 + len(reply), id, 0x80, 0, kind, len(reply)) + reply)


def sync(out):
    frame = lambda tag, data=b'': tag + struct.pack('<I', len(data)) + data
    while True:
        head = yield 8
        path = '.' + (yield struct.unpack('<I', head[4:])[0]).decode()
        if head[:4] == b'STAT':
            st = os.stat(path) if os.path.exists(path) else os.stat_result((0,) * 10)
            out(b'STAT' + struct.pack('<3I', st.st_mode, st.st_size, int(st.st_mtime)))
        elif head[:4] != b'RECV':
            return
        else:
            try:
                with open(path, 'rb') as f:
                    while data := f.read(65536):
                        out(frame(b'DATA', data))
                out(frame(b'DONE'))
            except OSError as e:
                out(frame(b'FAIL', e.strerror.encode()))


def track_jdwp(out):
    listing = ''.join(pid + '\n' for pid in pids).encode()
    out(b'%04x' % len(listing) + listing)
    yield 1 << 62


def serve(conn):
    adb, streams = conn.makefile('rb'), {}

    def send(cmd, arg0, arg1, data=b''):
        c = struct.unpack('<I', cmd)[0]
        conn.sendall(struct.pack('<6I', c, arg0, arg1, len(data), sum(data), c ^ 0xffffffff) + data)

    def feed(id, data):
        st = streams[id]
        st[1] += data
        try:
            st[2] = st[2] or next(st[0])
            while len(st[1]) >= st[2]:
                piece, st[1] = st[1][:st[2]], st[1][st[2]:]
                st[2] = st[0].send(piece)
        except StopIteration:
            send(b'CLSE', id, id)
            del streams[id]

    while head := adb.read(24):
        cmd, remote, local, n = struct.unpack('<4s3I', head[:16])
        data = adb.read(n)
        if cmd == b'CNXN':
            send(b'CNXN', 0x01000000, 4096, b'device::')
        elif cmd == b'OPEN':
            # The server's id for a stream is unique while it runs, so it is this side's id too.
            name = data.rstrip(b'\0').decode()
            out = lambda d, id=remote: [send(b'WRTE', id, id, d[i:i + 4096]) for i in range(0, len(d), 4096)]
            if name.startswith('jdwp:') and name[5:] in pids:
                service = jdwp(name[5:], out)
            else:
                service = {'track-jdwp': track_jdwp, 'sync:': sync}.get(name, lambda out: iter(()))(out)
            streams[remote] = [service, b'', 0]
            send(b'OKAY', remote, remote)
            feed(remote, b'')
        elif cmd == b'WRTE' and local in streams:
            send(b'OKAY', local, remote)
            feed(local, data)
        elif cmd == b'CLSE':
            streams.pop(local, None)


server = socket.create_server(('127.0.0.1', port))
try:
    with socket.create_connection(('127.0.0.1', 5037)) as adb:
        request = b'host:emulator:' + args[0].encode()
        adb.sendall(b'%04x' % len(request) + request)
except OSError:
    pass
while True:
    try:
        serve(server.accept()[0])
    except OSError:
        pass
