// Stand-in for react-native-google-signin's package (Google sign-in), whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package co.apptailor.googlesignin;

import com.facebook.react.ReactPackage;

public class RNGoogleSigninPackage implements ReactPackage {
}
