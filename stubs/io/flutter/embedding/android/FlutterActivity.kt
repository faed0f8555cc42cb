// Stand-in for Flutter's embedding, which no registry serves: just the members this app calls.
// There is no Dart VM: the engine's messenger joins the app to whatever plays the Dart side.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    private var engine: FlutterEngine? = null

    fun getFlutterEngine(): FlutterEngine? = engine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    override fun onDestroy() {
        engine?.let { cleanUpFlutterEngine(it) }
        engine = null
        super.onDestroy()
    }

    /**
     * Empty here, unlike Flutter's FlutterActivity, whose default registers the app's generated
     * plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}
}
