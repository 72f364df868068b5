/*
 * Tests the audio recorder channel by sending its calls through DartSide and checking each printed
 * reply. Each sound is a temporary file whose path goes in the "mic" system property, and the
 * MediaRecorder shadow copies it into the recording on stop. Permission answers come from
 * DartSide's grant and deny lines, or from direct calls to onRequestPermissionsResult.
 */
package com.solnerel.pulsar_lead_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    /**
     * The trailing space lets a method name be appended, so the line splits into channel and
     * method.
     */
    private static final String CHANNEL = "com.solnerel/audio_recorder ";
    private final DartSide dart = new DartSide();
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = dart.launch();
    }

    /**
     * Clearing the property after each test keeps a sound from carrying over, because with no
     * sound the shadow's stop throws.
     */
    @After
    public void unplugMic() {
        System.clearProperty("mic");
    }

    /** Supplies a sound of that many bytes to the microphone stand-in. */
    private Path mic(int bytes) throws Exception {
        final Path sound = Files.createTempFile("mic", ".m4a");
        Files.write(sound, new byte[bytes]);
        // The recorder reads this property only when stop is called, so it can be set before or
        // after startRecording.
        System.setProperty("mic", sound.toString());
        return sound;
    }

    /**
     * Grants on the application shadow directly, so startRecording runs without any dialog.
     */
    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void recordsOnceThePermissionIsGranted() throws Exception {
        final Path sound = mic(4096);
        // The reply waits for the dialog, so nothing is printed yet.
        assertEquals(List.of(), dart.run(CHANNEL + "requestPermission"));
        // The waiting reply arrives while the grant line runs, so it is printed with that line.
        assertEquals(List.of("true"), dart.run("grant"));
        // Once granted, the request replies at once.
        assertEquals(List.of("true"), dart.run(CHANNEL + "requestPermission"));
        final String path = dart.run(CHANNEL + "startRecording").get(0);
        assertTrue(path, path.startsWith(activity.getCacheDir().getPath()));
        // After 2100 ms of recording, stop reports durationSec=2.
        dart.run("sleep 2100");
        assertEquals(List.of("{path=" + path + ", durationSec=2}"), dart.run(CHANNEL + "stopRecording"));
        // The recording holds exactly the bytes that were supplied.
        assertArrayEquals(Files.readAllBytes(sound), Files.readAllBytes(Paths.get(path)));
        // A second stop finds no active recording.
        assertEquals(List.of("error NOT_RECORDING No hay grabación activa"), dart.run(CHANNEL + "stopRecording"));
    }

    @Test
    public void deniedPermissionKeepsTheRecorderOff() throws Exception {
        dart.run(CHANNEL + "requestPermission");
        assertEquals(List.of("false"), dart.run("deny"));
        assertEquals(List.of("error PERMISSION_DENIED Permiso de micrófono no otorgado"),
                dart.run(CHANNEL + "startRecording"));
    }

    @Test
    public void permissionAnswersCountOnlyForTheirOwnRequest() throws Exception {
        final List<String> replies = dart.run(CHANNEL + "requestPermission");
        final int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // This call bypasses run, so a reply would land in the same list that requestPermission
        // returned; an answer under a different request code adds nothing.
        activity.onRequestPermissionsResult(requestCode + 1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals(List.of(), replies);
        // An empty answer under the right code counts as a denial.
        activity.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        assertEquals(List.of("false"), replies);
    }

    @Test
    public void stopReportsARecordingWithoutSound() throws Exception {
        grant();
        // A 255-byte sound is reported as empty, and its file is deleted.
        mic(255);
        final String path = dart.run(CHANNEL + "startRecording").get(0);
        assertEquals(List.of("error EMPTY_AUDIO No se detectó audio grabado."), dart.run(CHANNEL + "stopRecording"));
        assertFalse(new File(path).exists());
        // With no sound supplied, the shadow's stop throws, and the channel reports a recording
        // that was too short.
        System.clearProperty("mic");
        dart.run(CHANNEL + "startRecording");
        assertEquals(List.of("error RECORD_STOP_ERROR Grabación demasiado corta. Mantén el audio al menos 1 segundo."),
                dart.run(CHANNEL + "stopRecording"));
    }

    @Test
    public void cancellingOrLeavingDeletesTheRecording() throws Exception {
        grant();
        mic(4096);
        String path = dart.run(CHANNEL + "startRecording").get(0);
        assertEquals(List.of("true"), dart.run(CHANNEL + "cancelRecording"));
        assertFalse(new File(path).exists());
        path = dart.run(CHANNEL + "startRecording").get(0);
        // Destroying the activity in the middle of a recording removes that recording's file as
        // well.
        dart.run("restart");
        assertFalse(new File(path).exists());
    }
}
