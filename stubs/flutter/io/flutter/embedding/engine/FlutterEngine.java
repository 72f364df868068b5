// Stand-in for Flutter's Android embedding: the engine runs no Dart; its executor only carries
// the messenger through which the Dart side's calls arrive.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
