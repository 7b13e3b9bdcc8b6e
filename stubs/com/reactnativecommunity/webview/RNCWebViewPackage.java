// Stand-in for react-native-webview's Android package (a Gradle library inside its npm package): no modules,
// no view managers.
package com.reactnativecommunity.webview;

/**
 * Unlike react-native-webview's package, which creates its WebView view manager.
 */
public class RNCWebViewPackage extends stubs.EmptyReactPackage {
}
