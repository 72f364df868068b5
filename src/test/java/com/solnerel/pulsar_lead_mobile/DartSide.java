package com.solnerel.pulsar_lead_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import device.AndroidKeyStore;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command: launches MainActivity under Robolectric, through its lifecycle, and plays the
 * Dart side from the calls file named by -Dcalls, one call a line:
 * {@code <channel> <method> [name=value ...]}, printing every reply when it comes. The host's lines
 * are {@code sleep MS}, {@code restart}, and the user's answer to the permission dialog,
 * {@code grant} or {@code deny}. Surefire runs it only when it is named (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {
    private static final Pattern ARGUMENT = Pattern.compile(" (?=\\w+=)");

    private ActivityController<MainActivity> controller;
    private List<String> out = new ArrayList<>();

    private final MethodChannel.Result reply = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
            out.add(String.valueOf(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            out.add("error " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            out.add("notImplemented");
        }
    };

    @Test
    public void play() throws Exception {
        launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            run(line).forEach(System.out::println);
        }
        controller.pause().stop().destroy();
    }

    /** Installs the keystore, as the platform does, and starts the manifest's launcher activity. */
    @SuppressWarnings("unchecked")
    MainActivity launch() throws ClassNotFoundException {
        AndroidKeyStore.install();
        final Context app = RuntimeEnvironment.getApplication();
        final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(
                (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName()), launcher).setup();
        return controller.get();
    }

    /** Runs one line of a calls file and gives what it printed. */
    List<String> run(String line) throws Exception {
        out = new ArrayList<>();
        final String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "sleep" -> Thread.sleep(Long.parseLong(words[1]));
            case "restart" -> {
                controller.pause().stop().destroy();
                launch();
            }
            case "grant" -> answerPermission(PackageManager.PERMISSION_GRANTED);
            case "deny" -> answerPermission(PackageManager.PERMISSION_DENIED);
            default -> {
                final Map<String, String> arguments = new HashMap<>();
                if (words.length > 2) {
                    for (String argument : ARGUMENT.split(words[2])) {
                        final int equals = argument.indexOf('=');
                        arguments.put(argument.substring(0, equals), argument.substring(equals + 1));
                    }
                }
                controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger()
                        .send(words[0], new MethodCall(words[1], arguments), reply);
                // The permission dialog is not printed: grant and deny answer it.
                Intent started;
                while ((started = shadowOf(controller.get()).getNextStartedActivity()) != null) {
                    if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                        out.add("intent " + started.getAction() + " " + started.getData());
                    }
                }
            }
        }
        return out;
    }

    /** Delivers the user's answer to the last permission request to the activity. */
    private void answerPermission(int answer) {
        final ShadowActivity.PermissionsRequest request =
                shadowOf(controller.get()).getLastRequestedPermission();
        if (request == null) return;
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        final int[] answers = new int[request.requestedPermissions.length];
        Arrays.fill(answers, answer);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
    }
}
