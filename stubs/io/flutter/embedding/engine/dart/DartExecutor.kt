// Stand-in for Flutter's embedding, which no registry serves: just the members this app calls.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Runs no Dart, unlike Flutter's executor, which starts Dart entrypoints.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
