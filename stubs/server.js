// Stand-in for the app's backend, used for runs and tests.
// Everything is kept in memory and every answer is computed from what clients sent.
// Start: node stubs/server.js [port]   (or PORT=3000 node stubs/server.js)
'use strict';

const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const port = Number(process.argv[2] || process.env.PORT || 3000);
const host = process.env.HOST || '127.0.0.1';
const MAX_BODY = 100 * 1024 * 1024;
const startedAt = Date.now();

const users = new Map();        // id -> user record
const idByIdentifier = new Map();
const otps = new Map();         // purpose + ':' + identifier -> otp
const messages = [];
const uploads = new Map();      // file name -> { bytes, mimeType }
const paid = new Set();         // userId + ':' + tier, or userId + ':*' for any tier
const lastSeen = new Map();     // userId -> ms
let userCounter = 0;

const norm = (s) => String(s == null ? '' : s).trim().toLowerCase();
const hash = (s) => crypto.createHash('sha256').update(String(s)).digest('hex');
const newId = (prefix) => prefix + crypto.randomBytes(6).toString('hex');
const userRoom = (id) => 'uid:' + id;
const timeLabel = (ms) => new Date(ms).toTimeString().slice(0, 5);
const obj = (x) => (x && typeof x === 'object' ? x : {});

function send(res, status, body) {
  const text = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}
const fail = (res, status, error) => send(res, status, { success: false, error });

function readJson(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => {
      size += c.length;
      if (size > MAX_BODY) { reject(Object.assign(new Error('Body too large'), { status: 413 })); req.destroy(); return; }
      chunks.push(c);
    });
    req.on('end', () => {
      const text = Buffer.concat(chunks).toString('utf8');
      if (!text.trim()) return resolve({});
      try { resolve(obj(JSON.parse(text))); } catch (e) { reject(Object.assign(new Error('Invalid JSON body'), { status: 400 })); }
    });
    req.on('error', reject);
  });
}

function publicUser(u) {
  const out = { id: u.id, identifier: u.identifier, displayName: u.displayName, subscriptionTier: u.subscriptionTier };
  if (u.identifier.includes('@')) out.email = u.identifier;
  if (u.birthYear) out.birthYear = u.birthYear;
  if (u.gender) out.gender = u.gender;
  return out;
}

function isOnline(userId) {
  const room = io.sockets.adapter.rooms.get(userRoom(userId));
  return !!room && room.size > 0;
}

function activityStatus(u) {
  if (isOnline(u.id)) return 'Online now';
  const ago = Date.now() - (lastSeen.get(u.id) || u.createdAt);
  if (ago <= 30 * 60 * 1000) return 'Active within 30 min';
  if (ago <= 24 * 60 * 60 * 1000) return 'Active today';
  return 'Active recently';
}

function discoverEntry(u) {
  const out = { id: u.id, displayName: u.displayName };
  if (u.birthYear) out.age = new Date().getFullYear() - u.birthYear;
  if (u.gender) out.gender = u.gender;
  out.daysSinceJoined = Math.floor((Date.now() - u.createdAt) / 86400000);
  out.activityStatus = activityStatus(u);
  return out;
}

function checkOtp(purpose, identifier, otp) {
  const key = purpose + ':' + identifier;
  if (!otps.has(key) || otps.get(key) !== String(otp || '').trim()) return false;
  otps.delete(key);
  return true;
}

function markRead(senderId, readerId) {
  let n = 0;
  for (const m of messages) {
    if (m.senderId === senderId && m.receiverId === readerId && m.status !== 'READ') { m.status = 'READ'; n++; }
  }
  return n;
}

const findMessage = (id) => messages.find((m) => m.id === id);

function peerOf(userId, m) {
  const peerId = m.senderId === userId ? m.receiverId : m.senderId;
  const peerName = m.senderId === userId ? m.receiverName : m.senderName;
  return { peerId, peerName };
}

