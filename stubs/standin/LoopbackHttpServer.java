/*
 * Part of the stand-ins for servers that can't be had: a small HTTP/1.1 server on loopback that the
 * stand-ins build on. It sends header names exactly as given, as real servers do (the JDK's own
 * server rewrites them, "Cache-Control" to "Cache-control"), and closes each connection after its
 * answer. A request line may carry an absolute URL, as one sent through an HTTP proxy does. It
 * speaks HTTPS where asked, and tunnels a proxy's CONNECT into HTTPS, with the certificate of
 * stubs/standin-tls.p12 (for localhost, 127.0.0.1 and OSS's host names), which it makes this JVM
 * trust, as a phone trusts the real servers' certificates.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public abstract class LoopbackHttpServer implements Closeable {

    /** A request: method, URI (path and query), headers with lower-case names, body. */
    public static class Request {
        public String method;
        public URI uri;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body;
    }

    /** An answer: status, headers as they go on the wire, body (null for none). */
    public static class Response {
        public final int status;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
        }
    }

    private static final String KEY_STORE = "stubs/standin-tls.p12";
    private static final String KEY_STORE_PASSWORD = "standin";
    private static SSLContext tls;
    private final ServerSocket socket;

    /** Port 0 takes a free one. */
    protected LoopbackHttpServer(int port) throws IOException {
        this(port, false);
    }

    /** Port 0 takes a free one; https answers over TLS only. */
    protected LoopbackHttpServer(int port, boolean https) throws IOException {
        // set up even for a plain server: a proxy's CONNECT is tunnelled into TLS
        SSLContext context = tls();
        socket = https ? context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress())
                : new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, getClass().getSimpleName());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    protected abstract Response handle(Request request) throws Exception;

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                Thread worker = new Thread(() -> serve(connection));
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** The stand-ins' certificate and key; the first call makes this JVM's HTTPS clients trust it. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            try {
                KeyStore store = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(KEY_STORE)) {
                    store.load(in, KEY_STORE_PASSWORD.toCharArray());
                }
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(store, KEY_STORE_PASSWORD.toCharArray());
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(store);
                tls = SSLContext.getInstance("TLS");
                tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            } catch (Exception e) {
                throw new IOException("the stand-ins' certificate", e);
            }
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            System.setProperty("javax.net.ssl.trustStore", KEY_STORE);
            System.setProperty("javax.net.ssl.trustStorePassword", KEY_STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        return tls;
    }

    private void serve(Socket connection) {
        try (Socket s = connection) {
            InputStream in = s.getInputStream();
            Request request = new Request();
            String[] line = readLine(in).split(" ");
            request.method = line[0];
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                // A header line with no colon throws here, and the connection drops with no
                // answer, where an HTTP server answers 400.
                int colon = header.indexOf(':');
                request.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
            }
            if ("CONNECT".equals(request.method)) {
                // a proxy's tunnel: the client's TLS session ends here, and the request inside is served
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                SSLSocket tunnel = (SSLSocket) tls().getSocketFactory().createSocket(s, null, s.getPort(), true);
                tunnel.setUseClientMode(false);
                serve(tunnel);
                return;
            }
            request.uri = URI.create(line[1]);
            // Only Content-Length is read, so a chunked request body is never read, though
            // HTTP/1.1 servers must accept chunked bodies.
            int length = Integer.parseInt(request.headers.getOrDefault("content-length", "0"));
            request.body = in.readNBytes(length);
            Response response;
            try {
                response = handle(request);
            } catch (Exception e) {
                response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            // Every status below 400 is called OK and every other one Error, rather than its
            // standard reason phrase.
            StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " " + (response.status < 400 ? "OK" : "Error") + "\r\n");
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            boolean hasBody = response.body != null && !"HEAD".equals(request.method);
            head.append("Content-Length: ").append(response.body == null ? 0 : response.body.length).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (hasBody) {
                out.write(response.body);
            }
            out.flush();
        } catch (Exception ignored) {
        }
    }

    /** One line without its CR LF; throws when the peer has hung up. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
