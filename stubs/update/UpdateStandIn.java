/*
 * Stand-in for the app's update server, for runs and tests of the app on one machine.
 *
 * Plain JDK (Java 17). On 127.0.0.1:PORT (default 8087) it serves the version XML that the app's
 * update check reads (UpdateApkManager, ParseXmlService) at any path ending in .xml, with the
 * version number given on the command line, and the package file that XML names, /rfhome_vN.apk:
 * a text line that says it stands in for the update package, padded to 256 KB. It ends when the
 * process that started it ends.
 *
 * Usage: java UpdateStandIn.java VERSION [PORT]
 */

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class UpdateStandIn {
    public static void main(String[] args) throws Exception {
        String version = args[0];
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8087;
        String name = "rfhome_v" + version;
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
                + "  <version>" + version + "</version>\n  <name>" + name + "</name>\n"
                + "  <url>http://127.0.0.1:" + port + "/" + name + ".apk</url>\n"
                + "  <message>\u65b0\u7248\u672c " + version + "</message>\n"
                + "  <message_en>Version " + version + " is out: faster scenes.</message_en>\n</update>\n")
                .getBytes(StandardCharsets.UTF_8);
        byte[] apk = Arrays.copyOf(("Stand-in for the RF Home update package, version " + version + "\n")
                .getBytes(StandardCharsets.UTF_8), 256 * 1024);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = path.endsWith(".xml") ? xml : path.equals("/" + name + ".apk") ? apk : null;
            int status = body == null ? 404 : 200;
            body = body == null ? "not found\n".getBytes(StandardCharsets.UTF_8) : body;
            System.err.println(ex.getRequestMethod() + " " + path + " " + status);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.err.println("update stand-in: version " + version + " at http://127.0.0.1:" + port + "/");
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
    }
}
