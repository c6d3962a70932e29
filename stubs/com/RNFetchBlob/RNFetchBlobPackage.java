// Stand-in for rn-fetch-blob's package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package com.RNFetchBlob;

import com.facebook.react.ReactPackage;

public class RNFetchBlobPackage implements ReactPackage {
}
