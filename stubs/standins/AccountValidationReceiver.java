/*
 * Stand-in for the account service's validation check (a sign-in service, not rebuilt here): it
 * answers com.msc.action.VALIDATION_CHECK_REQUEST with com.msc.action.VALIDATION_CHECK_RESPONSE.
 * The account counts as valid unless the setting "account.invalid" is "true".
 */
package standins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AccountValidationReceiver extends BroadcastReceiver {
	public static final String REQUEST = "com.msc.action.VALIDATION_CHECK_REQUEST";
	public static final String RESPONSE = "com.msc.action.VALIDATION_CHECK_RESPONSE";

	@Override
	public void onReceive(Context context, Intent request) {
		Intent response = new Intent(RESPONSE);
		response.putExtra("client_id", request.getStringExtra("client_id"));
		response.putExtra("result_code", -1);
		response.putExtra("validation_result", !Boolean.getBoolean("account.invalid"));
		context.sendBroadcast(response);
	}
}
