// Stand-in for @react-native-community/netinfo's Android package (a Gradle library inside its npm package): no modules,
// no view managers.
package com.reactnativecommunity.netinfo;

/**
 * Unlike netinfo's package, which creates a native module.
 */
public class NetInfoPackage extends stubs.EmptyReactPackage {
}
