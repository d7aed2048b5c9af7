/*
 * Stand-in for Alibaba Cloud OSS, which can't be had here: a loopback HTTP server that keeps
 * objects in a folder (<root>/<bucket>/<key>) and answers the requests the OSS Android SDK makes
 * (put an object, get an object with its length, list a bucket by prefix as OSS's XML listing, the
 * error XML with 404 for a missing object or bucket). The SDK reaches it unchanged through the
 * JVM's HTTPS proxy setting (https.proxyHost/https.proxyPort pointing here): it tunnels to
 * https://<bucket>.oss-cn-hangzhou.aliyuncs.com, so the bucket is named by the Host header.
 * It checks no keys.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OssServer extends LoopbackHttpServer {
    private final File root;
    private final AtomicLong requestIds = new AtomicLong();

    /** Port 0 takes a free one; buckets are the folders below root, created here if named. */
    public OssServer(int port, File root, String... buckets) throws IOException {
        super(port);
        this.root = root;
        for (String bucket : buckets) {
            new File(root, bucket).mkdirs();
        }
    }

    /** Points this JVM's HTTPS proxy, and so the OSS SDK, at this server. */
    public void useAsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(getPort()));
    }

    /** The stored object, or null. */
    public byte[] object(String bucket, String key) throws IOException {
        File file = new File(new File(root, bucket), key);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    public void put(String bucket, String key, byte[] data) throws IOException {
        File file = new File(new File(root, bucket), key);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    @Override
    protected Response handle(Request request) throws Exception {
        String host = request.uri.getHost() != null ? request.uri.getHost() : request.headers.getOrDefault("host", "");
        String bucket = host.substring(0, Math.max(0, host.indexOf('.')));
        String key = request.uri.getPath().length() > 1 ? request.uri.getPath().substring(1) : "";
        File bucketDir = new File(root, bucket);
        if (bucket.isEmpty() || !bucketDir.isDirectory()) {
            return error(404, "NoSuchBucket", "The specified bucket does not exist.");
        }
        File file = new File(bucketDir, key);
        if (request.method.equals("PUT") && !key.isEmpty()) {
            put(bucket, key, request.body);
            Response ok = withId(new Response(200, null, null));
            // The ETag is the hex of Java's array hash, not the MD5 of the content that OSS gives.
            ok.headers.put("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(request.body)).toUpperCase(Locale.ROOT) + "\"");
            return ok;
        }
        if ((request.method.equals("GET") || request.method.equals("HEAD")) && !key.isEmpty()) {
            if (!file.isFile()) {
                return error(404, "NoSuchKey", "The specified key does not exist.");
            }
            return withId(new Response(200, "application/octet-stream", Files.readAllBytes(file.toPath())));
        }
        if (request.method.equals("GET")) {
            // Only prefix is read: marker, delimiter and max-keys are ignored and the listing is
            // never truncated, while OSS honours them.
            return list(bucket, bucketDir, parameter(request, "prefix"));
        }
        // DELETE, among others, gets 405 here, though OSS deletes objects.
        return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
    }

    private Response list(String bucket, File bucketDir, String prefix) throws IOException {
        List<String> keys;
        try (Stream<java.nio.file.Path> files = Files.walk(bucketDir.toPath())) {
            keys = files.filter(Files::isRegularFile)
                    .map(p -> bucketDir.toPath().relativize(p).toString().replace(File.separatorChar, '/'))
                    .filter(k -> k.startsWith(prefix)).sorted().collect(Collectors.toList());
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>");
        xml.append("<Name>").append(bucket).append("</Name><Prefix>").append(escape(prefix))
                .append("</Prefix><Marker></Marker><MaxKeys>1000</MaxKeys><Delimiter></Delimiter><IsTruncated>false</IsTruncated>");
        for (String key : keys) {
            File file = new File(bucketDir, key);
            // The ETag here is the length in hex, unlike OSS's MD5 of the content.
            xml.append("<Contents><Key>").append(escape(key)).append("</Key><LastModified>")
                    .append(iso.format(new Date(file.lastModified()))).append("</LastModified><ETag>\"")
                    .append(Long.toHexString(file.length())).append("\"</ETag><Type>Normal</Type><Size>").append(file.length())
                    .append("</Size><StorageClass>Standard</StorageClass><Owner><ID>0</ID><DisplayName>0</DisplayName></Owner></Contents>");
        }
        xml.append("</ListBucketResult>");
        return withId(new Response(200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static String parameter(Request request, String name) throws Exception {
        String query = request.uri.getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return java.net.URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                }
            }
        }
        return "";
    }

    private Response error(int status, String code, String message) {
        long id = requestIds.incrementAndGet();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + id + "</RequestId><HostId>127.0.0.1</HostId></Error>";
        Response response = new Response(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
        response.headers.put("x-oss-request-id", String.valueOf(id));
        return response;
    }

    private Response withId(Response response) {
        response.headers.put("x-oss-request-id", String.valueOf(requestIds.incrementAndGet()));
        return response;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
