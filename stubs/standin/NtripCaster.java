/*
 * Stand-in for the NTRIP caster of the correction service, which can't be had: a small NTRIP v1
 * caster on loopback. A base station uploads with "SOURCE <password> /<mount>" and gets
 * "ICY 200 OK"; a client's "GET /<mount> HTTP/1.0" gets "ICY 200 OK" and then every byte the
 * mount's source sends, or "HTTP/1.0 401 Unauthorized" on a mount that wants a user it did not
 * give; an unknown mount gets the source table. It keeps each client's request and the lines the
 * client sends (its GGA), so a run can show them.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NtripCaster implements Closeable {
    private final ServerSocket socket;
    private final String sourcePassword;
    /** The clients listening on each mount that has a source. */
    private final Map<String, List<OutputStream>> mounts = new ConcurrentHashMap<>();
    /** user:password a mount asks of its clients. */
    private final Map<String, String> protectedMounts = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> clientLines = Collections.synchronizedList(new ArrayList<>());

    /** Port 0 takes a free one; sources must give sourcePassword. */
    public NtripCaster(int port, String sourcePassword) throws IOException {
        this.sourcePassword = sourcePassword;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "NtripCaster");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** From now on clients of the mount must send Basic authorization for user and password. */
    public void protect(String mount, String user, String password) {
        protectedMounts.put(mount, user + ":" + password);
    }

    /** Each client request with its headers, oldest first. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The lines clients sent after their request, such as their GGA. */
    public List<String> clientLines() {
        return new ArrayList<>(clientLines);
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        for (List<OutputStream> clients : mounts.values()) {
            for (OutputStream client : clients) {
                closeQuietly(client);
            }
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                Thread worker = new Thread(() -> serve(connection), "NtripCaster-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket connection) {
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = connection.getOutputStream();
            String first = LoopbackHttpServer.readLine(in);
            StringBuilder request = new StringBuilder(first);
            String authorization = null;
            for (String header = LoopbackHttpServer.readLine(in); !header.isEmpty(); header = LoopbackHttpServer.readLine(in)) {
                request.append("\n").append(header);
                if (header.toLowerCase().startsWith("authorization: basic ")) {
                    authorization = new String(Base64.getDecoder().decode(header.substring(21).trim()), StandardCharsets.UTF_8);
                }
            }
            String[] words = first.split(" ");
            if (words[0].equals("SOURCE") && words.length >= 3) {
                if (!words[1].equals(sourcePassword)) {
                    reply(out, "ERROR - Bad Password\r\n");
                    connection.close();
                    return;
                }
                String mount = words[2].startsWith("/") ? words[2].substring(1) : words[2];
                List<OutputStream> clients = mounts.computeIfAbsent(mount, k -> new CopyOnWriteArrayList<>());
                reply(out, "ICY 200 OK\r\n");
                relay(in, clients);
                mounts.remove(mount);
                connection.close();
            } else if (words[0].equals("GET") && words.length >= 2) {
                requests.add(request.toString());
                String mount = words[1].substring(1);
                List<OutputStream> clients = mounts.get(mount);
                String wanted = protectedMounts.get(mount);
                if (clients == null) {
                    StringBuilder table = new StringBuilder();
                    for (String known : mounts.keySet()) {
                        // Every entry claims RTCM 3.2 and leaves most fields empty, whatever the
                        // source sends, where an NTRIP source table describes each stream.
                        table.append("STR;").append(known).append(";").append(known).append(";RTCM 3.2;;;;;;;;;;;;;N;N;;\r\n");
                    }
                    table.append("ENDSOURCETABLE\r\n");
                    reply(out, "SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + table.length() + "\r\n\r\n" + table);
                    connection.close();
                } else if (wanted != null && !wanted.equals(authorization)) {
                    reply(out, "HTTP/1.0 401 Unauthorized\r\n\r\n");
                    connection.close();
                } else {
                    reply(out, "ICY 200 OK\r\n\r\n");
                    clients.add(out);
                    try {
                        for (String line = LoopbackHttpServer.readLine(in); ; line = LoopbackHttpServer.readLine(in)) {
                            clientLines.add(line);
                        }
                    } finally {
                        clients.remove(out);
                        connection.close();
                    }
                }
            } else {
                reply(out, "HTTP/1.0 400 Bad Request\r\n\r\n");
                connection.close();
            }
        } catch (IOException ended) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Every byte the source sends goes to the mount's clients until the source hangs up. */
    private static void relay(InputStream source, List<OutputStream> clients) throws IOException {
        byte[] buffer = new byte[4096];
        for (int n = source.read(buffer); n >= 0; n = source.read(buffer)) {
            for (OutputStream client : clients) {
                try {
                    client.write(buffer, 0, n);
                    client.flush();
                } catch (IOException gone) {
                    clients.remove(client);
                }
            }
        }
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static void closeQuietly(OutputStream out) {
        try {
            out.close();
        } catch (IOException ignored) {
        }
    }
}
