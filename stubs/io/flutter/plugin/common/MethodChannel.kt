// Stand-in for Flutter's embedding, which no registry serves: just the members this app calls.
// BinaryMessenger joins the two sides by channel name: the Dart side's calls reach the handler
// that the app set, and the app's invokeMethod reaches the handler that the Dart side set.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

class BinaryMessenger {
    internal val appHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side calls [call] on [channel]. */
    fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // An exception from the handler propagates here, while Flutter answers with an error
        // instead.
        appHandlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    /** The Dart side answers calls that the app makes on [channel]. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        dartHandlers[channel] = handler
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(code: String, message: String?, details: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.appHandlers.remove(name) else messenger.appHandlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result) {
        // Arguments pass as objects with no codec here, while Flutter encodes them.
        messenger.dartHandlers[name]?.onMethodCall(MethodCall(method, arguments), callback) ?: callback.notImplemented()
    }
}
