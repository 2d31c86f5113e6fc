// Stand-in for Flutter's FlutterEngine (the Flutter embedding is not served here).
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
