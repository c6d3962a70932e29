// Stand-in for React Native's device-event emitter (DeviceEventManagerModule.RCTDeviceEventEmitter):
// native code emits named events to JavaScript; here they are kept, in order, where a caller that
// plays JavaScript's part reads them.
package com.facebook.react.modules.core;

import java.util.ArrayList;
import java.util.List;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }

    public static class ReceivedEvents implements RCTDeviceEventEmitter {
        private final List<String> mNames = new ArrayList<>();
        private final List<Object> mData = new ArrayList<>();

        @Override
        public synchronized void emit(String eventName, Object data) {
            mNames.add(eventName);
            mData.add(data);
        }

        /** The data of each event received under this name, oldest first. */
        public synchronized List<Object> dataOf(String eventName) {
            List<Object> found = new ArrayList<>();
            for (int i = 0; i < mNames.size(); i++) {
                if (mNames.get(i).equals(eventName)) found.add(mData.get(i));
            }
            return found;
        }
    }
}
