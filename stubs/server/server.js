// Stand-in for MapCloud's backend, which is not in the repository: the REST API under /api and the
// Socket.IO server, on one port (PORT, default 3939, on 127.0.0.1), with all data kept in memory.
'use strict';
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');
const forms = require('./forms.json');

const SUB_TYPES = Object.keys(forms);
const NEAR_KM = 25;

const users = new Map(); // id -> user
const requests = new Map(); // id -> request
const chats = new Map(); // id -> chat
const messages = []; // every message, oldest first
const prices = new Map(); // id -> price
const reports = [];
let lastId = 0;
const nextId = () => String(++lastId);

// ---------------------------------------------------------------- shapes the app reads

const point = (u) => ({ i: u.id, t: u.lat, g: u.lng, n: u.name, s: u.sub_type, v: u.votes, r: u.rating });

/** A request as the given user sees it: u, n, v and r describe the other party. */
function requestFor(req, viewer) {
  const other = users.get(viewer.id === req.customer ? req.provider : req.customer);
  return {
    i: req.id, t: String(req.lat), g: String(req.lng), u: other.id, n: other.name, s: String(req.status),
    st: req.sub_type, v: String(other.votes), r: String(other.rating),
  };
}

const message = (m) => ({ i: m.id, r: m.chat, u: m.from, n: m.name, m: m.text, c: m.created, s: users.get(m.from).sub_type });

const ownPrice = (p) => ({ i: p.id, p: p.price, c: p.currency, u: p.unit, e: p.extra_info, d: p.is_discount, a: p.is_avg_price });

const pointPrice = (p) => ({ ...ownPrice(p), p: Number(p.price) });

const formOf = (subType) => (forms[subType] || []).slice().sort((a, b) => a.o - b.o);

// ---------------------------------------------------------------- rules

function distanceKm(a, b) {
  const rad = (d) => (d * Math.PI) / 180;
  const h = Math.sin(rad(b.lat - a.lat) / 2) ** 2
    + Math.cos(rad(a.lat)) * Math.cos(rad(b.lat)) * Math.sin(rad(b.lng - a.lng) / 2) ** 2;
  return 12742 * Math.asin(Math.sqrt(h));
}

const located = (u) => u.lat !== 0 || u.lng !== 0;
const isProvider = (u) => u.user_type === 'service' && u.hideme === 0 && located(u);
const matchesFilter = (customer, provider) => ['', 'all', provider.sub_type].includes(customer.filter);

function providersNear(customer) {
  return [...users.values()].filter((u) => isProvider(u) && matchesFilter(customer, u) && distanceKm(customer, u) <= NEAR_KM);
}

function customersNear(provider) {
  return [...users.values()].filter((u) => u.user_type === 'customer' && located(u) && matchesFilter(u, provider)
    && distanceKm(u, provider) <= NEAR_KM);
}

function signUp(q) {
  const errors = [];
  if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(q.email || '')) errors.push('Please enter a valid email.');
  else if (findByEmail(q.email)) errors.push('Email already taken');
  if (!q.name) errors.push('Please enter your name.');
  if ((q.password || '').length < 4) errors.push('Password must have at least 4 letters.');
  if (!['customer', 'service'].includes(q.user_type)) errors.push('Please select the account type.');
  else if (q.user_type === 'service' && !SUB_TYPES.includes(q.sub_type)) errors.push('Please select the service type.');
  if (errors.length) return { errors };
  const user = {
    id: nextId(), token: crypto.randomBytes(16).toString('hex'), email: q.email, name: q.name,
    password: q.password, phone: '', user_type: q.user_type, sub_type: q.user_type === 'service' ? q.sub_type : '',
    hideme: 0, lat: 0, lng: 0, filter: 'all', rating: 0, votes: 0, metas: {}, device_token: '',
  };
  users.set(user.id, user);
  return { id: user.id, token: user.token };
}

function findByEmail(email) {
  return [...users.values()].find((u) => u.email.toLowerCase() === String(email).toLowerCase());
}

// ---------------------------------------------------------------- REST

