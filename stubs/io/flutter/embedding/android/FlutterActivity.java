// Stand-in for Flutter's FlutterActivity. The Flutter engine is a host program, not served here:
// this plain Activity only has the member the app overrides, and draws nothing.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {

    /**
     * The route Flutter's first screen shows; "/" unless a subclass gives another.
     */
    public String getInitialRoute() {
        // Fixed here; Flutter first reads a route from the launching intent.
        return "/";
    }
}
