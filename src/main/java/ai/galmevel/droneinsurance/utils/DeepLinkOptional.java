/*
 * Holds the outcome of a deep-link lookup. The no-argument constructor marks it absent with all
 * fields null, and the three-argument constructor marks it present and stores the given values as
 * passed.
 */
package ai.galmevel.droneinsurance.utils;

import androidx.annotation.Nullable;

import java.util.List;

public class DeepLinkOptional {
    public final boolean exists;
    @Nullable public final String descriptor;
    @Nullable public final String queryString;
    @Nullable public final List<String> additionalComponents;

    public DeepLinkOptional() {
        this.exists = false;
        this.descriptor = null;
        this.queryString = null;
        this.additionalComponents = null;
    }

    public DeepLinkOptional(String descriptor, String queryString,
                            List<String> additionalComponents) {
        this.exists = true;
        this.descriptor = descriptor;
        this.queryString = queryString;
        this.additionalComponents = additionalComponents;
    }
}
