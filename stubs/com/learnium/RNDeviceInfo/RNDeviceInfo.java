// Stand-in for react-native-device-info's Android package (a Gradle library inside its npm package): no modules,
// no view managers.
package com.learnium.RNDeviceInfo;

/**
 * Unlike react-native-device-info's package, which creates a native module.
 */
public class RNDeviceInfo extends stubs.EmptyReactPackage {
}
