// Stand-in for react-native-pdf's Android package (a Gradle library inside its npm package): no modules,
// no view managers.
package org.wonday.pdf;

/**
 * Unlike react-native-pdf's package, which creates its PDF view manager.
 */
public class RCTPdfView extends stubs.EmptyReactPackage {
}
