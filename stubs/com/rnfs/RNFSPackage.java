// Stand-in for react-native-fs's Android package (a Gradle library inside its npm package): no modules,
// no view managers.
package com.rnfs;

/**
 * Unlike react-native-fs's package, which creates a native module.
 */
public class RNFSPackage extends stubs.EmptyReactPackage {
}
