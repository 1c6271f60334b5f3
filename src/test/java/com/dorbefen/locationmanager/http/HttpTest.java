package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.settings.Settings;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private Application app;
    private TestSupport.Recorder recorder;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        BackgroundGeolocation.getInstance(app, new Intent());
        recorder = new TestSupport.Recorder().register();
    }

    private static Response<JSONObject> parse(int status, String body) {
        HttpRequest request = new HttpRequest(Request.Method.POST, "http://127.0.0.1/", "{}", null, null);
        return request.parseNetworkResponse(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), Collections.<String, String>emptyMap(), false));
    }

    @Test
    public void parseNetworkResponseByStatusAndBody() throws Exception {
        assertEquals("{\"ok\":1}", parse(200, "{\"ok\":1}").result.toString());
        assertEquals("{}", parse(201, "not json").result.toString());
        assertEquals("{}", parse(204, "").result.toString());
        assertTrue(parse(401, "{\"auth\":0}").isSuccess());
        Response<JSONObject> failed = parse(500, "down");
        assertFalse(failed.isSuccess());
        assertEquals(5, recorder.of(HttpResponse.class).size());
        assertEquals(500, recorder.of(HttpResponse.class).get(4).status);
    }

    @Test
    public void aLocationRendersItsJson() throws Exception {
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        location.setAccuracy(12);
        location.setTime(0);
        TSLocation tsLocation = new TSLocation(location);
        JSONObject json = tsLocation.renderJson();

        assertEquals(tsLocation.getUUID(), json.getString("uuid"));
        assertEquals("1970-01-01T00:00:00.000Z", json.getString("timestamp"));
        assertEquals(-73.6, json.getJSONObject("coords").getDouble("longitude"), 0);
        assertEquals(12, json.getJSONObject("coords").getDouble("accuracy"), 0);
    }

    @Test
    public void theStoreStopsAtTheLocationDatabasesEmptyName() {
        try {
            BackgroundGeolocation.getLocationDAO(app);
            fail("the location database's name is empty");
        } catch (StringIndexOutOfBoundsException expected) {
        }
        try {
            HttpService.getInstance(app).flush(recorder);
            fail("the sync reads the location database first");
        } catch (StringIndexOutOfBoundsException expected) {
            assertTrue(HttpService.getInstance(app).isBusy());
        }
    }

    @Test
    public void aFailureWithNeitherMessageNorResponseStillAnswersTheCallback() {
        HttpService service = HttpService.getInstance(app);
        try {
            service.flush(recorder);
            fail("the sync reads the location database first");
        } catch (StringIndexOutOfBoundsException expected) {
        }
        // What Volley's error listener hands on when a request times out.
        ReflectionHelpers.callInstanceMethod(service, "onRequestError", ReflectionHelpers.ClassParameter.from(VolleyError.class, new TimeoutError()));
        assertEquals(1, recorder.errors.size());
        assertFalse(service.isBusy());
    }

    @Test
    public void aSyncConfigChangeStopsAtTheUnnamedConnectivityService() throws Exception {
        Settings.setConfig(new JSONObject().put("", true).put("url", "http://127.0.0.1:1/locations"));
        try {
            HttpService.getInstance(app).onConfigChange(new ConfigChangeEvent(app));
            fail("the connectivity service asked for by an empty name is null");
        } catch (NullPointerException expected) {
            assertFalse(HttpService.getInstance(app).isBusy());
        }
    }

    @Test
    public void aRequestCarriesTheSettingsHeadersAndBodyToTheServer() throws Exception {
        final List<String> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " " + body);
            byte[] answer = "{\"saved\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            Settings.setConfig(new JSONObject().put("headers", new JSONObject().put("X-Token", "secret")).put("method", "PUT"));
            final List<Object> answers = new ArrayList<>();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/locations";
            RequestQueue queue = Volley.newRequestQueue(app);
            queue.add(new HttpRequest(Settings.getHttpMethod(), url, "{\"uuid\":\"a\"}",
                    answers::add, (VolleyError error) -> answers.add(error)));
            TestSupport.await(() -> {
                ShadowLooper.idleMainLooper();
                return !answers.isEmpty();
            });
            queue.stop();

            assertEquals(Collections.singletonList("PUT secret {\"uuid\":\"a\"}"), received);
            assertEquals("{\"saved\":true}", answers.get(0).toString());
            assertEquals(200, recorder.of(HttpResponse.class).get(0).status);
        } finally {
            server.stop(0);
        }
    }
}
