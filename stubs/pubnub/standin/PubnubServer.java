// Stand-in for the PubNub network (a hosted service that can't be had here): see README.md.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A small PubNub server for the real 3.7.10 client: publish, long-poll subscribe with timetokens,
 * and leave, over TLS on this machine. The client reaches it as its HTTPS proxy (the https.proxyHost
 * and https.proxyPort settings): the server listens on that port and tunnels every CONNECT, whatever
 * the host, to itself, so every origin the client picks (pubsub-<n>.pubnub.com) lands here. The
 * client trusts it because start() makes a key for *.pubnub.com with keytool and sets
 * HttpsURLConnection's default socket factory to trust that key.
 *
 * Every published message gets the next timetoken and goes to every subscriber of its channel,
 * the sender included: a subscribe at timetoken t gets the messages after t on its channels, or
 * waits for one until POLL_TIMEOUT_MS.
 */
public class PubnubServer {

    private static final long POLL_TIMEOUT_MS = 5000;
    private static final int MAX_MESSAGES = 1000;

    private static final class Message {
        final long timetoken;
        final String subKey;
        final String channel;
        final String payload;

        Message(long timetoken, String subKey, String channel, String payload) {
            this.timetoken = timetoken;
            this.subKey = subKey;
            this.channel = channel;
            this.payload = payload;
        }
    }

    private final List<Message> mMessages = new ArrayList<>();
    private final Map<String, Set<String>> mSubscribers = new HashMap<>();
    private final List<String> mLeaves = new ArrayList<>();
    private final List<List<String>> mPolls = new ArrayList<>();
    private long mLastTimetoken = System.currentTimeMillis() * 10000;
    private HttpsServer mServer;
    private ServerSocket mProxy;
    private final List<Socket> mTunnelSockets = new ArrayList<>();
    private ExecutorService mExecutor;
    private File mKeyDir;

