// Stand-in for the P2P tracker (not served anywhere): a Socket.IO server on 127.0.0.1 that takes
// the app's login (auth usuario/clave), "join" {canal} with an ack (peerId, peers, huellas), tells
// the others of the channel "peer-joined" / "peer-left", names the first viewer of a channel its
// source ("registered"), relays "offer" / "answer" / "ice-candidate" to targetPeerId with
// fromPeerId, keeps each viewer's status (segments) and prints every event. Over plain HTTP it
// answers the app's upload test (POST /subida, body counted and dropped) and health check (/salud).
// Start: node tracker.js <port>
const { Server } = require('socket.io');
const port = Number(process.argv[2] || 3000);
const io = new Server({ cors: { origin: '*' } });
const web = require('http').createServer((req, res) => {
  const path = req.url.split('?')[0];
  if (path !== '/subida' && path !== '/salud') return; // everything else is Socket.IO's
  let bytes = 0;
  req.on('data', (d) => { bytes += d.length; });
  req.on('end', () => {
    console.log(`tracker http ${req.method} ${path} ${bytes} bytes`);
    res.writeHead(200, { 'Content-Type': 'text/plain' }).end('ok');
  });
});
io.listen(web.listen(port, '127.0.0.1'));
const relayed = ['offer', 'answer', 'ice-candidate'];
const byPeer = new Map();
let next = 1;

io.use((socket, done) => {
  const auth = socket.handshake.auth || {};
  if (!auth.usuario || !auth.clave) return done(new Error('no_autorizado'));
  done();
});

io.on('connection', (socket) => {
  const peerId = 'p' + String(next++).padStart(4, '0') + '-' + Math.random().toString(16).slice(2, 8);
  const me = { peerId, socket, canal: null, segments: [], papel: 'ayudante' };
  console.log(`tracker connect ${peerId} user=${socket.handshake.auth.usuario}`);
  socket.onAny((event, ...args) => {
    console.log(`tracker ${peerId} -> ${event} ${JSON.stringify(args.filter((a) => typeof a !== 'function'))}`);
  });
  socket.on('join', (data, ack) => {
    const canal = data && data.canal;
    if (!canal) return typeof ack === 'function' && ack({ error: 'sin_canal' });
    if (me.canal) { socket.to(me.canal).emit('peer-left', { peerId }); socket.leave(me.canal); }
    me.canal = canal;
    byPeer.set(peerId, me);
    const others = [...byPeer.values()].filter((p) => p !== me && p.canal === canal);
    socket.join(canal);
    if (typeof ack === 'function') {
      ack({ peerId, heartbeatInterval: 15000,
        peers: others.map((p) => ({ peerId: p.peerId, segments: p.segments, papel: p.papel })), huellas: [] });
    }
    socket.to(canal).emit('peer-joined', { peerId, segments: [], papel: me.papel });
    if (others.length === 0) socket.emit('registered', { channelId: canal });
  });
  for (const event of relayed) {
    socket.on(event, (data) => {
      const target = data && byPeer.get(data.targetPeerId);
      if (!target) return;
      const out = { ...data, fromPeerId: peerId };
      delete out.targetPeerId;
      target.socket.emit(event, out);
    });
  }
  socket.on('estado', (data) => {
    if (data && Array.isArray(data.segments)) me.segments = data.segments;
  });
  socket.on('disconnect', () => {
    byPeer.delete(peerId);
    if (me.canal) io.to(me.canal).emit('peer-left', { peerId });
    console.log(`tracker disconnect ${peerId}`);
  });
});
console.log(`tracker on 127.0.0.1:${port}`);
