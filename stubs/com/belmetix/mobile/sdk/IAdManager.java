// Stand-in for the Belmetix ad SDK: only the members this project calls.
// It starts no real ad and no real offer wall.
package com.belmetix.mobile.sdk;

/** The ad manager the game and BelmetixSDKActivity talk to. Plain Java, no Android types. */
public interface IAdManager {

	enum RegistrationMode { RegistrationAdHoc }

	void setRegistrationMode(RegistrationMode mode);

	void setRegistrationRequired(boolean required);

	boolean hasValidRegistrationData();

	void startMultiOfferActivity();

	void startRegistrationActivity();
}
