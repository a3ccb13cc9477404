/*
 * Stand-in backend for the IMS app (not the real server): the Socket.IO chat endpoint
 * (url_new_messaging_app) on netty-socketio, over the same certificate. A client joins with
 * join_room [room, stadium, chatId]; chat_message is stored, acknowledged with its id and relayed to
 * the connected recipients; unread_messages / updated_messages answer with what is waiting;
 * update_message_status marks messages delivered; online_clients lists who is connected.
 */
package stubbackend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ChatServer {

    private final SocketIOServer server;
    private final Map<SocketIOClient, String> chatIds = new ConcurrentHashMap<>();
    /** Every message sent, in order: id, from, to, message, mode, from_name, filename, attachment, created_on, status. */
    public final List<Map<String, Object>> messages = new ArrayList<>();
    private final AtomicLong nextId = new AtomicLong(9000);

    public ChatServer(int port, Path keystore) throws IOException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        // A test JVM after another binds the port while the last one's connections linger.
        config.getSocketConfig().setReuseAddress(true);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStorePassword("changeit");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            config.setKeyStore(new java.io.ByteArrayInputStream(in.readAllBytes()));
        }
        server = new SocketIOServer(config);
        server.addEventListener("join_room", Object.class, (client, data, ack) -> {
            List<?> args = list(data);
            chatIds.put(client, String.valueOf(args.get(args.size() - 1)));
            client.sendEvent("sucess_join_room");
            server.getBroadcastOperations().sendEvent("online_clients", new ArrayList<>(chatIds.values()));
        });
        server.addEventListener("chat_message", Map.class, (client, data, ack) -> {
            Map<String, Object> m = store(data);
            if (ack.isAckRequested()) ack.sendAckData(m.get("id"));
            relay(m);
        });
        server.addEventListener("unread_messages", Object.class, (client, data, ack) ->
                client.sendEvent("responce_unread_messages", waitingFor(list(data), null)));
        server.addEventListener("updated_messages", Object.class, (client, data, ack) -> {
            List<?> args = list(data);
            client.sendEvent("responce_updated_messages", waitingFor(args, String.valueOf(args.get(3))));
        });
        server.addEventListener("update_message_status", Object.class, (client, data, ack) -> {
            for (Object o : list(data)) {
                Map<?, ?> u = (Map<?, ?>) o;
                synchronized (messages) {
                    for (Map<String, Object> m : messages) {
                        if (m.get("id").equals(String.valueOf(u.get("id")))) m.put("status", u.get("message_status"));
                    }
                }
            }
        });
        server.addDisconnectListener(client -> {
            chatIds.remove(client);
            server.getBroadcastOperations().sendEvent("online_clients", new ArrayList<>(chatIds.values()));
        });
        server.start();
    }

    /** A message from a web user's client (the start command's chat= step), stored and relayed as one from a socket. */
    public void send(String from, String fromName, String to, String message) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("from", from);
        data.put("from_name", fromName);
        data.put("mode", "private");
        data.put("message", message);
        data.put("to", to);
        relay(store(data));
    }

    private Map<String, Object> store(Map<?, ?> data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(nextId.incrementAndGet()));
        for (String k : new String[]{"message", "filename", "attachment", "from", "from_name", "mode"}) {
            if (data.containsKey(k)) m.put(k, String.valueOf(data.get(k)));
        }
        m.put("created_on", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        m.put("to", list(data.get("to")));
        m.put("status", "S");
        synchronized (messages) {
            messages.add(m);
        }
        return m;
    }

    private void relay(Map<String, Object> m) {
        for (Map.Entry<SocketIOClient, String> e : chatIds.entrySet()) {
            if (((List<?>) m.get("to")).contains(e.getValue())) e.getKey().sendEvent("chat_message", outgoing(m));
        }
    }

    /** Messages to the chat id in args[2] not yet delivered, or (with a date) created after it. */
    private List<Map<String, Object>> waitingFor(List<?> args, String after) {
        String chatId = String.valueOf(args.get(2));
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (messages) {
            for (Map<String, Object> m : messages) {
                if (!((List<?>) m.get("to")).contains(chatId)) continue;
                boolean waiting = after == null ? !"D".equals(m.get("status"))
                        : String.valueOf(m.get("created_on")).compareTo(after) > 0;
                if (waiting) out.add(outgoing(m));
            }
        }
        return out;
    }

    private static Map<String, Object> outgoing(Map<String, Object> m) {
        Map<String, Object> o = new LinkedHashMap<>(m);
        o.remove("to");
        o.remove("status");
        return o;
    }

    private static List<?> list(Object data) {
        if (data instanceof List) return (List<?>) data;
        if (data instanceof Collection) return new ArrayList<>((Collection<?>) data);
        List<Object> one = new ArrayList<>();
        one.add(data);
        return one;
    }

    public void stop() {
        server.stop();
    }
}
