/*
 * Tests the external browser channel: openUrl replies true and starts a VIEW intent for an http(s)
 * URL, and replies false otherwise.
 */
package com.solnerel.pulsar_lead_mobile;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalBrowserTest {
    private static final String CHANNEL = "com.solnerel/external_browser ";
    private final DartSide dart = new DartSide();

    @Before
    public void launch() throws Exception {
        dart.launch();
    }

    @Test
    public void opensTheTrimmedUrlInTheBrowser() throws Exception {
        // The argument parser splits only before name=, so the URL keeps its surrounding spaces.
        // The intent shows the URL trimmed.
        assertEquals(List.of("true", "intent android.intent.action.VIEW https://example.org/a"),
                dart.run(CHANNEL + "openUrl url=  https://example.org/a "));
    }

    @Test
    public void refusesAUrlThatIsNotHttpOrMissing() throws Exception {
        assertEquals(List.of("false"), dart.run(CHANNEL + "openUrl url=ftp://example.org"));
        // With no url argument at all, the reply is false rather than an error.
        assertEquals(List.of("false"), dart.run(CHANNEL + "openUrl"));
    }

    @Test
    public void anotherMethodIsNotImplemented() throws Exception {
        assertEquals(List.of("notImplemented"), dart.run(CHANNEL + "open url=https://example.org"));
    }
}
