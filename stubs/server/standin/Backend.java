// Stand-in for the app's backend servers (account API, update server, ...): one program listening
// on 127.0.0.1 on the ports the app's code names; stubs/hosts points every host name the code
// names at this machine, and keystore.p12 holds one certificate for all of them. Its data is
// data.json beside this file. Run on its own (after mvn test-compile):
//   java -cp "target/test-classes:$(cat target/test-classpath.txt)" standin.Backend [data.json]
// Each line typed on its standard input is a console command; "help" lists them.
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jdk.security.jarsigner.JarSigner;

public class Backend {
    public static final String DATA = "stubs/server/data.json";
    /** Files served over HTTPS on 443, by host name: files/<host>/<path>. */
    public static final String FILES = "stubs/server/files";
    public static final String KEYSTORE = "stubs/server/keystore.p12";
    public static final String APK = "target/resources.ap_";
    public static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    public final Data data;
    public final UserApi users;
    public final CourseApi courses;
    public final LogServer logs = new LogServer();
    public ClassApi classes;
    /** The push channel on TCP 9669. */
    public PushServer push;
    public ToolApi tools;
    private final List<HttpServer> servers = new ArrayList<>();

    private Backend(Data data) {
        this.data = data;
        this.users = new UserApi(data);
        this.courses = new CourseApi(data);
        consoles.add(new Console() {
            @Override
            public String command(String[] words) throws Exception {
                if (words[0].equals("update") && words.length == 2) {
                    data.update.put("version", words[1]).put("version_d", words[1]);
                    return "offering version " + words[1];
                }
                if (words[0].equals("uploads")) {
                    return logs.describe();
                }
                return words[0].equals("users") ? data.describeUsers() : null;
            }

            @Override
            public String help() {
                return "users: the accounts, with their phone and password\n"
                        + "update <x.y.z.p>: the update server offers that version\n"
                        + "uploads: the uploaded files (uid/order id/file key) and telemetry events";
            }
        });
    }

    public static Backend start(File dataFile) throws Exception {
        Backend backend = new Backend(Data.load(dataFile));
        SSLContext tls = tls();
        HttpServer api = backend.https(tls, 9667);
        backend.users.register(api);
        backend.courses.register(api);
        HttpServer web = backend.https(tls, 443);
        web.createContext("/ci/android_ver.json", Http.json(request -> backend.data.update));
        web.createContext("/ci/Pellemex.apk", exchange -> Http.send(exchange, 200, "application/vnd.android.package-archive", apk()));
        web.createContext("/", Http.files(new File(FILES)));
        // the log upload services and telemetry, plain HTTP
        backend.logs.register(backend.http(9501), backend.http(11001), backend.http(23620), backend.http(8001));
        // the live class: join_course and the class's calls, the RTC policy, connectRoom, the room server
        backend.classes = new ClassApi(backend.data);
        backend.classes.start(api, web);
        backend.consoles.add(backend.classes);
        // settings: uploaded avatars
        backend.users.registerPhotos(web);
        // the class tools: get_class_tool, commit_answer, preemptive_answer, get_user_info, echo_report
        backend.tools = new ToolApi(backend.data, backend.classes.rooms);
        backend.tools.register(api);
        backend.consoles.add(backend.tools);
        backend.consoles.add(new Courseware(backend.classes.rooms));
        // the records of ended classes, for playback
        new RecordApi(backend.data).register(api, web);
        for (HttpServer server : backend.servers) {
            server.start();
        }
        // the push channel (PushServer.java)
        backend.push = new PushServer(backend.data, 9669);
        backend.consoles.add(backend.push);
        return backend;
    }

    public static Backend start() throws Exception {
        return start(new File(DATA));
    }

    private HttpServer http(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        servers.add(server);
        return server;
    }

    private HttpServer https(SSLContext tls, int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        servers.add(server);
        return server;
    }

    private static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    /**
     * The APK the update server offers: the app's package as the build makes it (manifest and
     * resources, target/resources.ap_), signed with the key a release build is signed with
     * (the one key of keystore.p12 stands in for it).
     */
    public static byte[] apk() throws java.io.IOException {
        try (ZipFile zip = new ZipFile(APK)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new JarSigner.Builder(releaseKey()).build().sign(zip, out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
    }

    public static KeyStore.PrivateKeyEntry releaseKey() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        return (KeyStore.PrivateKeyEntry) keys.getEntry(keys.aliases().nextElement(), new KeyStore.PasswordProtection(KEYSTORE_PASSWORD));
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        try {
            classes.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (push != null) {
            push.stop();
        }
    }

    /** A part of the backend that takes console commands. */
    public interface Console {
        /** What the console prints for the command, or null when it is not this part's. */
        String command(String[] words) throws Exception;

        /** One line a command: its words and what it does. */
        String help();
    }

    final List<Console> consoles = new ArrayList<>();

    /** One console command; returns what the console prints. */
    public String console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            for (Console part : consoles) {
                String reply = part.command(words);
                if (reply != null) {
                    return reply;
                }
            }
        } catch (Exception e) {
            return "failed: " + e;
        }
        StringBuilder help = new StringBuilder("commands:");
        for (Console part : consoles) {
            help.append('\n').append(part.help());
        }
        return help.toString();
    }

    public static void main(String[] args) throws Exception {
        Backend backend = start(new File(args.length > 0 ? args[0] : DATA));
        System.out.println("backend up: https 9667 (api), https 443 (update and files)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println(backend.console(line));
        }
    }
}
