/*
 * Tests UploadClient against a local HttpServer that records the raw request body and replies with
 * a fixed JSON object. configure sets the URL, form fields, file and field name. send posts them
 * while reporting byte progress through ProgressBody.ProgressListener. parseResponse turns the
 * reply into JSONObject. The second test calls configure twice with the same map before sending,
 * and checks that the fields are still in the body.
 */
package com.zenrano.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadClientTest {

    @Test
    public void sendsFileAndFieldsAsMultipartAndReadsTheJsonReply() throws Exception {
        // A one-element array lets the server's handler lambda hand the received body back to the
        // test.
        final String[] body = new String[1];
        HttpServer server = server(body);
        try {
            File media = File.createTempFile("photo", ".jpg");
            Files.write(media.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));
            Map<String, String> params = new HashMap<>();
            params.put("incident_id", "42");
            // written keeps the last count passed to transferred.
            final long[] written = new long[1];
            UploadClient client = new UploadClient();
            // The last argument, "file", is the multipart field name, and it appears as
            // name="file" in the body.
            client.configure("http://localhost:" + server.getAddress().getPort() + "/upload", params, media, "file");
            JSONObject reply = client.parseResponse(client.send(new ProgressBody.ProgressListener() {
                @Override public void transferred(long num) { written[0] = num; }
                @Override public void onError(String error) { }
            }));
            assertEquals("true", reply.getString("status"));
            assertTrue(body[0].contains("name=\"file\"; filename=\"" + media.getName() + "\""));
            assertTrue(body[0].contains("JPEGDATA"));
            // In multipart form data a field's value sits between CRLFs after its header. This
            // check finds incident_id with the value 42.
            assertTrue(body[0].contains("name=\"incident_id\"") && body[0].contains("\r\n42\r\n"));
            // The final progress count must equal the full body size in bytes, headers and
            // boundaries included, not just the eight bytes of file data.
            assertEquals(body[0].getBytes(StandardCharsets.UTF_8).length, written[0]);
            // The SSL classes come from the app's own HTTP client copy, not android-all's old org.apache.http.
            assertTrue(com.zenrano.net.TrustAllHttpClients.createTrustAllClient(new cz.msebera.android.httpclient.impl.client.DefaultHttpClient()) != null);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void keepsTheFieldsWhenConfiguredAgainWithTheSameMap() throws Exception {
        final String[] body = new String[1];
        HttpServer server = server(body);
        try {
            File media = File.createTempFile("signature", ".png");
            Map<String, String> params = new HashMap<>();
            params.put("incident_id", "42");
            String url = "http://localhost:" + server.getAddress().getPort() + "/upload";
            UploadClient client = new UploadClient();
            client.configure(url, params, media, "file");
            // A second file of the same incident goes up with the same map, as IncidentSignatureEntity does.
            client.configure(url, params, media, "file");
            client.send(new ProgressBody.ProgressListener() {
                @Override public void transferred(long num) { }
                @Override public void onError(String error) { }
            });
            // Both configure calls used the same params map, and incident_id must still be present
            // in the sent body.
            assertTrue(body[0].contains("name=\"incident_id\"") && body[0].contains("\r\n42\r\n"));
        } finally {
            server.stop(0);
        }
    }

    /** A local upload endpoint at /upload that keeps the request body in body[0] and answers {"status":"true"}. */
    private static HttpServer server(String[] body) throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress. A
        // backlog of 0 selects the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/upload", exchange -> {
            // The whole request body is read before any reply is sent.
            body[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = "{\"status\":\"true\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            // Closing the response body completes the exchange, so the client receives the full
            // reply.
            try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
        });
        server.start();
        return server;
    }
}
