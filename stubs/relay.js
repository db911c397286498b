// Stand-in for the message relay (the WebSocket server behind wsUrl), for runs on this machine only.
// node stubs/relay.js PORT: accepts ws://127.0.0.1:PORT/ws?token=..., logs connections, subscribes
// and closes; each line "TAG PAYLOAD" typed on standard input goes, as it is, to TAG's subscribers.
const { WebSocketServer } = require('ws');

const wss = new WebSocketServer({ host: '127.0.0.1', port: Number(process.argv[2]), path: '/ws' });
wss.on('listening', () => console.log(`relay listening on ws://127.0.0.1:${wss.address().port}/ws`));
wss.on('connection', (ws, req) => {
  const token = new URL(req.url, 'ws://relay').searchParams.get('token');
  console.log(`connection token=${token}`);
  ws.on('message', (data) => {
    let frame;
    try { frame = JSON.parse(data); } catch { return; }
    if (frame.type !== 'subscribe') return;
    ws.tag = frame.receiver_tag;
    console.log(`subscribe token=${token} receiver_tag=${ws.tag}`);
  });
  ws.on('close', (code) => console.log(`close token=${token} code=${code}`));
});
require('readline').createInterface({ input: process.stdin }).on('line', (line) => {
  const [, tag, payload] = line.match(/^(\S+) (.*)$/) || [];
  if (tag === undefined) return;
  let sent = 0;
  for (const ws of wss.clients) if (ws.tag === tag) { ws.send(payload); sent++; }
  console.log(`sent to ${sent} subscriber(s) of ${tag}`);
});
