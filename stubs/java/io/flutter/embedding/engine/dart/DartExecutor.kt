/* Stand-in for the Flutter engine's Dart executor: its messenger carries the channels. */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
