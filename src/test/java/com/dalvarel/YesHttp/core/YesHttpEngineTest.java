package com.dalvarel.YesHttp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the library, sent through YesHttpEngine to the JDK's HttpServer on 127.0.0.1.
 */
public class YesHttpEngineTest {

    /**
     * The upload body must contain this delimiter, while the Content-Type header carries the
     * boundary with two fewer leading dashes, as multipart framing puts "--" before the boundary
     * in the body.
     */
    private static final String BOUNDARY = "------WebKitFormBoundaryT1HoybnYeFOGFlBR";

    /**
     * JUnit gives each test a new, empty folder, which holds the upload file, the download folder
     * and the generated keystore.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * startHttps replaces this with the HTTPS server, so stop() always shuts down whichever server
     * is current.
     */
    private HttpServer server;
    /**
     * Holds the plain server's address with its chosen port; the HTTPS tests build their own URL
     * instead.
     */
    private String base;

    // what the server received last
    private volatile String method;
    private volatile String query;
    private volatile Headers requestHeaders;
    /**
     * These fields are volatile because the handler writes them on a server thread and the test
     * thread reads them after send; body is stored already inflated when the request was gzipped.
     */
    private volatile byte[] body;

    // the certificate of the last key serverContext made
    private X509Certificate serverCertificate;

    // what the listeners got
    private final List<String> answers = new ArrayList<>();
    /**
     * These lists are empty at the start of every test, since JUnit creates a new instance for
     * each test method.
     */
    private final List<String> errors = new ArrayList<>();
    private final List<String> logLines = new ArrayList<>();

    /**
     * This is the shared success listener. The assertions expect each answer line to come with a
     * trailing newline, so the server's "hello" arrives as "hello\n".
     */
    private final TextBaseResponseListener text = new TextBaseResponseListener() {
        @Override
        public void responseMe(String result) {
            answers.add(result);
        }
    };

    /**
     * Per the assertions, this receives either a non-200 body or a message starting "ERROR-->:"
     * when the exchange itself fails.
     */
    private final BaseErrorResponse error = new BaseErrorResponse() {
        @Override
        public void onError(String errorBodyData) {
            errors.add(errorBodyData);
        }
    };

    /**
     * Every level goes into one list, so the POST test can look for a line without caring which
     * level logged it.
     */
    private final Request.YesLog log = new Request.YesLog() {
        public void w(String line) { logLines.add(line); }
        public void e(String line) { logLines.add(line); }
        public void d(String line) { logLines.add(line); }
        public void i(String line) { logLines.add(line); }
        public void v(String line) { logLines.add(line); }
    };

    /** A caller's observer: sets a request property on the connection. */
    private final Request.HttpObserver observer = new Request.HttpObserver() {
        @Override
        public void Observe(URLConnection connection) {
            // The JSON, POST and upload tests check this header on the server side, which proves
            // the observer ran before the request went out.
            connection.setRequestProperty("Observed", "yes");
        }
    };

    /** A StringRequest whose overridable parts the tests set. */
    static class Req extends StringRequest {
        final Map<String, String> sendParams = new HashMap<>();
        final Map<String, String> sendHeaders = new HashMap<>();
        boolean encode, gzip;
        /**
         * This stays -1 unless a test sets it; only the download test changes it, to 24.
         */
        int version = -1;
        ResponseCodeHandler codeHandler;
        MyTrustManager trustManager;

        /**
         * protocol takes one of the Request.Protocol constants, and the tests pass HTTP, HTTPS or
         * HTTPS_IGNORE_CERT.
         */
        Req(HttpMethod method, String url, Response.Listener response, Request.HttpObserver observer,
                Response.ErrorListener errorListener, Request.YesLog log, short protocol) {
            super(method, url, response, observer, errorListener, log, protocol);
        }

        /**
         * Each override copies the test's own map into the one the library passes in, so tests
         * must fill sendParams and sendHeaders before calling send.
         */
        @Override public void getParams(Map<String, String> params) { params.putAll(sendParams); }
        @Override public void getHeaders(Map<String, String> headers) { headers.putAll(sendHeaders); }
        @Override public boolean urlEncode() { return encode; }
        @Override public boolean useGzip() { return gzip; }
        @Override public int getVersion() { return version; }
        @Override public ResponseCodeHandler getCodeHandler() { return codeHandler; }
        @Override public MyTrustManager getTrustManager() { return trustManager; }
    }

