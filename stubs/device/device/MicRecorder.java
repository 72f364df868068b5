// Stand-in for the phone's microphone recorder, a device that Robolectric does not have: a shadow
// of MediaRecorder whose stop() writes to the output file the sound that the run supplies, the file
// named by the system property "mic"; with none supplied, stop() throws, as a device does when it
// captured nothing. Installed for every run through robolectric.properties.
package device;

import android.media.MediaRecorder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class MicRecorder extends ShadowMediaRecorder {
    @Override
    @Implementation
    protected void stop() {
        super.stop();
        final String mic = System.getProperty("mic");
        if (mic == null) {
            throw new RuntimeException("stop failed: no audio was captured");
        }
        try {
            Files.copy(Paths.get(mic), Paths.get(getOutputPath()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
