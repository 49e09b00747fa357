// Stand-in for the Belmetix ad SDK: only the members this project calls.
// It starts no real ad and no real offer wall; its manager records what was
// asked and reports each call on standard output ("AdManager: <method> [<arg>]").
package com.belmetix.mobile.sdk;

public final class AdManagerFactory {

	private AdManagerFactory() {
	}

	/**
	 * @param context the caller: an Android Context (BelmetixSDKActivity passes
	 *        getApplication()) or the J2ME App; the stand-in does not use it
	 */
	public static IAdManager createInstance(Object context) {
		return new Manager();
	}

	private static final class Manager implements IAdManager {
		IAdManager.RegistrationMode registrationMode;
		boolean registrationRequired;
		boolean registered;

		private static void report(String call) {
			System.out.println("AdManager: " + call);
		}

		public void setRegistrationMode(IAdManager.RegistrationMode mode) {
			registrationMode = mode;
			report("setRegistrationMode " + mode);
		}

		public void setRegistrationRequired(boolean required) {
			registrationRequired = required;
			report("setRegistrationRequired " + required);
		}

		public boolean hasValidRegistrationData() {
			report("hasValidRegistrationData");
			return registered;
		}

		public void startMultiOfferActivity() {
			report("startMultiOfferActivity");
		}

		public void startRegistrationActivity() {
			registered = true;
			report("startRegistrationActivity");
		}
	}
}
