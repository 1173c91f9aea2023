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
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    public static final String DATA = "stubs/server/data.json";
    public static final String KEYSTORE = "stubs/server/keystore.p12";
    public static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    public final Data data;
    public final UserApi users;
    private final List<HttpServer> servers = new ArrayList<>();

    private Backend(Data data) {
        this.data = data;
        this.users = new UserApi(data);
    }

    public static Backend start(File dataFile) throws Exception {
        Backend backend = new Backend(Data.load(dataFile));
        SSLContext tls = tls();
        HttpServer api = backend.https(tls, 9667);
        backend.users.register(api);
        HttpServer web = backend.https(tls, 443);
        web.createContext("/ci/android_ver.json", Http.json(request -> backend.data.update));
        for (HttpServer server : backend.servers) {
            server.start();
        }
        return backend;
    }

    public static Backend start() throws Exception {
        return start(new File(DATA));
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

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    /** One console command; returns what the console prints. */
    public String console(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "":
                return "";
            case "users":
                return data.describeUsers();
            default:
                return "commands: users";
        }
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