const rest = {
  '/signup': (q) => signUp(q),
  '/login': (q) => {
    const u = findByEmail(q.email || '');
    if (!u || u.password !== q.password) return { errors: ['Invalid email or password.'] };
    return {
      id: u.id, token: u.token, name: u.name, email: u.email, phone: u.phone, user_type: u.user_type,
      hideme: u.hideme, sub_type: u.sub_type,
    };
  },
  '/forgot/password': (q) => (findByEmail(q.email || '') ? { success: true } : { errors: ['No account uses that email.'] }),
  '/user/update': (q, u) => {
    if (!['name', 'email', 'phone'].includes(q.key)) return { errors: ['That field cannot be changed.'] };
    if (!q.value) return { errors: ['Please enter a value.'] };
    if (q.key === 'email' && findByEmail(q.value) && findByEmail(q.value) !== u) return { errors: ['Email already taken'] };
    u[q.key] = q.value;
    return { success: true };
  },
  '/user/password/change': (q, u) => {
    if ((q.new_password || '').length < 4) return { errors: ['Password must have at least 4 letters.'] };
    if (q.new_password !== q.confirm_password) return { errors: ['The passwords do not match.'] };
    u.password = q.new_password;
    return { success: true };
  },
  '/user/save/meta': (q, u) => {
    let values;
    try {
      values = JSON.parse(q.meta_data || '{}');
    } catch (e) {
      return { errors: ['The form could not be read.'] };
    }
    const missing = formOf(u.sub_type).find((f) => f.r === 1 && !values[f.k] && !u.metas[f.k]);
    if (missing) return { errors: [`Please enter ${missing.t}.`] };
    Object.assign(u.metas, values);
    return { success: true };
  },
  '/user/save/price': (q, u) => {
    if (!q.price || Number.isNaN(Number(q.price))) return { errors: ['Please enter a valid price.'] };
    const existing = q.id ? prices.get(q.id) : null;
    if (q.id && (!existing || existing.owner !== u.id)) return { success: false, id: q.id };
    const price = existing || { id: nextId(), owner: u.id };
    Object.assign(price, {
      price: q.price, currency: q.currency || 'LKR', unit: q.unit || 'Km', extra_info: q.extra_info || '',
      is_discount: Number(q.is_discount) || 0, is_avg_price: Number(q.is_avg_price) || 0,
    });
    prices.set(price.id, price);
    return { success: true, id: price.id };
  },
  '/user/delete/price': (q, u) => {
    const price = prices.get(q.id);
    if (!price || price.owner !== u.id) return { success: false };
    prices.delete(q.id);
    return { success: true };
  },
};
const OPEN_PATHS = ['/signup', '/login', '/forgot/password'];

const httpServer = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const path = url.pathname.replace(/^\/api/, '');
  const handler = url.pathname.startsWith('/api/') && req.method === 'POST' ? rest[path] : null;
  req.resume();
  req.on('end', () => {
    if (!handler) {
      res.writeHead(404, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify({ errors: ['Not found'] }));
      return;
    }
    const q = Object.fromEntries(url.searchParams);
    const bearer = (req.headers.authorization || '').replace(/^Bearer /, '');
    const user = [...users.values()].find((u) => u.token === bearer);
    const answer = !OPEN_PATHS.includes(path) && !user ? { errors: ['Please log in again.'] } : handler(q, user);
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(answer));
  });
});

// ---------------------------------------------------------------- Socket.IO

const io = new Server(httpServer);
const room = (id) => `user:${id}`;

