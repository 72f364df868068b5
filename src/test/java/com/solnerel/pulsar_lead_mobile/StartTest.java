/*
 * Checks that the manifest's launcher activity registers all four channels, one harmless call
 * each.
 */
package com.solnerel.pulsar_lead_mobile;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theLauncherActivityAnswersEveryChannel() throws Exception {
        final DartSide dart = new DartSide();
        dart.launch();
        // Each call needs no arguments and no permission, so every reply shows only that the
        // channel has a handler.
        assertEquals(List.of("true"), dart.run("com.solnerel/secure_storage delete"));
        assertEquals(List.of("true"), dart.run("com.solnerel/audio_recorder cancelRecording"));
        assertEquals(List.of("false"), dart.run("com.solnerel/external_browser openUrl"));
        assertEquals(List.of("false"), dart.run("com.solnerel/wallet_radar setEnabled"));
    }
}