    static class Json extends JsonRequest {
        final String jsonBody;
        final Map<String, String> sendParams = new HashMap<>();

        Json(String jsonBody, String url, Response.Listener response, Response.ErrorListener errorListener) {
            // The JSON test sends a request from this constructor with a null body, and the server
            // sees it arrive as PUT with a body built from getParams.
            super(url, response, errorListener, null);
            this.jsonBody = jsonBody;
        }

        Json(String jsonBody, String url, Response.Listener response, Request.HttpObserver observer,
                Response.ErrorListener errorListener) {
            // This passes an explicit HTTP protocol along with the observer; the request the JSON
            // test builds this way arrives as POST.
            super(url, response, observer, errorListener, null, Request.Protocol.HTTP);
            this.jsonBody = jsonBody;
        }

        @Override public String JsonBodyBuilder() { return jsonBody; }
        @Override public void getParams(Map<String, String> params) { params.putAll(sendParams); }
    }

    @Before
    public void start() throws IOException {
        // Port 0 lets the OS choose a free port, and base reads the chosen port back from the
        // bound address.
        server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Records each request; answers "hello", gzipped under /gzip, 404 "not\nfound" under /missing,
     * 500 with no body under /empty, and drops the connection after "hel" under /cut.
     */
    private <T extends HttpServer> T serve(T httpServer) {
        httpServer.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            query = exchange.getRequestURI().getRawQuery();
            requestHeaders = exchange.getRequestHeaders();
            InputStream in = exchange.getRequestBody();
            // Gzipped request bodies are inflated here, so tests compare plain text whether or not
            // useGzip was set.
            body = readAll("gzip".equals(requestHeaders.getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in);
            String path = exchange.getRequestURI().getPath();
            if ("/cut".equals(path)) {
                // Length 0 makes the server send the body chunked. After three bytes the handler
                // throws, so the connection is dropped mid-body and the client sees a truncated
                // stream.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("hel".getBytes(StandardCharsets.UTF_8));
                exchange.getResponseBody().flush();
                throw new IOException("cut");
            }
            byte[] answer = ("/missing".equals(path) ? "not\nfound" : "hello").getBytes(StandardCharsets.UTF_8);
            // The GET test reads this header back through processResponseHeaders.
            exchange.getResponseHeaders().add("Answer", "yes");
            if ("/gzip".equals(path)) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (OutputStream out = new GZIPOutputStream(zipped)) {
                    out.write(answer);
                }
                // The body is compressed after the text is chosen, so the length declared below is
                // the compressed size.
                answer = zipped.toByteArray();
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            if ("/empty".equals(path)) {
                // Length -1 sends no body, and the error test expects an empty string at the error
                // listener for this 500.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            // The declared length must equal answer.length, or the client would read a short or
            // hanging body.
            exchange.sendResponseHeaders("/missing".equals(path) ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        httpServer.start();
        return httpServer;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // The loop keeps reading until read returns -1; the 1024-byte buffer only limits each
        // chunk, not the total.
        for (int len; (len = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * body is null until a request reaches the server, so calling this earlier throws
     * NullPointerException.
     */
    private String received() {
        return new String(body, StandardCharsets.UTF_8);
    }

    @Test
    public void getAppendsEncodedParamsAndHeaders() {
        final List<String> answerHeader = new ArrayList<>();
        // The anonymous subclass overrides processResponseHeaders so the test can capture the
        // response's "Answer" header values.
        Req request = new Req(HttpMethod.GET, base + "/text?a=1", text, null, error, null, Request.Protocol.HTTP) {
            @Override
            public void processResponseHeaders(Map<String, List<String>> header) {
                answerHeader.addAll(header.get("Answer"));
            }
        };
        request.sendParams.put("q", "a b&c");
        request.sendHeaders.put("Token", "t1");
        YesHttpEngine.getYesHttpEngine().send(request);

        assertEquals("GET", method);
        // The existing query "a=1" is kept and q is appended with '&', with its space turned into
        // '+' and its '&' into %26, even though encode is left false for this GET.
        assertEquals("a=1&q=a+b%26c", query);
        assertEquals("t1", requestHeaders.getFirst("Token"));
        assertTrue(requestHeaders.getFirst("User-Agent").startsWith("Mozilla/4.0"));
        assertEquals(Arrays.asList("hello\n"), answers);
        assertEquals(Arrays.asList("yes"), answerHeader);

        // A body cut off after "hel" must reach the error listener and add no second answer, so a
        // truncated read never counts as success.
        YesHttpEngine.getYesHttpEngine().send(new Req(HttpMethod.GET, base + "/cut", text, null, error, null, Request.Protocol.HTTP));
        assertEquals(1, answers.size());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("ERROR-->:"));
    }

    @Test
    public void postWritesEncodedFormAndLogs() {
        Req request = new Req(HttpMethod.POST, base + "/form", text, observer, error, log, Request.Protocol.HTTP);
        request.sendParams.put("name", "a b");
        request.sendParams.put("city", "x&y");
        request.encode = true;
        YesHttpEngine.getYesHttpEngine().send(request);

        assertEquals("POST", method);
        // The pairs are compared as sets because HashMap iteration order decides the order in
        // which the form pairs are written.
        assertEquals(new HashSet<>(Arrays.asList("name=a+b", "city=x%26y")), new HashSet<>(Arrays.asList(received().split("&"))));
        assertEquals("yes", requestHeaders.getFirst("Observed"));
        // The log must carry the connect URL and the exact posted body, which shows the logger
        // passed to the constructor is used on the POST path.
        assertTrue(logLines.contains("connecting to:" + base + "/form"));
        assertTrue(logLines.contains("the post data in  StringRequest is:" + received()));
    }

    @Test
    public void jsonSendsBodyOrParamsOrTellsTheErrorListener() {
        YesHttpEngine.getYesHttpEngine().send(new Json("{\"a\":1}", base + "/json", text, observer, error));
        assertEquals("POST", method);
        assertEquals("{\"a\":1}", received());
        assertEquals("application/json", requestHeaders.getFirst("Content-Type"));
        assertEquals("yes", requestHeaders.getFirst("Observed"));

        Json fromParams = new Json(null, base + "/json", text, error);
        fromParams.sendParams.put("k", "say \"hi\" \\");
        YesHttpEngine.getYesHttpEngine().send(fromParams);
        assertEquals("PUT", method);
        // The expected JSON escapes both quotes and the backslash, so the value say "hi" \ goes
        // out as "say \"hi\" \\".
        assertEquals("{\"k\":\"say \\\"hi\\\" \\\\\"}", received());

        assertTrue(errors.isEmpty());
        // An empty body must not be sent as JSON; instead it reaches the error listener with a
        // message that starts with the method name.
        YesHttpEngine.getYesHttpEngine().send(new Json("", base + "/json", text, error));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("JsonBodyBuilder()"));
    }

    @Test
    public void gzipBodyGoesOutAndGzipAnswerIsInflated() {
        Req request = new Req(HttpMethod.POST, base + "/gzip", text, null, error, null, Request.Protocol.HTTP);
        request.sendParams.put("k", "v");
        // With gzip on, the server must see Content-Encoding gzip and a body that inflates to the
        // plain form "k=v".
        request.gzip = true;
        YesHttpEngine.getYesHttpEngine().send(request);

        assertEquals("gzip", requestHeaders.getFirst("Content-Encoding"));
        assertEquals("k=v", received());
        // The /gzip answer is compressed, so getting "hello\n" here shows the engine inflated it
        // before handing it to the listener.
        assertEquals(Arrays.asList("hello\n"), answers);
    }

    @Test
    public void uploadPostsMultipartWithProgress() throws IOException {
        final File file = temp.newFile("a.png");
        Files.write(file.toPath(), "png-bytes".getBytes(StandardCharsets.UTF_8));
        final List<Double> progress = new ArrayList<>();
        // The progress listener records each rate so the test can check the final value.
        FileUploadRequest request = new FileUploadRequest(base + "/upload", text, observer, error, null,
                Request.Protocol.HTTP, rate -> progress.add(rate)) {
            @Override
            public File getUploadFile() {
                return file;
            }

            @Override
            public void getParams(Map<String, String> params) {
                params.put("note", "hi");
            }
        };
        YesHttpEngine.getYesHttpEngine().send(request);

        assertEquals("multipart/form-data; boundary=----WebKitFormBoundaryT1HoybnYeFOGFlBR", requestHeaders.getFirst("Content-Type"));
        assertEquals("yes", requestHeaders.getFirst("Observed"));
        // The expected body has a part for the "note" param first, then the file part named
        // uploadImage with its filename and the MIME type image/png derived from ".png", and ends
        // with the closing delimiter followed by "--".
        assertEquals(BOUNDARY + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n"
                + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"uploadImage\"; filename=\"a.png\"\r\n"
                + "Content-Type: image/png\r\n\r\npng-bytes\r\n" + BOUNDARY + "--\r\n", received());
        // The last progress report must be exactly 1.0 once the whole file has been written.
        assertEquals(1.0, progress.get(progress.size() - 1), 0);
    }

    @Test
    public void downloadSavesUnderUrlMd5WithProgress() throws Exception {
        // Neither "new" nor "folder" exists yet, so the download must create the missing
        // directories before it saves.
        final File folder = new File(temp.getRoot(), "new/folder");
        final List<Double> progress = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        FileDownLoadResponse download = new FileDownLoadResponse(folder.getPath(), null, rate -> progress.add(rate)) {
            @Override
            public void responseMe(String downloadFileName) {
                names.add(downloadFileName);
            }
        };
        String url = base + "/file";
        Req request = new Req(HttpMethod.GET, url, download, null, error, null, Request.Protocol.HTTP);
        // Only this request sets version, to 24.
        request.version = 24;
        YesHttpEngine.getYesHttpEngine().send(request);

        byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes());
        // The expected file name is the lower-case 32-digit hex MD5 of the URL bytes, in the same
        // format MySystemUtil.getMD5 produces.
        String name = String.format("%032x", new BigInteger(1, md5));
        assertEquals(Arrays.asList(name), names);
        assertEquals("hello", new String(readAll(new FileInputStream(new File(folder, name))), StandardCharsets.UTF_8));
        assertEquals(1.0, progress.get(progress.size() - 1), 0.0001);

        // A truncated download must report an error and must not call responseMe with a name.
        YesHttpEngine.getYesHttpEngine().send(new Req(HttpMethod.GET, base + "/cut", download, null, error, null, Request.Protocol.HTTP));
        // The target directory sits under a regular file, so it can't be created and this download
        // must fail as well.
        FileDownLoadResponse underAFile = new FileDownLoadResponse(new File(temp.newFile("plain"), "sub").getPath()) {
            @Override
            public void responseMe(String downloadFileName) {
                names.add(downloadFileName);
            }
        };
        YesHttpEngine.getYesHttpEngine().send(new Req(HttpMethod.GET, url, underAFile, null, error, null, Request.Protocol.HTTP));
        // Only the first download added a name, and the two failures each produced an "ERROR-->:"
        // message.
        assertEquals(1, names.size());
        assertEquals(2, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("ERROR-->:"));
        assertTrue(errors.get(1), errors.get(1).startsWith("ERROR-->:"));
    }

    @Test
    public void errorsReachCodeHandlerAndErrorListener() throws IOException {
        final List<Integer> codes = new ArrayList<>();
        Req request = new Req(HttpMethod.GET, base + "/missing", text, null, error, null, Request.Protocol.HTTP);
        // The code handler records each non-200 status it is told about.
        request.codeHandler = (connection, responseCode) -> codes.add(responseCode);
        YesHttpEngine.getYesHttpEngine().send(request);
        assertEquals(Arrays.asList(404), codes);
        // The 404 body reaches the error listener line by line with newlines, so "not\nfound"
        // becomes "not\nfound\n".
        assertEquals(Arrays.asList("not\nfound\n"), errors);

        request = new Req(HttpMethod.GET, base + "/empty", text, null, error, null, Request.Protocol.HTTP);
        request.codeHandler = (connection, responseCode) -> codes.add(responseCode);
        YesHttpEngine.getYesHttpEngine().send(request);
        assertEquals(Arrays.asList(404, 500), codes);
        assertEquals(Arrays.asList("not\nfound\n", ""), errors);

        int closedPort;
        // The test binds a socket to get a free port and then closes it, so nothing listens there
        // and the connect fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        YesHttpEngine.getYesHttpEngine().send(new Req(HttpMethod.GET, "http://127.0.0.1:" + closedPort + "/",
                text, null, error, null, Request.Protocol.HTTP));
        assertEquals(3, errors.size());
        assertTrue(errors.get(2), errors.get(2).startsWith("ERROR-->:"));
        // None of the three failures may reach the success listener.
        assertTrue(answers.isEmpty());
    }

    /** An HTTPS server whose key keytool makes for 127.0.0.1; its context also trusts that key. */
    private SSLContext serverContext() throws Exception {
        File store = new File(temp.getRoot(), "test.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret",
                "-alias", "test", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
                .inheritIO().start();
        // A non-zero exit code means no keystore was written, so the test stops here rather than
        // failing later while loading it.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust factory is built from the same keystore, so a client that uses this context
        // accepts the self-signed certificate.
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // The certificate is kept so the pinning test can hash its public key.
        serverCertificate = (X509Certificate) keyStore.getCertificate("test");
        return context;
    }

    /**
     * Stops the plain server and starts an HTTPS one with the same handler, so stop() and the
     * recorded fields keep working; it returns the root URL.
     */
    private String startHttps(SSLContext context) throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        server.stop(0);
        server = serve(https);
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/";
    }

    @Test
    public void pinnedHttpsLetsOnlyTheMatchingServerThrough() throws Exception {
        SSLContext context = serverContext();
        String url = startHttps(context);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(serverCertificate.getPublicKey().getEncoded());
        // The pin is the SHA-256 of the DER-encoded public key, written as 64 lower-case hex
        // digits.
        String pin = String.format("%064x", new BigInteger(1, digest));
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default factory is process-wide, so it is pointed at a context that accepts the
        // generated key and restored in finally for the other tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        try {
            // An engine given the matching pin must let the request through and deliver "hello\n".
            YesHttpEngine.getYesHttpEngine(new String[]{pin}).send(
                    new Req(HttpMethod.GET, url, text, null, error, null, Request.Protocol.HTTPS));
            // An engine given a pin of "00" must refuse the server.
            YesHttpEngine.getYesHttpEngine(new String[]{"00"}).send(
                    new Req(HttpMethod.GET, url, text, null, error, null, Request.Protocol.HTTPS));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
        }
        // The refused request still reaches the success listener, with a fixed message instead of
        // the body, and the error listener stays empty.
        assertEquals(Arrays.asList("hello\n", "Invalid Server certificate for HTTPS !\n"), answers);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void ignoreCertTrustManagerRunsBeforeTheFirstRequest() throws Exception {
        String url = startHttps(serverContext());
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        Req request = new Req(HttpMethod.GET, url, text, null, error, null, Request.Protocol.HTTPS_IGNORE_CERT);
        // This hook installs a default socket factory whose trust manager checks nothing, and it
        // is the only way this request can get past the generated key.
        request.trustManager = () -> {
            try {
                SSLContext trustAll = SSLContext.getInstance("TLS");
                trustAll.init(null, new TrustManager[]{new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                    public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }}, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(trustAll.getSocketFactory());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        };
        try {
            YesHttpEngine.getYesHttpEngine().send(request);
        } finally {
            // The original factory is restored even if send throws, since the hook changed it for
            // the whole JVM.
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
        }
        // No errors and one answer show that the engine called getTrustManager's hook before it
        // opened the connection.
        assertEquals(Arrays.asList(), errors);
        assertEquals(Arrays.asList("hello\n"), answers);
    }
}
