// Stand-in for the AppsFlyer SDK (attribution service, not rebuilt): the callback that
// AppsFlyerLib$3 implements, under the SDK's own names.
package com.appsflyer;

import java.util.Map;

final class q {
    interface e {
        void ॱ(Map<String, String> map);

        void ˋ(String error);
    }
}
