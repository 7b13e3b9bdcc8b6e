// Stand-in for react-native-video's Android package (a Gradle library inside its npm package): no modules,
// no view managers.
package com.brentvatne.react;

/**
 * Unlike react-native-video's package, which creates its video view manager.
 */
public class ReactVideoPackage extends stubs.EmptyReactPackage {
}
