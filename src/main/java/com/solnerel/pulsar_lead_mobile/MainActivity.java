/*
 * Registers four Flutter method channels on the engine's binary messenger and answers each one
 * from a handler on this activity. The four are an encrypted key-value store backed by
 * SecureVault, a radar bridge that returns fixed default values, an http/https link opener and a
 * microphone recorder. The recorder handlers share mediaRecorder, currentAudioPath and
 * recordStartMs, so startRecording must come before stopRecording, and starting again or
 * cancelling discards the earlier file. A permission request keeps its Result in
 * pendingPermissionResult until onRequestPermissionsResult answers it. onDestroy releases any live
 * recorder and deletes its unfinished file.
 */
package com.solnerel.pulsar_lead_mobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class MainActivity extends FlutterActivity {
    private static final String SECURE_STORAGE_CHANNEL = "com.solnerel/secure_storage";
    private static final String AUDIO_CHANNEL = "com.solnerel/audio_recorder";
    private static final String WALLET_RADAR_CHANNEL = "com.solnerel/wallet_radar";
    private static final String EXTERNAL_BROWSER_CHANNEL =
            "com.solnerel/external_browser";
    /**
     * Request code passed to the permission dialog; onRequestPermissionsResult ignores results
     * that carry any other code.
     */
    private static final int REQ_RECORD_AUDIO = 0x1006;
    public static final Companion Companion = new Companion();

    /**
     * Bóveda cifrada para el token de sesión y datos sensibles; se crea en el primer uso.
     */
    private final Lazy<SecureVault> secureVault = LazyKt.lazy(
            () -> new SecureVault(Objects.requireNonNull(getApplicationContext())));

    /**
     * Live recorder from a successful start until the next stop, cancel or release; null
     * otherwise.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Absolute path of the file being recorded; releaseRecorder(true) deletes that file, while a
     * successful stop clears the path and keeps the file.
     */
    private String currentAudioPath;
    /**
     * Result of a requestPermission call that is waiting for the system dialog; it is answered and
     * cleared in onRequestPermissionsResult.
     */
    private MethodChannel.Result pendingPermissionResult;
    /**
     * Wall-clock time taken right after start() returned, used by stop to compute durationSec.
     */
    private long recordStartMs;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // Each channel name gets its own handler, and the Dart side must use the same name to
        // reach it.
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                AUDIO_CHANNEL
        ).setMethodCallHandler(this::handleAudioCall);

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                SECURE_STORAGE_CHANNEL
        ).setMethodCallHandler(this::handleSecureStorageCall);

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                EXTERNAL_BROWSER_CHANNEL
        ).setMethodCallHandler(this::handleExternalBrowserCall);

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                WALLET_RADAR_CHANNEL
        ).setMethodCallHandler(this::handleWalletRadarCall);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Forces the lazy value, so the first storage call builds the SecureVault and opens its
     * preferences.
     */
    private SecureVault getSecureVault() {
        return secureVault.getValue();
    }

    /**
     * Lectura, escritura y borrado de valores en la bóveda cifrada.
     * Las claves vacías se rechazan.
     */
    private void handleSecureStorageCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        try {
            // A null method name maps to the empty string, which falls through to notImplemented
            // instead of throwing inside the switch.
            switch (call.method == null ? "" : call.method) {
                case "read" -> {
                    final String key = call.argument("key");

                    if (key == null || key.isEmpty()) {
                        result.error("INVALID_KEY", "Clave vacía", null);
                        return;
                    }

                    // Success carries null when the key is absent or its entry could not be
                    // decrypted, because read returns null in both cases.
                    result.success(getSecureVault().read(key));
                }
                case "write" -> {
                    final String key = call.argument("key");
                    final String value = call.argument("value");

                    // An empty value is accepted; only a null value or a null or empty key is
                    // rejected.
                    if (key == null || key.isEmpty() || value == null) {
                        result.error("INVALID_ARGS", "Clave o valor inválido", null);
                        return;
                    }

                    getSecureVault().write(key, value);

                    result.success(true);
                }
                case "delete" -> {
                    final String key = call.argument("key");

                    // A missing or empty key deletes nothing, yet the call still reports success.
                    if (key != null && !key.isEmpty()) {
                        getSecureVault().delete(key);
                    }

                    result.success(true);
                }

                case "deleteAll" -> {
                    getSecureVault().deleteAll();
                    result.success(true);
                }

                default -> result.notImplemented();
            }
        } catch (Exception exception) {
            // Any exception from the vault, such as a keystore or cipher failure during write,
            // becomes SECURE_VAULT_ERROR, with a fixed message when the exception has none.
            result.error(
                    "SECURE_VAULT_ERROR",
                    exception.getMessage() != null
                            ? exception.getMessage()
                            : "Error en bóveda cifrada",
                    null
            );
        }
    }

    // ── Wallet Radar ──────────────────────────
    // Esta aplicación no incluye el servicio de radar; el puente Dart->Android
    // solo responde con valores por defecto para que la interfaz no falle.
    private void handleWalletRadarCall(
        @NonNull MethodCall call,
        @NonNull MethodChannel.Result result
    ) {
        // Every known method name answers success with disabled or empty values, so the Dart side
        // sees an unsupported, unpaired feature instead of an error; only unknown names get
        // notImplemented.
        switch (call.method == null ? "" : call.method) {
            // supported and enabled are false. deviceModel and androidVersion are the only live
            // values, built from Build fields; release 13 with SDK 33 gives "Android 13 (SDK 33)".
            case "getStatus" -> result.success(MapsKt.mapOf(
                new Pair<>("supported", false),
                new Pair<>("edition", "standard"),
                new Pair<>("notificationAccessGranted", false),
                new Pair<>("serviceConnected", false),
                new Pair<>("ignoringBatteryOptimizations", true),
                new Pair<>("isPaired", false),
                new Pair<>("enabled", false),
                new Pair<>("voiceEnabled", false),
                new Pair<>("deviceName", ""),
                new Pair<>("companyName", ""),
                new Pair<>("apiBaseUrl", ""),
                new Pair<>("eventsPath", "/sales/wallet-radar/events"),
                new Pair<>("allowedPackages", CollectionsKt.emptyList()),
                new Pair<>("deviceModel", StringsKt.trim(Build.MANUFACTURER + " " + Build.MODEL).toString()),
                new Pair<>("androidVersion", "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")"),
                new Pair<>("recentLogsJson", "[]"),
                new Pair<>("pendingQueueCount", 0)
            ));
            case "flushQueue" -> result.success(MapsKt.mapOf(
                new Pair<>("ok", false),
                new Pair<>("sent", 0),
                new Pair<>("remaining", 0)
            ));
            // Both calls return ok=false with httpCode 0 and a message saying that a separate
            // companion app is needed.
            case "syncConfig", "sendHeartbeat" -> result.success(MapsKt.mapOf(
                new Pair<>("ok", false),
                new Pair<>("httpCode", 0),
                new Pair<>(
                    "message",
                    "Esta función requiere instalar la app complementaria Pulsar Lead Radar en el celular de cobros."
                )
            ));
            // Setter and action calls all report false, meaning nothing was changed or opened.
            case "saveConfig", "setEnabled", "setVoiceEnabled",
                    "openNotificationSettings", "requestIgnoreBatteryOptimizations",
                    "testVoice", "clearConfig",
                    "rebindService" -> result.success(false);
            default -> result.notImplemented();
        }
    }

    private void handleExternalBrowserCall(
            @NonNull MethodCall call,
            @NonNull MethodChannel.Result result
    ) {
        // openUrl is the only method this channel serves.
        if (!"openUrl".equals(call.method)) {
            result.notImplemented();
            return;
        }

        final String rawUrl = call.argument("url");
        final String url = rawUrl == null
                ? ""
                : StringsKt.trim(rawUrl).toString();

        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            result.success(false);
            return;
        }

        try {
            final Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
            );
            // NEW_TASK starts the viewing app in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            result.success(true);
        } catch (Exception ignored) {
            // Failures to start, for example when no installed app can view the URL, answer false
            // instead of an error.
            result.success(false);
        }
    }

    /**
     * Puente del grabador de audio: permiso de micrófono, inicio, fin y cancelación.
     */
    private void handleAudioCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method == null ? "" : call.method) {
            case "requestPermission" -> handleRequestPermission(result);
            case "startRecording" -> handleStartRecording(result);
            case "stopRecording" -> handleStopRecording(result);
            case "cancelRecording" -> handleCancelRecording(result);
            default -> result.notImplemented();
        }
    }

    /**
     * Answers true at once when the permission is already granted; otherwise the Result stays open
     * until the system dialog returns.
     */
    private void handleRequestPermission(@NonNull MethodChannel.Result result) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            result.success(true);
            return;
        }
        // Stored before the request so that onRequestPermissionsResult can complete this call.
        pendingPermissionResult = result;
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                REQ_RECORD_AUDIO
        );
    }

    /**
     * Requires the permission to be granted already; this method never prompts for it.
     */
    private void handleStartRecording(@NonNull MethodChannel.Result result) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            result.error("PERMISSION_DENIED", "Permiso de micrófono no otorgado", null);
            return;
        }
        // Stops and discards any earlier recording and its file, so only one recorder exists at a
        // time.
        releaseRecorder(true);

        MediaRecorder recorder = null;
        try {
            // The file goes in the app cache and is named voice_ plus the current milliseconds,
            // with an .m4a extension.
            final File outputFile = new File(getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
            // The constructor that takes a Context is used from Android 12 (API S) on; older
            // versions use the no-argument one.
            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new MediaRecorder(this)
                    : new MediaRecorder();

            // Source, format, encoder and parameters are all set before prepare(), in the order
            // MediaRecorder expects. The settings are mono AAC at 44.1 kHz and 64 kbps in an
            // MPEG-4 container.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();

            // The fields are set only after start succeeds, so a failed start leaves no recorder
            // for stop to find.
            mediaRecorder = recorder;
            currentAudioPath = outputFile.getAbsolutePath();
            recordStartMs = System.currentTimeMillis();
            result.success(outputFile.getAbsolutePath());
        } catch (Exception e) {
            // The recorder is not in the field until start() returns, so it is released here.
            try { if (recorder != null) recorder.release(); } catch (Exception ignored) {}
            releaseRecorder(true);
            final String msg = e.getMessage() != null
                    ? e.getMessage()
                    : "No se pudo iniciar la grabación";
            result.error("RECORD_START_ERROR", msg, null);
        }
    }

    private void handleStopRecording(@NonNull MethodChannel.Result result) {
        // Local copies are taken because the finally block below nulls mediaRecorder and the next
        // steps still need both values.
        final String path = currentAudioPath;
        final MediaRecorder recorder = mediaRecorder;

        if (recorder == null || path == null) {
            result.error("NOT_RECORDING", "No hay grabación activa", null);
            return;
        }

        // Duration comes from the wall clock, floored to whole seconds with a minimum of 1: 2,900
        // ms gives 2 and 400 ms gives 1.
        final long elapsed = System.currentTimeMillis() - recordStartMs;
        final int durationSec = Math.max(1, (int) (elapsed / 1000L));

        try {
            // stop() throws when no valid audio was captured, which is reported to the user as a
            // recording that is too short.
            recorder.stop();
        } catch (Exception stopError) {
            // currentAudioPath is still set at this point, so releaseRecorder also deletes the
            // partial file.
            releaseRecorder(true);
            result.error("RECORD_STOP_ERROR", "Grabación demasiado corta. Mantén el audio al menos 1 segundo.", null);
            return;
        } finally {
            // Runs on both paths; on the error path the recorder was already released, and
            // exceptions from these extra calls are swallowed.
            try { recorder.reset(); } catch (Exception ignoredResetError) {}
            try { recorder.release(); } catch (Exception ignoredReleaseError) {}
            mediaRecorder = null;
        }

        final File file = new File(path);
        // Cleared before returning so that a later releaseRecorder(true) cannot delete a file
        // handed to the caller.
        currentAudioPath = null;
        // A missing file, or one under 256 bytes, counts as holding no audio and is deleted.
        if (!file.exists() || file.length() < 256) {
            try { file.delete(); } catch (Exception ignored){}
            result.error("EMPTY_AUDIO", "No se detectó audio grabado.", null);
            return;
        }

        // The file stays in the cache; the caller receives its path and the whole-second duration.
        result.success(MapsKt.mapOf(
            new Pair<>("path", path),
            new Pair<>("durationSec", durationSec)
        ));
    }

    /**
     * Stops and deletes any recording in progress, and succeeds even when nothing was recording.
     */
    private void handleCancelRecording(@NonNull MethodChannel.Result result) {
        releaseRecorder(true);
        result.success(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Requests made with other codes are left to other handlers.
        if (requestCode != REQ_RECORD_AUDIO) return;

        // An empty grantResults array, as when the request is interrupted, counts as denied.
        final boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        final MethodChannel.Result pending = pendingPermissionResult;
        if (pending != null) {
            pending.success(granted);
        }
        // Cleared so that a stored Result is answered at most once.
        pendingPermissionResult = null;
    }

    /**
     * Each step has its own try, so a failing stop still lets reset and release run; stop throws
     * when the recorder captured nothing.
     */
    private void releaseRecorder(boolean deleteCurrentFile) {
        try { if (mediaRecorder != null) mediaRecorder.stop(); } catch (Exception ignored) {}
        try { if (mediaRecorder != null) mediaRecorder.reset(); } catch (Exception ignored) {}
        try { if (mediaRecorder != null) mediaRecorder.release(); } catch (Exception ignored) {}
        mediaRecorder = null;

        // With false the file stays on disk, but its path is still forgotten.
        if (deleteCurrentFile && currentAudioPath != null) {
            try { new File(currentAudioPath).delete(); } catch (Exception ignored) {}
        }
        currentAudioPath = null;
    }

    @Override
    public void onDestroy() {
        // Released before super so that the microphone and a half-written file do not outlive the
        // activity.
        releaseRecorder(true);
        super.onDestroy();
    }

    /** MainActivity's companion object. */
    public static final class Companion {}
}
