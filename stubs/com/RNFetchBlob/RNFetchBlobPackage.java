// Stand-in for rn-fetch-blob's Android package (a Gradle library inside its npm package): no modules,
// no view managers.
package com.RNFetchBlob;

/**
 * Unlike rn-fetch-blob's package, which creates a native module.
 */
public class RNFetchBlobPackage extends stubs.EmptyReactPackage {
}