const routes = {
  'GET /health': async () => [200, {
    status: 'ok', success: true, uptimeSeconds: Math.floor((Date.now() - startedAt) / 1000),
    users: users.size, sockets: io.engine.clientsCount, messages: messages.length,
  }],

  'POST /api/auth/send-otp': async (b) => {
    const identifier = norm(b.identifier);
    const purpose = String(b.purpose || '');
    if (!identifier) return [400, { success: false, error: 'Identifier is required' }];
    if (purpose !== 'signup' && purpose !== 'forgot_password') return [400, { success: false, error: 'Unknown OTP purpose' }];
    const exists = idByIdentifier.has(identifier);
    if (purpose === 'signup' && exists) return [409, { success: false, error: 'An account with this identifier already exists' }];
    if (purpose === 'forgot_password' && !exists) return [404, { success: false, error: 'No account found for this identifier' }];
    const otp = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
    otps.set(purpose + ':' + identifier, otp);
    // A reset code goes to the account's owner only (here: GET /test/otp), never to the requester.
    if (purpose === 'forgot_password') return [200, { success: true, message: 'OTP sent to ' + identifier }];
    return [200, { success: true, otp, message: 'OTP sent to ' + identifier }];
  },

  'POST /api/auth/signup': async (b) => {
    const identifier = norm(b.identifier);
    const displayName = String(b.displayName || '').trim();
    if (!identifier || !displayName || !b.password) return [400, { success: false, error: 'Identifier, name and password are required' }];
    if (idByIdentifier.has(identifier)) return [409, { success: false, error: 'An account with this identifier already exists' }];
    if (!checkOtp('signup', identifier, b.otp)) return [400, { success: false, error: 'Invalid or expired OTP' }];
    const birthYear = parseInt(b.birthYear, 10);
    const u = {
      id: 'u_' + (++userCounter), identifier, displayName, passwordHash: hash(b.password),
      birthYear: birthYear > 1900 ? birthYear : null, gender: String(b.gender || '').trim(),
      subscriptionTier: 'none', createdAt: Date.now(),
    };
    users.set(u.id, u);
    idByIdentifier.set(identifier, u.id);
    return [200, { success: true, message: 'Welcome, ' + displayName + '! Account created.', user: publicUser(u) }];
  },

  'POST /api/auth/login': async (b) => {
    const u = users.get(idByIdentifier.get(norm(b.identifier)));
    if (!u) return [404, { success: false, error: 'No account found for this identifier' }];
    if (u.passwordHash !== hash(b.password || '')) return [401, { success: false, error: 'Invalid password' }];
    return [200, { success: true, message: 'Welcome back, ' + u.displayName + '!', user: publicUser(u) }];
  },

  'POST /api/auth/forgot-password': async (b) => {
    const identifier = norm(b.identifier);
    const u = users.get(idByIdentifier.get(identifier));
    if (!u) return [404, { success: false, error: 'No account found for this identifier' }];
    if (!b.newPassword) return [400, { success: false, error: 'New password is required' }];
    if (!checkOtp('forgot_password', identifier, b.otp)) return [400, { success: false, error: 'Invalid or expired OTP' }];
    u.passwordHash = hash(b.newPassword);
    return [200, { success: true, message: 'Password updated. Log in with your new password.' }];
  },

  'GET /api/users': async (b, q) => {
    const me = String(q.get('currentUserId') || '');
    return [200, { success: true, users: [...users.values()].filter((u) => u.id !== me).map(discoverEntry) }];
  },

  'GET /api/messages': async (b, q) => {
    const a = String(q.get('user1') || ''), c = String(q.get('user2') || '');
    if (!a || !c) return [400, { success: false, error: 'user1 and user2 are required' }];
    const list = messages.filter((m) => (m.senderId === a && m.receiverId === c) || (m.senderId === c && m.receiverId === a));
    return [200, { success: true, messages: list }];
  },

  'POST /api/messages': async (b) => {
    const senderId = String(b.senderId || ''), receiverId = String(b.receiverId || '');
    if (!senderId || !receiverId) return [400, { success: false, error: 'senderId and receiverId are required' }];
    const id = String(b.id || newId('msg_'));
    const existing = findMessage(id);
    if (existing) return [200, { success: true, message: existing }];
    const now = Date.now();
    const isOneTime = b.isOneTime === true;
    const m = {
      id, senderId, senderName: String(b.senderName || senderId), receiverId, receiverName: String(b.receiverName || receiverId),
      text: String(b.text || ''), type: String(b.type || 'TEXT'), isOneTime, allowSave: b.allowSave === true,
      timestamp: timeLabel(now), createdAt: now, status: 'SENT',
    };
    if (b.mediaUrl != null) m.mediaUrl = String(b.mediaUrl);
    if (b.voiceDuration != null) m.voiceDuration = Number(b.voiceDuration);
    if (b.replyToId != null) { m.replyToId = String(b.replyToId); m.replyToText = String(b.replyToText || ''); }
    if (isOneTime) m.oneTimeState = 'UNOPENED';
    messages.push(m);
    lastSeen.set(senderId, now);
    io.to(userRoom(receiverId)).emit('receive_message', m);
    return [200, { success: true, message: m }];
  },

  'GET /api/conversations': async (b, q) => {
    const me = String(q.get('userId') || '');
    if (!me) return [400, { success: false, error: 'userId is required' }];
    const byPeer = new Map();
    for (const m of messages) {
      if (m.senderId !== me && m.receiverId !== me) continue;
      const { peerId, peerName } = peerOf(me, m);
      const c = byPeer.get(peerId) || { peerName, unreadCount: 0 };
      c.last = m;
      if (m.receiverId === me && m.senderId === peerId && m.status !== 'READ') c.unreadCount++;
      byPeer.set(peerId, c);
    }
    const conversations = [...byPeer.entries()].map(([peerId, c]) => {
      const u = users.get(peerId);
      const participant = u ? discoverEntry(u) : { id: peerId, displayName: c.peerName };
      const lastMessage = Object.assign({}, c.last, { isFromMe: c.last.senderId === me });
      if (c.last.voiceDuration != null) lastMessage.voiceDurationSec = c.last.voiceDuration;
      return { conversationId: peerId, participant, lastMessage, unreadCount: c.unreadCount, updatedAt: c.last.createdAt };
    }).sort((x, y) => y.updatedAt - x.updatedAt);
    return [200, { success: true, conversations }];
  },

  'POST /api/messages/mark-read': async (b) => {
    if (!b.senderId || !b.readerId) return [400, { success: false, error: 'senderId and readerId are required' }];
    return [200, { success: true, updated: markRead(String(b.senderId), String(b.readerId)) }];
  },

  'POST /api/messages/expire-one-time': async (b) => {
    const m = findMessage(String(b.messageId || ''));
    if (!m) return [404, { success: false, error: 'Message not found' }];
    m.oneTimeState = 'OPENED_EXPIRED';
    return [200, { success: true, messageId: m.id, oneTimeState: m.oneTimeState }];
  },

  'POST /api/upload': async (b, q, req) => {
    if (typeof b.data !== 'string' || !b.data) return [400, { success: false, error: 'data (base64) is required' }];
    const bytes = Buffer.from(b.data, 'base64');
    const mimeType = String(b.mimeType || 'application/octet-stream');
    const fromName = /\.([A-Za-z0-9]{1,8})$/.exec(String(b.filename || ''));
    const fromMime = { 'image/jpeg': 'jpg', 'image/png': 'png', 'video/mp4': 'mp4', 'audio/mp4': 'm4a' }[mimeType];
    const name = newId('') + '.' + (fromName ? fromName[1].toLowerCase() : fromMime || 'bin');
    uploads.set(name, { bytes, mimeType });
    const url = 'http://' + (req.headers.host || host + ':' + port) + '/uploads/' + name;
    return [200, { success: true, url, size: bytes.length, mimeType }];
  },

  'POST /api/subscription/activate': async (b) => {
    const userId = String(b.userId || ''), tier = String(b.tier || '');
    if (!userId || !tier) return [400, { success: false, error: 'userId and tier are required' }];
    const key = paid.has(userId + ':' + tier) ? userId + ':' + tier : paid.has(userId + ':*') ? userId + ':*' : null;
    if (!key) return [402, { success: false, error: 'Payment not completed' }];
    paid.delete(key);
    const u = users.get(userId);
    if (u) u.subscriptionTier = tier;
    const transactionRef = 'TXN_' + Date.now() + '_' + crypto.randomBytes(3).toString('hex').toUpperCase();
    return [200, {
      success: true, message: 'Plan ' + tier + ' activated', tier, userId,
      payment: { transactionRef, method: String(b.paymentMethod || ''), status: 'PAID' },
    }];
  },

  // Test-only: marks a user's payment (for one tier, or any tier when tier is left out) as paid.
  'POST /test/mark-paid': async (b) => {
    const userId = String(b.userId || '');
    if (!userId) return [400, { success: false, error: 'userId is required' }];
    paid.add(userId + ':' + (b.tier ? String(b.tier) : '*'));
    return [200, { success: true, userId, tier: b.tier ? String(b.tier) : null }];
  },

  // Test-only: the account owner's mailbox, which holds the last OTP sent for a purpose.
  'GET /test/otp': async (b, q) => {
    const otp = otps.get(String(q.get('purpose') || '') + ':' + norm(q.get('identifier')));
    return otp ? [200, { success: true, otp }] : [404, { success: false, error: 'No OTP sent' }];
  },
};

