// Stand-in for the ads SDK (not the real library): a request keeps its extras and test device and
// is never sent anywhere.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class AdRequest {

    private final Map<Class<?>, Bundle> networkExtras;
    private final String testDevice;

    private AdRequest(Builder builder) {
        networkExtras = new HashMap<>(builder.networkExtras);
        testDevice = builder.testDevice;
    }

    public static final class Builder {

        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
        private String testDevice;

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            testDevice = deviceId;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
