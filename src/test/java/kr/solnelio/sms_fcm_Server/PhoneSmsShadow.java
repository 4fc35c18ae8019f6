package kr.solnelio.sms_fcm_Server;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The phone's part that Robolectric lacks: a phone's SMS service names the default SMS subscription, which
 * SmsManager.divideMessage asks for. Set for Start and the tests in robolectric.properties.
 */
@Implements(SmsManager.class)
public class PhoneSmsShadow extends ShadowSmsManager {
	@Implementation
	protected int getSubscriptionId() {
		// Answers with the default subscription itself instead of asking the phone's SMS service.
		return getDefaultSmsSubscriptionId();
	}
}