function serveUpload(req, res, name) {
  const f = uploads.get(name);
  if (!f) return fail(res, 404, 'File not found');
  const total = f.bytes.length;
  const r = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  let start = 0, end = total - 1, status = 200;
  if (r && (r[1] || r[2])) {
    start = r[1] ? Number(r[1]) : Math.max(0, total - Number(r[2]));
    end = r[1] && r[2] ? Math.min(Number(r[2]), total - 1) : total - 1;
    if (start > end || start >= total) {
      res.writeHead(416, { 'Content-Range': 'bytes */' + total });
      return res.end();
    }
    status = 206;
  }
  const headers = { 'Content-Type': f.mimeType, 'Content-Length': end - start + 1, 'Accept-Ranges': 'bytes' };
  if (status === 206) headers['Content-Range'] = 'bytes ' + start + '-' + end + '/' + total;
  res.writeHead(status, headers);
  res.end(req.method === 'HEAD' ? undefined : f.bytes.subarray(start, end + 1));
}

const server = http.createServer(async (req, res) => {
  try {
    const url = new URL('http://local' + req.url);
    if ((req.method === 'GET' || req.method === 'HEAD') && url.pathname.startsWith('/uploads/')) {
      return serveUpload(req, res, decodeURIComponent(url.pathname.slice('/uploads/'.length)));
    }
    const handler = routes[req.method + ' ' + url.pathname.replace(/\/+$/, '')];
    if (!handler) return fail(res, 404, 'Not found: ' + req.method + ' ' + url.pathname);
    const body = req.method === 'POST' ? await readJson(req) : {};
    const [status, out] = await handler(body, url.searchParams, req);
    send(res, status, out);
  } catch (e) {
    fail(res, e.status || 500, e.message || 'Server error');
  }
});