/** Each event: [handler(data, user, socket) -> ack arguments, count of ack arguments on failure]. */
const events = {
  connect_user_id: [() => [true], 1],
  update_user_device_token: [(d, u) => {
    u.device_token = d.device_token || '';
    return [true];
  }, 1],
  update_user_location: [(d, u) => {
    const lat = Number(d.lat);
    const lng = Number(d.lng);
    if (Number.isFinite(lat) && Number.isFinite(lng) && (lat !== 0 || lng !== 0)) Object.assign(u, { lat, lng });
    if (u.user_type === 'customer') {
      u.filter = d.sub_type || 'all';
      return [true, located(u) ? providersNear(u).map(point) : []];
    }
    if (isProvider(u)) customersNear(u).forEach((c) => io.to(room(c.id)).emit('user_map_locations', [point(u)]));
    return [true, []];
  }, 2],
  get_point_by_id: [(d) => {
    const u = users.get(d.pid);
    return [true, u ? [point(u)] : []];
  }, 2],
  update_user_hideme: [(d, u) => {
    u.hideme = Number(d.is_hidden) === 1 ? 1 : 0;
    const customers = [...users.values()].filter((c) => c.user_type === 'customer');
    if (u.user_type === 'service' && u.hideme === 1) customers.forEach((c) => io.to(room(c.id)).emit('hide_this_user_from_your_map', [u.id]));
    if (isProvider(u)) customersNear(u).forEach((c) => io.to(room(c.id)).emit('user_map_locations', [point(u)]));
    return [true];
  }, 1],
  send_request: [(d, u) => {
    const provider = users.get(d.pid);
    if (u.user_type !== 'customer' || !provider || provider.user_type !== 'service') return null;
    const req = {
      id: nextId(), customer: u.id, provider: provider.id, lat: u.lat, lng: u.lng, status: 0,
      sub_type: provider.sub_type, rated: [],
    };
    requests.set(req.id, req);
    io.to(room(provider.id)).emit('receive_requests', [requestFor(req, provider)]);
    return [true, req.id, 0];
  }, 3],
  request_status_update: [(d, u) => {
    const req = requests.get(d.rid);
    const status = Number(d.status);
    if (!req || ![req.customer, req.provider].includes(u.id)) return null;
    // The customer may only cancel; the provider accepts or declines a pending request and
    // completes a confirmed one.
    const allowed = u.id === req.customer
      ? status === 2 && [0, 1].includes(req.status)
      : (req.status === 0 && [1, 2].includes(status)) || (req.status === 1 && [2, 3].includes(status));
    if (!allowed) return null;
    req.status = status;
    const other = u.id === req.customer ? req.provider : req.customer;
    io.to(room(other)).emit('updated_request_status', [{ i: req.id, s: status }]);
    return [true];
  }, 1],
  get_requests_by_uid: [(d, u) => [true, [...requests.values()]
    .filter((r) => [r.customer, r.provider].includes(u.id))
    .filter((r) => [0, 1].includes(r.status) || (r.status === 3 && !r.rated.includes(u.id)))
    .map((r) => requestFor(r, u))], 2],
  get_requests_by_ids: [(d, u) => [true, String(d.ids || '').split(',').map((id) => requests.get(id))
    .filter((r) => r && [r.customer, r.provider].includes(u.id))
    .map((r) => ({ i: r.id, s: r.status }))], 2],
  request_rating_update: [(d, u) => {
    const req = requests.get(d.rid);
    const rating = Number(d.rating);
    if (!req || req.status !== 3 || req.rated.includes(u.id) || !(rating >= 0 && rating <= 5)) return null;
    const other = users.get(u.id === req.customer ? req.provider : u.id === req.provider ? req.customer : null);
    if (!other || other.id !== d.pid) return null;
    other.rating = (other.rating * other.votes + rating) / (other.votes + 1);
    other.votes += 1;
    req.rated.push(u.id);
    return [true];
  }, 1],
  start_chat: [(d, u) => {
    const other = users.get(d.pid);
    if (!other || other.id === u.id) return null;
    let chat = [...chats.values()].find((c) => c.users.includes(u.id) && c.users.includes(other.id));
    if (!chat) {
      chat = { id: nextId(), users: [u.id, other.id] };
      chats.set(chat.id, chat);
    }
    return [true, chat.id];
  }, 2],
  send_message: [(d, u) => {
    const chat = chats.get(d.chat_id);
    if (!chat || !chat.users.includes(u.id) || !d.message) return null;
    const m = { id: nextId(), chat: chat.id, from: u.id, name: d.name || u.name, text: d.message, created: new Date().toISOString() };
    messages.push(m);
    chat.users.filter((id) => id !== u.id).forEach((id) => io.to(room(id)).emit('receive_messages', [message(m)]));
    return [true, m.id];
  }, 2],
  check_messages: [(d, u) => {
    const chat = chats.get(d.chat_id);
    if (!chat || !chat.users.includes(u.id)) return null;
    const after = Number(d.lmi) || 0;
    return [true, messages.filter((m) => m.chat === chat.id && Number(m.id) > after).map(message)];
  }, 2],
  get_user_prices: [(d, u) => [true, [...prices.values()].filter((p) => p.owner === u.id).map(ownPrice)], 2],
  get_point_prices: [(d) => [true, [...prices.values()].filter((p) => p.owner === d.pid).map(pointPrice)], 2],
  get_user_metas: [(d, u) => [true, formOf(d.sub_type).map((f) => ({ ...f, v: u.metas[f.k] || '' }))], 2],
  get_point_metas: [(d) => {
    const owner = users.get(d.pid);
    return [true, owner ? formOf(owner.sub_type).map((f) => ({ k: f.k, t: f.t, v: owner.metas[f.k] || '' })) : []];
  }, 2],
  report_user_by_id: [(d, u) => {
    if (!users.has(d.pid) || !String(d.reason || '').trim()) return null;
    reports.push({ by: u.id, pid: d.pid, reason: String(d.reason) });
    return [true];
  }, 1],
};

io.on('connection', (socket) => {
  Object.entries(events).forEach(([name, [handler, count]]) => {
    socket.on(name, (data, ack) => {
      const d = typeof data === 'string' ? JSON.parse(data) : data || {};
      const user = users.get(String(d.uid || ''));
      let answer = null;
      if (user && user.token === d.api_token) {
        socket.join(room(user.id));
        answer = handler(d, user, socket);
      }
      const failure = [false, ...(count > 1 ? [[]] : []), ...Array(Math.max(0, count - 2)).fill('')];
      if (typeof ack === 'function') ack(...(answer || failure));
    });
  });
});

const port = Number(process.env.PORT) || 3939;
httpServer.listen(port, '127.0.0.1', () => console.log(`MapCloud stand-in server on http://127.0.0.1:${port}`));
