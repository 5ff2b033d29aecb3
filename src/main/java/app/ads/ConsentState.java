/*
 * Immutable value grouping an int code, the UMP privacy-options requirement status and a
 * ConsentConfig, all set once in the constructor.
 */
package app.ads;

import com.google.android.ump.ConsentInformation;

public final class ConsentState {
    public final int code;
    public final ConsentInformation.PrivacyOptionsRequirementStatus status;
    public final ConsentConfig config;

    public ConsentState(int code, ConsentInformation.PrivacyOptionsRequirementStatus status, ConsentConfig config) {
        this.code = code;
        this.status = status;
        this.config = config;
    }
}