const io = new Server(server, { maxHttpBufferSize: 10 * 1024 * 1024 });

io.on('connection', (socket) => {
  const hs = socket.handshake;
  const userId = String(obj(hs.auth).userId || hs.query.userId || '').trim();
  const displayName = String(obj(hs.auth).displayName || hs.query.displayName || userId).trim();
  if (userId) { socket.join(userRoom(userId)); lastSeen.set(userId, Date.now()); }
  const toUser = (id, event, payload) => { if (id) io.to(userRoom(String(id))).emit(event, payload); };

  socket.on('join_room', (p) => {
    p = obj(p);
    const roomId = String(p.roomId || '');
    if (!roomId) return;
    socket.join(roomId);
    socket.to(roomId).emit('user_joined', {
      roomId, userId: p.userId || userId, displayName: p.displayName || displayName, timestamp: new Date().toISOString(),
    });
  });

  socket.on('send_message', (p) => {
    p = obj(p);
    const now = Date.now();
    const m = Object.assign({}, p, {
      id: String(p.messageId || p.id || newId('msg_')), senderId: p.senderId || userId, timestamp: timeLabel(now), createdAt: now,
    });
    if (p.receiverId) toUser(p.receiverId, 'receive_message', m);
    else if (p.roomId) socket.to(String(p.roomId)).emit('receive_message', m);
  });

  socket.on('typing', (p) => {
    p = obj(p);
    const out = Object.assign({}, p, { senderId: p.senderId || userId, userId: p.userId || userId });
    if (p.receiverId) toUser(p.receiverId, 'user_typing', out);
    else if (p.roomId) socket.to(String(p.roomId)).emit('user_typing', out);
  });

  socket.on('message_delivered', (p) => {
    p = obj(p);
    const m = findMessage(String(p.messageId || ''));
    if (m && m.status === 'SENT') m.status = 'DELIVERED';
    const status = m ? m.status : 'DELIVERED';
    toUser(p.senderId || (m && m.senderId), 'message_status_updated', { messageId: p.messageId, status });
  });

  socket.on('messages_read', (p) => {
    p = obj(p);
    const readerId = String(p.readerId || userId), senderId = String(p.senderId || '');
    if (!senderId) return;
    markRead(senderId, readerId);
    toUser(senderId, 'messages_read', { readerId, senderId });
  });

  socket.on('one_time_expired', (p) => {
    p = obj(p);
    const m = findMessage(String(p.messageId || ''));
    const out = { messageId: p.messageId, roomId: p.roomId };
    if (m) {
      m.oneTimeState = 'OPENED_EXPIRED';
      toUser(peerOf(userId, m).peerId, 'one_time_expired', out);
    } else if (p.roomId) {
      socket.to(String(p.roomId)).emit('one_time_expired', out);
    }
  });

  socket.on('call_user', (p) => {
    p = obj(p);
    toUser(p.calleeId, 'incoming_call', Object.assign({}, p, { callerId: p.callerId || userId, callerName: p.callerName || displayName }));
  });
  socket.on('call_accept', (p) => {
    p = obj(p);
    toUser(p.callerId, 'call_accepted', Object.assign({}, p, { calleeId: p.calleeId || userId }));
  });
  socket.on('call_reject', (p) => {
    p = obj(p);
    toUser(p.callerId, 'call_rejected', Object.assign({ reason: 'declined' }, p, { calleeId: p.calleeId || userId }));
  });
  socket.on('end_call', (p) => {
    p = obj(p);
    const out = { roomId: String(p.roomId || ''), userId };
    if (p.targetUserId) toUser(p.targetUserId, 'call_ended', out);
    else if (p.roomId) socket.to(String(p.roomId)).emit('call_ended', out);
  });

  for (const event of ['voice_audio_chunk', 'video_stream_frame']) {
    socket.on(event, (p) => {
      p = obj(p);
      if (p.roomId) socket.to(String(p.roomId)).emit(event, Object.assign({}, p, { senderId: userId }));
    });
  }

  socket.on('disconnecting', () => {
    for (const roomId of socket.rooms) {
      if (roomId === socket.id || roomId === userRoom(userId)) continue;
      socket.to(roomId).emit('user_left', { roomId, userId, displayName, timestamp: new Date().toISOString() });
    }
  });
  socket.on('disconnect', () => { if (userId) lastSeen.set(userId, Date.now()); });
});

server.listen(port, host, () => {
  console.log('Backend stand-in listening on http://' + host + ':' + server.address().port);
});
