// Stand-in for nodejs-mobile-react-native's Android package (a Gradle library inside its npm package): no modules,
// no view managers.
package com.janeasystems.rn_nodejs_mobile;

/**
 * Unlike nodejs-mobile-react-native's package, which creates a native module.
 */
public class RNNodeJsMobilePackage extends stubs.EmptyReactPackage {
}