    public synchronized void start() throws Exception {
        mKeyDir = Files.createTempDirectory("pubnub-stand-in").toFile();
        File keyStoreFile = new File(mKeyDir, "key.p12");
        char[] password = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "pubnub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=*.pubnub.com", "-ext", "SAN=dns:*.pubnub.com",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("pubnub", keyStore.getCertificate("pubnub"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        mServer.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();

        mProxy = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getLoopbackAddress());
        int serverPort = mServer.getAddress().getPort();
        mExecutor.execute(() -> acceptTunnels(mProxy, serverPort));
    }

    private void acceptTunnels(ServerSocket proxy, int serverPort) {
        while (true) {
            try {
                Socket client = proxy.accept();
                mExecutor.execute(() -> tunnel(client, serverPort));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Answers a proxy CONNECT request, whatever its host, and joins the client to the HTTPS server.
     */
    private void tunnel(Socket client, int serverPort) {
        try {
            StringBuilder header = new StringBuilder();
            InputStream in = client.getInputStream();
            int b;
            while (!header.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1) {
                header.append((char) b);
            }
            OutputStream out = client.getOutputStream();
            if (!header.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                close(client);
                return;
            }
            Socket server = new Socket(InetAddress.getLoopbackAddress(), serverPort);
            synchronized (mTunnelSockets) {
                mTunnelSockets.add(client);
                mTunnelSockets.add(server);
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            mExecutor.execute(() -> pump(server, client));
            pump(client, server);
        } catch (IOException e) {
            close(client);
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // One side closed
        }
        close(from);
        close(to);
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Already closed
        }
    }

    public void stop() {
        synchronized (this) {
            notifyAll();
        }
        if (null != mServer) {
            close(mProxy);
            synchronized (mTunnelSockets) {
                mTunnelSockets.forEach(PubnubServer::close);
                mTunnelSockets.clear();
            }
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
        if (null != mKeyDir) {
            for (File file : mKeyDir.listFiles()) {
                file.delete();
            }
            mKeyDir.delete();
        }
    }

    /**
     * Publishes a message as another client would.
     */
    public synchronized long publish(String subKey, String channel, String json) {
        long timetoken = ++mLastTimetoken;
        mMessages.add(new Message(timetoken, subKey, channel, json));
        if (mMessages.size() > MAX_MESSAGES) {
            mMessages.remove(0);
        }
        notifyAll();
        return timetoken;
    }

    /**
     * The messages published on a channel so far, oldest first.
     */
    public synchronized List<String> published(String channel) {
        List<String> payloads = new ArrayList<>();
        for (Message message : mMessages) {
            if (message.channel.equals(channel)) {
                payloads.add(message.payload);
            }
        }
        return payloads;
    }

    public synchronized Set<String> subscribers(String channel) {
        return new HashSet<>(mSubscribers.getOrDefault(channel, new HashSet<>()));
    }

    /**
     * The channels left so far, in order.
     */
    public synchronized List<String> leaves() {
        return new ArrayList<>(mLeaves);
    }

    /**
     * Whether a long poll on exactly these channels is waiting now.
     */
    public synchronized boolean polling(String... channels) {
        return mPolls.contains(Arrays.asList(channels));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/");
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String response;
        try {
            if (path.length >= 5 && path[0].equals("v2") && path[1].equals("subscribe")) {
                response = subscribe(path[2], decode(path[3]), query);
            } else if (path.length >= 7 && path[0].equals("publish")) {
                // Publish and subscribe keys are taken as given and never checked, unlike the real
                // service, which rejects keys it does not know; the callback segment path[5] is
                // ignored as well.
                response = "[1,\"Sent\",\"" + publish(path[2], decode(path[4]), decode(path[6])) + "\"]";
            } else if (path.length >= 7 && path[0].equals("v2") && path[1].equals("presence") && path[6].equals("leave")) {
                leave(decode(path[5]), query.get("uuid"));
                response = "{\"status\":200,\"message\":\"OK\",\"action\":\"leave\",\"service\":\"Presence\"}";
            } else {
                // Every other request, such as time, history or here_now, gets 404 here, whereas
                // the real service answers those endpoints.
                send(exchange, 404, "{\"status\":404,\"error\":true,\"message\":\"Not Found\"}");
                return;
            }
        } catch (InterruptedException e) {
            exchange.close();
            return;
        }
        send(exchange, 200, response);
    }

    private synchronized String subscribe(String subKey, String channelList, Map<String, String> query) throws InterruptedException {
        List<String> channels = Arrays.asList(channelList.split(","));
        for (String channel : channels) {
            mSubscribers.computeIfAbsent(channel, c -> new HashSet<>()).add(String.valueOf(query.get("uuid")));
        }
        long since = Long.parseLong(query.getOrDefault("tt", "0"));
        if (since == 0) {
            return "{\"t\":{\"t\":\"" + mLastTimetoken + "\",\"r\":1},\"m\":[]}";
        }
        // A long poll waits at most five seconds here before it returns an empty message list, far
        // shorter than the real service, which holds a subscribe open for several minutes.
        long deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS;
        List<Message> found = new ArrayList<>();
        mPolls.add(channels);
        try {
            while (found.isEmpty() && null != mServer && System.currentTimeMillis() < deadline) {
                for (Message message : mMessages) {
                    if (message.timetoken > since && message.subKey.equals(subKey) && channels.contains(message.channel)) {
                        found.add(message);
                    }
                }
                if (found.isEmpty()) {
                    wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
            }
        } finally {
            mPolls.remove(channels);
        }
        StringBuilder messages = new StringBuilder();
        long timetoken = found.isEmpty() ? since : found.get(found.size() - 1).timetoken;
        for (Message message : found) {
            // Each message carries only its channel as c and b and its payload as d, while the
            // real service's envelope adds further fields such as the publish timetoken and the
            // subscribe key.
            messages.append(messages.length() > 0 ? "," : "")
                    .append("{\"c\":\"").append(message.channel).append("\",\"b\":\"").append(message.channel)
                    .append("\",\"d\":").append(message.payload).append('}');
        }
        return "{\"t\":{\"t\":\"" + timetoken + "\",\"r\":1},\"m\":[" + messages + "]}";
    }

    /**
     * Leaving only drops the uuid and records the channel here; unlike the real service, neither
     * this nor a subscribe sends join or leave events on the channel's -pnpres presence channel.
     */
    private synchronized void leave(String channelList, String uuid) {
        for (String channel : channelList.split(",")) {
            Set<String> subscribers = mSubscribers.get(channel);
            if (null != subscribers) {
                subscribers.remove(String.valueOf(uuid));
            }
            mLeaves.add(channel);
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        } catch (IOException e) {
            // The client gave up on a long poll
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (null != rawQuery) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        return query;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
