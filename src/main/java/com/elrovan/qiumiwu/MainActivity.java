/*
 * Starts Flutter on the route given by the launching intent's "url" extra, falling back to
 * FlutterActivity's own initial route, which MainActivityTest expects to be "/".
 */
package com.elrovan.qiumiwu;

import io.flutter.embedding.android.FlutterActivity;

/**
 * The app's Flutter screen. The widgets open it with a "url" extra, the route Flutter starts on.
 */
public class MainActivity extends FlutterActivity {

    @Override
    public String getInitialRoute() {
        String url = getIntent().getStringExtra("url");
        return url != null ? url : super.getInitialRoute();
    }
}
