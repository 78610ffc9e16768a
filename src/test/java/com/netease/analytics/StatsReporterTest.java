/*
 * Exercises StatsReporter against a local server, with the collector's static EVENTS and FEEDBACK
 * lists recording each uploaded event line and feedback form. setUp starts the server, empties
 * those lists and rebuilds the Galaxy singleton when it holds another context; tearDown drains
 * pending work before clearing the singleton, stopping the server and removing the JVM proxy
 * properties. Delayed uploads are observed by moving the TaskRunner looper's clock through
 * runner(), so the tests never wait in real time. events() flattens every line's "e" array, and
 * uploadedNames() reads each event's "n".
 */
package com.netease.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import localserver.AnalyticsCollector;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StatsReporterTest {
    private LocalServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A new server on any free port for each test; the collector lists are static and outlive
        // a test, which is why they are emptied next.
        server = LocalServer.start(0).useAsProxy();
        AnalyticsCollector.EVENTS.clear();
        AnalyticsCollector.FEEDBACK.clear();
        app = RuntimeEnvironment.getApplication();
        // Galaxy is a process-wide singleton: one left by an earlier test holds that test's context.
        if (Galaxy.getContext() != app) {
            resetGalaxy();
            // Rerunning the application's onCreate sets the reporter up again for this context;
            // under the plain Application of callsBeforeInitAreIgnored it sets up nothing.
            app.onCreate();
        }
    }

    @After
    public void tearDown() throws Exception {
        // Pending reporter tasks run first, so none of them fires after Galaxy is cleared or the
        // server is gone.
        runner().idle();
        resetGalaxy();
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    @Test
    public void eventsAndPagesAreStoredAndUploadedInASessionThatEnds30sAfterTheLastScreenLeaves() {
        Activity home = Robolectric.buildActivity(Activity.class).get();
        Activity room = Robolectric.buildActivity(Activity.class).get();
        StatsReporter.onPageStart(home);
        StatsReporter.start();
        StatsReporter.onEvent("SHARE", "QQ");
        StatsReporter.trackEvent("LIVE", "send");
        StatsReporter.onPageStart(room);
        StatsReporter.report("PV", "12,1,PUSH");
        StatsReporter.onPageEnd(home);
        StatsReporter.onPageEnd(room);
        StatsReporter.stop();
        runner().idleFor(Duration.ofSeconds(29));
        assertFalse(uploadedNames().contains("$"));

        runner().idleFor(Duration.ofSeconds(1));
        List<String> names = uploadedNames();
        assertEquals("^", names.get(0));
        assertEquals("$", names.get(names.size() - 1));
        assertTrue(names.containsAll(List.of("SHARE", "LIVE", "PV", "Activity")));
        for (JSONObject line : AnalyticsCollector.EVENTS) {
            // Every line must carry the first line's "s" value, so all uploads belong to one
            // session.
            assertEquals(AnalyticsCollector.EVENTS.get(0).getString("s"), line.getString("s"));
            assertEquals("luobo-android", line.getString("id"));
            assertEquals("local", line.getString("u"));
        }
        // The SHARE event's second argument travels as its "g" field.
        JSONObject share = events().stream().filter(e -> "SHARE".equals(e.getString("n"))).findFirst().get();
        assertEquals("QQ", share.getString("g"));
        // Everything the store held has been sent and dropped from its file.
        assertEquals(0, new File(app.getFilesDir(), "galaxy_galaxy_ps_body").length());
    }

    @Test
    public void feedbackReachesTheCollector() {
        System.clearProperty("http.proxyHost"); // no plain proxy: only the https one's tunnel reaches the collector
        // The first feedback after setUp empties the collector is expected to get the id "1".
        String id = StatsReporter.reportFeedback("me@mail.example", "the player stalls");

        assertEquals("1", id);
        Map<String, String> form = AnalyticsCollector.FEEDBACK.get(0);
        assertEquals("the player stalls", form.get("c"));
        assertEquals("me@mail.example", form.get("n"));
        assertEquals("luobo-android", form.get("id"));
    }

    @Test
    @Config(application = Application.class)
    public void callsBeforeInitAreIgnored() {
        Activity home = Robolectric.buildActivity(Activity.class).get();
        StatsReporter.onPageStart(home);
        StatsReporter.onEvent("SHARE", "QQ");
        StatsReporter.start();
        assertEquals("", StatsReporter.reportFeedback("me@mail.example", "text"));
        runner().idleFor(Duration.ofSeconds(31));
        assertTrue(AnalyticsCollector.FEEDBACK.isEmpty());
        assertTrue(AnalyticsCollector.EVENTS.isEmpty());
        assertFalse(new File(app.getFilesDir(), "galaxy_galaxy_ps_body").exists());

        // Events sent before init are not queued: after init only "^" and the new event are
        // uploaded.
        StatsReporter.init(app, new com.netease.analytics.Config());
        StatsReporter.onEvent("LIVE", "send");
        runner().idle();
        assertEquals(List.of("^", "LIVE"), uploadedNames());
    }

    private static ShadowLooper runner() {
        // The reporter's delayed work is posted to this looper; its shadow lets a test run it or
        // move its clock.
        return shadowOf(TaskRunner.getInstance().getHandler().getLooper());
    }

    private static List<JSONObject> events() {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject line : AnalyticsCollector.EVENTS) {
            JSONArray e = line.getJSONArray("e");
            // A line without an "e" array adds no events.
            for (int i = 0; e != null && i < e.size(); i++) {
                events.add(e.getJSONObject(i));
            }
        }
        return events;
    }

    private static List<String> uploadedNames() {
        List<String> names = new ArrayList<>();
        for (JSONObject e : events()) {
            names.add(e.getString("n"));
        }
        return names;
    }

    private static void resetGalaxy() throws Exception {
        // Nulling the static field through reflection makes the next start-up build a new
        // singleton.
        Field instance = Galaxy.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
