package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.ToneGenerator;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.LocationErrorEvent;
import com.dorbefen.locationmanager.util.MessageRunnable;
import com.dorbefen.locationmanager.util.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Before
    public void setUp() {
        TestSupport.reset();
        BackgroundGeolocation.getInstance(RuntimeEnvironment.getApplication(), new Intent());
        TSLog.setLogLevel(5);
    }

    @Test
    public void theLogIsStoredAndExportedInTimeOrder() {
        TSLog.logger.info("first entry");
        TSLog.logger.error("second entry", new IllegalStateException("boom"));
        TSLog.setLogLevel(0);
        TSLog.logger.error("silenced entry");

        String text = LogDatabaseExporter.getLogText();
        int first = text.indexOf("INFO");
        int second = text.indexOf("ERROR");
        assertTrue(first >= 0 && text.indexOf("first entry") > first);
        assertTrue(second > text.indexOf("first entry") && text.indexOf("second entry") > second);
        assertTrue(text.indexOf("IllegalStateException: boom") > text.indexOf("second entry"));
        assertTrue(text.contains("theLogIsStoredAndExportedInTimeOrder"));
        assertFalse(text.contains("silenced entry"));

        assertTrue(LogDatabaseExporter.clearLogs());
        assertEquals("", LogDatabaseExporter.getLogText());
    }

    @Test
    public void theSmallHelpers() throws Exception {
        JSONObject merged = Util.merge(new JSONObject().put("a", 1).put("b", 1), new JSONObject().put("b", 2));
        assertEquals("{\"a\":1,\"b\":2}", merged.toString());
        assertEquals("", Util.keyName(0));

        BackgroundGeolocation.debugTone(ToneGenerator.TONE_PROP_BEEP);
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());

        LocationErrorEvent event = new LocationErrorEvent(408);
        assertEquals(Integer.valueOf(408), event.code);
        assertEquals("", event.message);

        // The class to show the message with is named by an empty string: its lookup fails and is logged.
        new MessageRunnable(RuntimeEnvironment.getApplication(), "a", "b").run();
        assertTrue(LogDatabaseExporter.getLogText().contains("ERROR"));
    }
}
