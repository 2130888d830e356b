package lannelia.selvilio.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import selvilio.lannelia.R;

import lannelia.selvilio.callbacks.RateTimerCallbacks;
import lannelia.selvilio.utils.AppConstants;
import lannelia.selvilio.utils.SharedPreferencesUtils;

/**
 * This class manages showing a dialog prompting the user to rate your app on the Google Play Store under certain conditions.
 *
 */
public class RateThisApp implements AppConstants {
    /** Tag used for logging. */
    private static final String TAG = RateThisApp.class.getSimpleName();

    /**
     * Flag for the user opting out.
     */
    private static boolean mOptOut = false;

    /**
     * Static, so title and message overrides are shared by every instance.
     */
    private static Config sConfig = new Config();
    /**
     * Must be non-null, since every button and the cancel path call setTimerTime on it.
     */
    private RateTimerCallbacks mRateTimerCallbacks;

    public RateThisApp(RateTimerCallbacks rateTimerCallbacks){
        mRateTimerCallbacks = rateTimerCallbacks;

    }

    /**
     * Shows the rate app dialog if the specified criteria is met.
     *
     * @param context Any valid {@link android.content.Context}, such as your current {@link android.app.Activity}.
     *
     * @return {@code true} if the rate app dialog was shown, {@code false} otherwise.
     */
    public boolean showRateDialogIfNeeded(final Context context) {
        if (shouldShowRateDialog(context)) {
            showRateDialog(context);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines if the criteria is met to see the rate app dialog.
     *
     * @param context Any valid {@link android.content.Context}, such as your current {@link android.app.Activity}.
     *
     * @return {@code true} if the criteria is met to show the dialog, {@code false} otherwise.
     */
    public boolean shouldShowRateDialog(final Context context) {

        // Read from preferences on every check, so the static field only mirrors the last stored
        // value.
        mOptOut = SharedPreferencesUtils.readBoolean(context, KEY_OPT_OUT, false);
        if (mOptOut) {
            return false;
        } else {
           return true;

        }
    }

    /**
     * Shows the rate app dialog unconditionally.
     *
     * @param context Any valid {@link android.content.Context}, such as your current {@link android.app.Activity}.
     */
    public void showRateDialog(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Android never hands out resource id 0, so 0 can mark "not set" and fall back to the
        // default string.
        int titleId  = (sConfig.mTitleId != 0)?sConfig.mTitleId:R.string.rate_dialog_title;
        int messageId = (sConfig.mMessageId !=0)?sConfig.mMessageId:R.string.rate_dialog_message;

        builder.setTitle(titleId);
        builder.setMessage(messageId);

        // Rate button
        builder.setPositiveButton(R.string.rate_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opt-out is written only after startActivity returns. If it throws, for example
                // when nothing can open the link, the flag stays false and the prompt can come
                // back.
                try {
                    String packageName = context.getPackageName();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    context.startActivity(intent);
                    setOptOut(context, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });



        // Cancel button
        builder.setNeutralButton(R.string.rate_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Postpones instead of opting out. The timer becomes one hour and KEY_OPT_OUT is
                // left as it was.
                clearSharedPreferences(context);
            }
        });

        builder.setNegativeButton(R.string.rate_dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores the opt-out, so shouldShowRateDialog returns false from then on.
                setOptOut(context, true);
            }
        });

        // Dismissing the dialog without a button counts as "later", the same as the neutral
        // button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearSharedPreferences(context);


            }
        });

        builder.create().show();
    }

    private void clearSharedPreferences(Context context) {
        mRateTimerCallbacks.setTimerTime(RATE_TIMER_LATER);
        SharedPreferences.Editor editor = SharedPreferencesUtils.getEditor(context);
        // Nothing is put on this editor, so the commit changes no stored key.
        editor.commit();
    }

    /**
     * Opts out of the rate dialog

     *
     * @param context The context to edit the shared preferences
     * @param optOut  {@code true} to opt out.
     */
    private void setOptOut(final Context context, boolean optOut) {
        // The flag is written first, then the one-hour timer is set. Both the rate and the no
        // buttons take this path.
        SharedPreferencesUtils.writeBoolean(context, KEY_OPT_OUT, optOut);
        mRateTimerCallbacks.setTimerTime(RATE_TIMER_LATER);
    }

    /**
     * A class for configuring the criteria for showing the rate app dialog.
     */
    public static class Config {

        /**
         * The minimum number of days the app must be installed before showing the rate app dialog.
         */
        private int mCriteriaInstallDays;
        /**
         * The minimum number of {@link android.app.Activity Activity} launches before showing the rate app dialog.
         */
        private int mCriteriaLaunchTimes;

        private int mTitleId = 0;

        private int mMessageId = 0;


        /**
         * Creates a new configuration for showing the rate app dialog.
         *
         * @param installDays  The minimum number of days the app must be installed before showing the rate app dialog.
         * @param launchTimes  The minimum number of {@link android.app.Activity Activity}
         */
        public Config(int installDays, int launchTimes) {

            mCriteriaInstallDays = installDays;
            mCriteriaLaunchTimes = launchTimes;
        }

        /**
         * Creates a new configuration for showing the rate app dialog. The default criteria is 7 days and 10 launches.
         *
         * @see {@link #Config(int, int)}.
         */
        public Config() {
            this(7, 10);
        }

        public void setTitle(int resId){
            mTitleId = resId;
        }

        public void setMessage(int resId) {
            mMessageId = resId;

        }

    }
}
