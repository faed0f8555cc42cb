// Stand-in for Flutter's embedding, which no registry serves: just the members this app calls.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * The context is ignored here, unlike Flutter's engine, which loads itself with it.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
