package com.velrebex.flagfree_il;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the full edition's page in the app store.
 */
public class PurchaseLinker {
	public static void puchase(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.full_version_url)));
			context.startActivity(intent);
		} catch(Exception e) {
		}
	}
}
