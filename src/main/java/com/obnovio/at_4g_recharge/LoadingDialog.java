/*
 * Spinner progress dialog showing the app's loading text; it is indeterminate and not cancelable,
 * so only a dismiss call closes it.
 */
package com.obnovio.at_4g_recharge;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {

        super(context);

        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setMessage(context.getString(R.string.loading));
        setIndeterminate(true);
        setCancelable(false);

    }

}
