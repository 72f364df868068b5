/*
 * Tests the wallet radar channel, which answers with fixed replies plus the device details read
 * from Build.
 */
package com.solnerel.pulsar_lead_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class WalletRadarTest {
    private static final String CHANNEL = "com.solnerel/wallet_radar ";
    private final DartSide dart = new DartSide();

    @Before
    public void launch() throws Exception {
        dart.launch();
    }

    @Test
    public void answersWithItsFixedReplies() throws Exception {
        final String status = dart.run(CHANNEL + "getStatus").get(0);
        // The middle of the status holds device and version details, so only its two ends are
        // fixed.
        assertTrue(status, status.startsWith("{supported=false, edition=standard,"));
        assertTrue(status, status.endsWith(", recentLogsJson=[], pendingQueueCount=0}"));
        assertEquals(List.of("{ok=false, sent=0, remaining=0}"), dart.run(CHANNEL + "flushQueue"));
        // The message text is not checked, only the failed heartbeat's fixed fields.
        assertTrue(dart.run(CHANNEL + "sendHeartbeat").get(0).startsWith("{ok=false, httpCode=0, message="));
        assertEquals(List.of("false"), dart.run(CHANNEL + "setEnabled"));
        // Any method outside the handled ones is not implemented.
        assertEquals(List.of("notImplemented"), dart.run(CHANNEL + "pair"));
    }

    @Test
    public void statusReadsTheDeviceFromBuild() throws Exception {
        // Manufacturer and model are trimmed and joined with one space: " Acme" and "Phone 7 "
        // give "Acme Phone 7".
        ShadowBuild.setManufacturer(" Acme");
        ShadowBuild.setModel("Phone 7 ");
        ShadowBuild.setVersionRelease("15");
        // The SDK number comes from the SDK level the test runs on. Setting the release changes
        // only the "Android 15" part.
        assertTrue(dart.run(CHANNEL + "getStatus").get(0)
                .contains(", deviceModel=Acme Phone 7, androidVersion=Android 15 (SDK 35),"));
    }
}
