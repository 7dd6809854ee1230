/*
 * Runs a three-tab screen (shred, settings, help) that starts and cancels a shred session, shows
 * its progress, and gates use behind a subscription bought through the billing library. A tap on
 * the start button builds a ShredSession with the chosen pattern, volumes and overwrite count, and
 * hands it a Handler. The session's status messages come back through handleShredMessage, which
 * updates the progress texts and bars and resets the button when the run ends. Billing runs beside
 * this: setupBilling connects, loads owned purchases and fetches product details, and
 * setSubscribed enables or greys the shred and settings tabs. Widget values are saved to and
 * restored from default SharedPreferences.
 */
package com.galmelin.android.microcut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galmelin.android.microcut.logging.AppLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FullscreenActivity extends Activity implements PurchasesUpdatedListener {

    // Handles status messages posted by the running shred session.
    private boolean handleShredMessage(Message message) {
        // The static weak references are filled by startButton just before a session is built; any
        // of them may already be cleared, so each is null-checked before use.
        Context context = appContextRef.get();
        FullscreenActivity activity = activityRef.get();
        Button button = buttonRef.get();

        // A message that arrives after the activity reference is gone (for example after onDestroy
        // cleared it) is consumed without touching any views.
        if (activity == null)
            return true;

        // message.what must be an ordinal of ShredStatus; a value outside values() would throw
        // ArrayIndexOutOfBoundsException.
        ShredStatus status = ShredStatus.values()[message.what];

        switch (status) {
            // Progress messages keep shredTask alive and return early, so only Error and Completed
            // reach the shared reset after the switch.
            case ProgressUpdate:
                if (shredTask != null) {
                    updatePassProgress(activity, shredTask.getCurrentPass(),
                            shredTask.getPassCount());
                    long bytesWritten = shredTask.getBytesWritten();
                    long totalBytes = shredTask.getTotalBytes();
                    updateBytesText(activity, bytesWritten, totalBytes);
                    // Per-pass fraction, for example 512 of 1024 bytes gives 0.5, shown as 50.00%;
                    // a total of zero gives NaN, which updatePercent shows with the
                    // hundred-percent label.
                    updatePercent(activity, bytesWritten / (double) totalBytes);
                    updateProgress(activity, shredTask.getPercent());
                    updatePatternLabel(activity, shredTask.getCurrentPattern(),
                            shredTask.getCurrentPattern().toString());
                    updateTimeLeft(shredTask.getTimeRemaining());
                }
                return true;

            case Error:
                if (shredTask != null) {
                    showError(activity, shredTask.getErrorMessage(), true);
                    // After an error the button is reset only if the session reports it is idle; a
                    // session that is still working keeps the cancel label.
                    if (shredTask.isIdle()
                            && button != null) {
                        restoreButtonOnUi(button);
                    }
                }
                break;

            case Completed:
                if (context != null)
                    Toast.makeText(context, "Shredding complete", Toast.LENGTH_SHORT).show();

                if (shredTask != null) {
                    // Completion forces the overall bar to full and the time text to zero,
                    // whatever the last progress message reported.
                    updateProgress(activity, 1.0d);
                    updateTimeLeft(0.0d);
                }
                if (button != null) {
                    restoreButtonOnUi(button);
                }

                break;

            case Canceled:
                if (context != null) {
                    Toast.makeText(context, "Shredding cancelled", Toast.LENGTH_SHORT).show();
                }
                // Cancel clears the session itself and returns, skipping the common reset at the
                // end of the switch.
                shredTask = null;
                if (button != null) {
                    restoreButtonOnUi(button);
                }
                timeLeftView.setText(getString(R.string.cancelled_label));
                return true;

            default:
                return true;
        }

        // Reached only from Error and Completed; dropping the session lets the next start tap
        // build a fresh one instead of cancelling.
        shredTask = null;
        return true;
    }

    /**
     * These static weak references let the Handler callback reach the application context, this
     * activity and the start button without keeping them alive.
     */
    static WeakReference<Context> appContextRef;
    static WeakReference<FullscreenActivity> activityRef;
    static WeakReference<Button> buttonRef;

    /**
     * Created anew for each run in startButton and set to null in onDestroy.
     */
    static Handler handler;

    private TextView versionView;

    private Button microcutButton;
    private Button settingsButton;
    private Button helpButton;
    private Button subscribeButton;

    /**
     * Read from the help button in onPostCreate, before setSubscribed first uses it to reset tab
     * colors.
     */
    private int defaultTextColor;

    private BillingClient billingClient;

    AcknowledgePurchaseResponseListener acknowledgeListener;

    /**
     * Rebuilt by loadOwnedPurchases and extended by acknowledgePurchase; checkSubscribed looks for
     * the annual subscription product id in it.
     */
    private ArrayList<String> ownedSkus;
    /**
     * Keyed by product id and filled by the asynchronous detail queries; subscribeButtonClick does
     * nothing until the annual entry is present.
     */
    private HashMap<String, SkuDetails> skuDetailsMap;

    private View microcutContent;
    private View settingsContent;
    private View helpContent;

    private CheckBox dod5220Box;
    private CheckBox doeBox;
    private CheckBox gutmannBox;

    private Spinner overwritesSpinner;
    private Spinner patternSpinner;

    private CheckBox internalBox;
    private CheckBox externalBox;

    private CheckBox humanReadableBox;

    private TextView passText;
    private TextView passPercentText;
    private TextView patternText;
    private TextView percentText;
    private TextView passNumberText;
    private TextView timeLeftView;
    private ProgressBar percentProgressBar;
    private ProgressBar passProgressBar;

    private TextView goproMessageView;

    /**
     * Starts false, and onPostCreate forces the unsubscribed layout until billing reports an owned
     * subscription.
     */
    Boolean subscribed = false;

    SharedPreferences preferences;
    private ShredSession shredTask;

    /**
     * Holds the 1-based pass number from the latest progress update; updatePatternText uses it to
     * choose which pass of the pattern to describe.
     */
    private int currentPass = 0;
    /**
     * Defaults to 1 and is then kept in step with the overwrites spinner by readOverwriteCount;
     * hasNonDefaultSettings treats any other value as a paid option.
     */
    private int overwriteCount = 1;
    private int disabledColor = Color.GRAY;
    private int enabledColor = Color.GREEN;
    /**
     * Assigned only from the pattern spinner's selection callback, by position in
     * WipePattern.values().
     */
    private WipePattern pattern;

    /**
     * Saves the selected position of either spinner and refreshes the matching field, so the value
     * used at the next start always mirrors the widget.
     */
    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            SharedPreferences.Editor editor = preferences.edit();
            if (parent == overwritesSpinner) {
                editor.putInt(getString(R.string.prefOverwrites), position);
                readOverwriteCount();
            } else if (parent == patternSpinner) {
                editor.putInt(getString(R.string.prefPattern), position);
                // The position maps straight to an enum constant; this holds because
                // bindSettingsViews fills the pattern adapter from WipePattern.values() in the
                // same order.
                pattern = WipePattern.values()[position];
            }
            // apply() writes asynchronously, so a crash right after a change may lose it, but
            // memory is already up to date.
            editor.apply();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * One listener serves all six check boxes; each box writes its own preference key with its new
     * checked state.
     */
    View.OnClickListener checkBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SharedPreferences.Editor editor = preferences.edit();
            if (view == dod5220Box) {
                editor.putBoolean(getString(R.string.prefDoD5220), dod5220Box.isChecked());
            } else if (view == doeBox) {
                editor.putBoolean(getString(R.string.prefDoE), doeBox.isChecked());
            } else if (view == gutmannBox) {
                editor.putBoolean(getString(R.string.prefGutmann), gutmannBox.isChecked());
            } else if (view == internalBox) {
                editor.putBoolean(getString(R.string.prefInternalStorage), internalBox.isChecked());
            } else if (view == externalBox) {
                editor.putBoolean(getString(R.string.prefExternalStorage), externalBox.isChecked());
            } else if (view == humanReadableBox) {
                editor.putBoolean(getString(R.string.prefHumanRedable), humanReadableBox.isChecked());
            }
            editor.apply();
        }
    };

    /**
     * Switches tabs on finger release only and consumes every touch event; performClick is called
     * by hand so click handling and accessibility still see the tap.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }
            if (view == microcutButton) {
                showMicrocut();
            } else if (view == settingsButton) {
                showSettings();
            } else if (view == helpButton) {
                showHelp();
            }
            view.performClick();
            return true;
        }
    };

    /**
     * Called once for the in-app query and once for the subscription query; both write into the
     * same map, so a later response for the same product id replaces the earlier one.
     */
    private void handleSkuDetails(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        AppLog.log(String.format(Locale.US, "queryDetails Response Code = %d", new Object[]{responseCode}));
        if (skuDetailsList != null) {
            AppLog.log(String.format(Locale.US, "skuDetailsList contains %d items", new Object[]{skuDetailsList.size()}));
            for (SkuDetails skuDetails : skuDetailsList) {
                AppLog.log(skuDetails.toString());
                String sku = skuDetails.getSku();
                skuDetailsMap.put(sku, skuDetails);
                // Only the annual subscription product turns the subscribe button on; other
                // returned products are stored but change nothing on screen.
                if (sku.equalsIgnoreCase("microcut_annual_subscription")) {
                    subscribeButton.setClickable(true);
                    subscribeButton.setEnabled(true);
                    subscribeButton.setText(R.string.subscribe_label);
                    TooltipCompat.setTooltipText(subscribeButton, "Subscribe to shred");
                }
            }
            return;
        }
        // A null list is only logged, so the subscribe button keeps whatever state it had.
        AppLog.log("skuDetailsList is null");
    }

    /**
     * Shows only the help panel and highlights its tab; without a subscription the other two tabs
     * are greyed to show they are locked.
     */
    private void showHelp() {
        microcutContent.setVisibility(View.INVISIBLE);
        settingsContent.setVisibility(View.INVISIBLE);
        helpContent.setVisibility(View.VISIBLE);
        microcutButton.setTextColor(defaultTextColor);
        settingsButton.setTextColor(defaultTextColor);
        helpButton.setTextColor(enabledColor);
        if (!subscribed) {
            microcutButton.setTextColor(disabledColor);
            settingsButton.setTextColor(disabledColor);
        }
    }

    /**
     * Any paid option makes this true: one of the three method boxes, the external volume, a
     * pattern other than Zeros, or more than one overwrite. The internal-volume and human-readable
     * boxes are not checked.
     */
    private boolean hasNonDefaultSettings() {
        return dod5220Box.isChecked() || gutmannBox.isChecked() || doeBox.isChecked() || externalBox.isChecked() || !pattern.name().equals("Zeros") || overwriteCount != 1;
    }

    /**
     * Used by the reconnect click handler; the view argument is not used, and a whole new client
     * and connection are built.
     */
    private void reconnectBilling(View view) {
        setupBilling();
    }

    /**
     * Puts the start button back to its idle label and enabled state, and re-enables the two tabs
     * only when subscribed.
     */
    private void restoreButton(Button button) {
        button.setText(getString(R.string.microcut_label));
        microcutButton.setTextColor(enabledColor);
        button.setEnabled(true);
        boolean subscribe = subscribed;
        microcutButton.setEnabled(subscribe);
        settingsButton.setEnabled(subscribe);
    }

    /**
     * Example: 3725 seconds gives hours = 1, and the Date of 3,725,000 ms formatted in UTC has
     * minute 2 and second 5, which the minute-second pattern renders after the hour. UTC keeps the
     * local offset from shifting those fields.
     */
    private void updateTimeLeft(double secondsLeft) {
        if (shredTask != null && shredTask.isRunning()) {
            // An infinite estimate, or a session still warming up, shows the calculating text
            // instead of a time.
            if (!Double.isInfinite(secondsLeft) && !shredTask.isWarmingUp()) {
                Date date = new Date((long) (1000.0d * secondsLeft));
                int hours = (int) secondsLeft / 3600;
                SimpleDateFormat minutesSecondsFormat = new SimpleDateFormat(getString(R.string.minute_second), Locale.US);
                minutesSecondsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String minutesSeconds = minutesSecondsFormat.format(date);
                timeLeftView.setText(String.format(Locale.US, "%s%d%s", "Time left: ", hours, minutesSeconds));
                return;
            }
            timeLeftView.setText(String.format("%s%s", "Time left: ", "Calculating..."));
            return;
        }
        // Any state other than a running session, including no session, shows Done.
        timeLeftView.setText("Done");
    }

    /**
     * Lets callers on any thread reset the button, because the view may only be changed on the UI
     * thread.
     */
    private void restoreButtonOnUi(final Button button) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FullscreenActivity.this.restoreButton(button);
            }
        });
    }

    /**
     * Enables the shred and settings tabs only when subscribed. When not subscribed it shows the
     * subscribe button, greys both tabs and switches to the help page.
     */
    private void setSubscribed(Boolean freemium) {
        this.subscribed = freemium;
        this.microcutButton.setEnabled(freemium.booleanValue());
        this.settingsButton.setEnabled(freemium.booleanValue());
        if (freemium.booleanValue()) {
            this.subscribeButton.setVisibility(View.INVISIBLE);
            // A tab whose current text color equals this constant keeps it; any other color is
            // reset to the default.
            if (-16711936 != this.microcutButton.getCurrentTextColor()) {
                this.microcutButton.setTextColor(this.defaultTextColor);
            }
            if (-16711936 != this.settingsButton.getCurrentTextColor()) {
                this.settingsButton.setTextColor(this.defaultTextColor);
                return;
            }
            return;
        }
        this.subscribeButton.setVisibility(View.VISIBLE);
        this.microcutButton.setTextColor(this.disabledColor);
        this.settingsButton.setTextColor(this.disabledColor);
        showHelp();
    }

    private void showSettings() {
        microcutContent.setVisibility(View.INVISIBLE);
        settingsContent.setVisibility(View.VISIBLE);
        helpContent.setVisibility(View.INVISIBLE);
        microcutButton.setTextColor(defaultTextColor);
        settingsButton.setTextColor(enabledColor);
        helpButton.setTextColor(defaultTextColor);
    }

    /**
     * Reached when the billing service disconnects; it swaps the subscribe button's label, tooltip
     * and click action so the next tap rebuilds the billing connection.
     */
    private void showReconnect() {
        this.subscribeButton.setText(R.string.reconnect_label);
        TooltipCompat.setTooltipText(this.subscribeButton, "Reconnect to the App store");
        this.subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FullscreenActivity.this.reconnectBilling(view);
            }
        });
    }

    /**
     * Scales text with screen width but never below a floor. At 1080 px, 1080/75 = 14 rises to 16
     * and 1080/100 = 10 rises to 12; at 1440 px the sizes are 19 and 14.
     */
    private void updateTextSizes() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        this.subscribeButton.setTextSize(Math.max(width / 75, 16));
        this.versionView.setTextSize(Math.max(width / 100, 12));
        this.goproMessageView.setTextSize(Math.max(width / 75, 16));
    }

    /**
     * Runs from onCreate and again from every onResume, so each resume builds a new client and
     * starts a new connection.
     */
    private void setupBilling() {
        this.subscribeButton = (Button) findViewById(R.id.purchase_subscribe_button);
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(this);
        builder.enablePendingPurchases();
        this.billingClient = builder.build();
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                FullscreenActivity.this.showReconnect();
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Response code 0 is the only case treated as success; any other setup result does
                // nothing here.
                if (billingResult.getResponseCode() == 0) {
                    FullscreenActivity.this.loadOwnedPurchases();
                    // Product details are fetched and the purchase click wired only while not
                    // subscribed; checkSubscribed has already updated the tabs either way.
                    if (!FullscreenActivity.this.checkSubscribed()) {
                        FullscreenActivity.this.querySkuDetails();
                        FullscreenActivity.this.subscribeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                subscribeClicked(view);
                            }
                        });
                    }
                }
            }

            private void subscribeClicked(View view) {
                FullscreenActivity.this.subscribeButtonClick(view);
            }
        });
        // Assigned after startConnection returns, but it is read only in acknowledgePurchase,
        // which runs after a purchase comes back.
        this.acknowledgeListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                AppLog.log("mAcknowledgePurchaseResponseListener: " + billingResult.getResponseCode());
            }
        };
    }

    private void showMicrocut() {
        microcutContent.setVisibility(View.VISIBLE);
        settingsContent.setVisibility(View.INVISIBLE);
        helpContent.setVisibility(View.INVISIBLE);
        microcutButton.setTextColor(enabledColor);
        settingsButton.setTextColor(defaultTextColor);
        helpButton.setTextColor(defaultTextColor);
    }

    /**
     * Replaces the literal 2014 in the help text with the current year from the device calendar.
     */
    private void updateCopyrightYear() {
        TextView copyrightView = findViewById(R.id.help_content_text3);
        copyrightView.setText(("" + copyrightView.getText()).replace("2014", "" + Calendar.getInstance().get(Calendar.YEAR)));
    }

    /**
     * Reads the spinner's current text: Mireth Standard, or any entry that does not parse as an
     * integer, falls back to 3. An entry such as " 7 " is trimmed and gives 7.
     */
    private void readOverwriteCount() {
        String selectedItem = (String) this.overwritesSpinner.getSelectedItem();
        if (!selectedItem.matches("Mireth Standard")) {
            try {
                this.overwriteCount = Integer.parseInt(selectedItem.trim());
                return;
            } catch (NumberFormatException ex) {
            }
        }
        this.overwriteCount = 3;
    }

    private void requestStoragePermission() {
        // Asks for both storage permissions together if either is missing; the answer arrives in
        // onRequestPermissionsResult under request code 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
        }
    }

    /**
     * Must run after setContentView. It starts on the help panel, which matches the locked state
     * that onPostCreate then applies.
     */
    private void bindMainViews() {
        this.microcutContent = findViewById(R.id.microcut_content_layout);
        this.settingsContent = findViewById(R.id.settings_content_layout);
        this.helpContent = findViewById(R.id.help_content_layout);
        this.microcutContent.setVisibility(View.INVISIBLE);
        this.settingsContent.setVisibility(View.INVISIBLE);
        this.helpContent.setVisibility(View.VISIBLE);
        this.microcutButton = findViewById(R.id.microcut_button);
        this.settingsButton = findViewById(R.id.settings_button);
        this.helpButton = findViewById(R.id.help_button);
        this.subscribeButton = findViewById(R.id.purchase_subscribe_button);
        this.goproMessageView = findViewById(R.id.help_gopro_message);
        updateCopyrightYear();
    }

    private void bindSettingsViews() {
        this.dod5220Box = findViewById(R.id.dod5220_button);
        this.doeBox = findViewById(R.id.doe_button);
        this.gutmannBox = findViewById(R.id.gutmann_button);
        this.overwritesSpinner = findViewById(R.id.overwrites_spinner);
        this.patternSpinner = findViewById(R.id.pattern_spinner);
        // The adapter lists WipePattern.values() in enum order, which spinnerListener relies on to
        // map a position back to a constant.
        this.patternSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, WipePattern.values()));
        this.internalBox = findViewById(R.id.internal_button);
        this.externalBox = findViewById(R.id.external_button);
        this.humanReadableBox = findViewById(R.id.humanReadableCheckbox);
    }

    /**
     * Deletes depth-first, so a directory's children are removed before the directory, since
     * File.delete fails on a non-empty directory. It stops and returns false at the first failure
     * and returns false for null.
     */
    public static boolean deleteRecursively(File file) {
        if (file != null) {
            boolean deleted = true;
            if (file.isDirectory()) {
                String[] names = file.list();
                if (names != null) {
                    for (String name : names) {
                        if (!deleteRecursively(new File(file, name))) {
                            return false;
                        }
                    }
                }
            }
            if (file == null || !file.delete()) {
                deleted = false;
            }
            return deleted;
        }
        return false;
    }

    /**
     * Only purchases in the PURCHASED state are recorded and acknowledged; pending or other states
     * are logged and left alone.
     */
    void acknowledgePurchase(Purchase purchase) {
        AppLog.log(purchase.toString());
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            AppLog.log("Purchase is not in the PURCHASED state: " + purchase.getPurchaseState());
            return;
        }
        // The product is recorded and the UI unlocked before the acknowledge call is sent, so
        // access does not wait for the acknowledge response.
        this.ownedSkus.add(purchase.getSku());
        checkSubscribed();
        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
        builder.setPurchaseToken(purchase.getPurchaseToken());
        AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
        this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, this.acknowledgeListener);
    }

    /**
     * Shows a modal dialog on this activity; it must be called on the UI thread, because
     * AlertDialog.show touches views.
     */
    public void showError(Object activity, String message, boolean inUiThread) {
        System.err.println("Error:" + message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Ok", null);
        builder.setMessage(message).setTitle("Error");
        builder.create().show();
    }

    public void updatePassProgress(Object activity, int pass, int passCount) {
        this.currentPass = pass;
        this.passText.setText(String.format(Locale.US, "%d of %d", pass, passCount));
    }

    /**
     * In human-readable mode the written count is clamped to the total and both are shown in MB
     * with two decimals, for example 5,242,880 bytes shows as 5.00. Otherwise the raw byte counts
     * are printed.
     */
    public void updateBytesText(Object activity, long bytes, long totalBytes) {
        if (this.humanReadableBox.isChecked()) {
            if (bytes > totalBytes) {
                bytes = totalBytes;
            }
            double written = bytes;
            double total = totalBytes;
            this.passNumberText.setText(MessageFormat.format("{0,number,0.00}/{1,number,0.00} MB", (written / 1024.0d) / 1024.0d, (total / 1024.0d) / 1024.0d));
            return;
        }
        this.passNumberText.setText(String.format(Locale.US, "%d/%d", bytes, totalBytes));
    }

    /**
     * Takes a 0 to 1 fraction for the current pass. Values above 1 are clamped; a NaN fraction
     * shows the hundred-percent label and sets the bar to 0, since (int) of NaN is 0.
     */
    public void updatePercent(Object activity, double percent) {
        double clamped = percent;
        if (percent > 1.0d) {
            clamped = 1.0d;
        }
        double scaled = clamped * 100.0d;
        if (Double.isNaN(scaled)) {
            this.passPercentText.setText(getString(R.string.one_hundred_percent_label));
        } else {
            this.passPercentText.setText(MessageFormat.format("{0,number,0.00}%", scaled));
        }
        // The pass bar uses whole percents (maximum 100), while the overall bar uses a maximum of
        // 10000 for finer steps.
        this.passProgressBar.setMax(100);
        this.passProgressBar.setProgress((int) scaled);
    }

    public void updatePatternText(WipePattern wipePattern, String title, String subtitle) {
        if (wipePattern == null) {
            this.patternText.setText(title);
        } else if (wipePattern != WipePattern.Mireth) {
            // currentPass is 1-based, so (currentPass - 1) % passCount picks the pattern step; for
            // example pass 5 with 3 passes describes step 1.
            this.patternText.setText(String.format(Locale.US, "%s %s", title, wipePattern.describe((this.currentPass - 1) % wipePattern.getPassCount())));
        } else {
            this.patternText.setText(title);
        }
    }

    public void updatePatternLabel(Object activity, WipePattern wipePattern, String title) {
        updatePatternText(wipePattern, title, null);
    }

    /**
     * The overall bar's maximum is set to 10000 in onCreate, so a fraction of 0.1234 becomes
     * progress 1234, matching the two-decimal text 12.34.
     */
    public void updateProgress(Object activity, double percent) {
        if (Double.isNaN(percent * 100.0d)) {
            this.percentText.setText(getString(R.string.one_hundred_percent_label));
        } else {
            if (percent > 1.0d) {
                percent = 1.0d;
            }
            this.percentText.setText(MessageFormat.format("{0,number,0.00}", percent * 100.0d));
        }
        this.percentProgressBar.setProgress((int) (10000.0d * percent));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // Anything but code 0 with a non-null list is only logged; code 1 is logged as a user
        // cancel.
        if (responseCode != 0 || purchases == null) {
            AppLog.log(responseCode == 1 ? "onPurchaseUpdated received USER_CANCELED" : "onPurchaseUpdated received something other than USER_CANCELED");
            return;
        }
        for (Purchase purchase : purchases) {
            acknowledgePurchase(purchase);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Text sizes depend on screen width, so they are recomputed when rotation or another
        // configuration change is delivered here.
        super.onConfigurationChanged(newConfig);
        updateTextSizes();
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order: setContentView comes before any findViewById, views are bound before
        // listeners are attached, and skuDetailsMap exists before setupBilling can deliver details
        // into it.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView( R.layout.activity_fullscreen);
        requestStoragePermission();
        bindMainViews();
        bindSettingsViews();
        this.versionView = findViewById(R.id.help_version);
        this.passText = findViewById(R.id.microcut_pass);
        this.passPercentText = findViewById(R.id.microcut_passpercent);
        this.patternText = findViewById(R.id.microcut_pattern);
        this.percentText = findViewById(R.id.microcut_percent);
        this.passNumberText = findViewById(R.id.microcut_passnumber);
        this.timeLeftView = findViewById(R.id.microcut_timeleft);
        this.percentProgressBar = findViewById(R.id.percent_progressBar);
        // Gives the overall bar four digits of resolution, which updateProgress's scaling by 10000
        // depends on.
        this.percentProgressBar.setMax(10000);
        this.passProgressBar = findViewById(R.id.pass_progressBar);
        this.microcutButton.setOnTouchListener(this.touchListener);
        this.settingsButton.setOnTouchListener(this.touchListener);
        this.helpButton.setOnTouchListener(this.touchListener);
        this.dod5220Box.setOnClickListener(this.checkBoxListener);
        this.doeBox.setOnClickListener(this.checkBoxListener);
        this.gutmannBox.setOnClickListener(this.checkBoxListener);
        this.overwritesSpinner.setOnItemSelectedListener(this.spinnerListener);
        this.patternSpinner.setOnItemSelectedListener(this.spinnerListener);
        this.internalBox.setOnClickListener(this.checkBoxListener);
        this.externalBox.setOnClickListener(this.checkBoxListener);
        this.humanReadableBox.setOnClickListener(this.checkBoxListener);
        // Sets up the app logger before setupBilling, which logs from its callbacks.
        AppLog.setTag("MicroCut");
        AppLog.setEnabled(true);
        this.skuDetailsMap = new HashMap<>();
        setupBilling();
        updateTextSizes();
    }

    @Override
    public void onDestroy() {
        // Ends the billing connection and cancels any running session. Clearing activityRef and
        // dropping the static handler stop later messages from reaching this destroyed activity.
        super.onDestroy();
        if (this.billingClient != null) {
            this.billingClient.endConnection();
        }
        this.billingClient = null;
        if (this.shredTask != null) {
            this.shredTask.cancel();
            this.shredTask = null;
            activityRef.clear();
        }
        handler = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Assigned before any widget is restored, because the check box and spinner listeners
        // write through this field.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        this.dod5220Box.setChecked(this.preferences.getBoolean(getString(R.string.prefDoD5220), false));
        this.doeBox.setChecked(this.preferences.getBoolean(getString(R.string.prefDoE), false));
        this.gutmannBox.setChecked(this.preferences.getBoolean(getString(R.string.prefGutmann), false));
        // Both spinners restore a saved position, defaulting to index 1; setting the selection
        // fires spinnerListener, which also sets pattern and overwriteCount.
        this.overwritesSpinner.setSelection(this.preferences.getInt(getString(R.string.prefOverwrites), 1));
        this.patternSpinner.setSelection(this.preferences.getInt(getString(R.string.prefPattern), 1));
        this.internalBox.setChecked(this.preferences.getBoolean(getString(R.string.prefInternalStorage), true));
        this.externalBox.setChecked(this.preferences.getBoolean(getString(R.string.prefExternalStorage), false));
        this.humanReadableBox.setChecked(this.preferences.getBoolean(getString(R.string.prefHumanRedable), true));
        // Clears leftovers in the cache directory at startup; startButton clears it again before
        // each run.
        clearCacheDir();
        String packageName = getPackageName();
        PackageManager packageManager = getPackageManager();
        try {
            // A missing package entry throws here; the exception is ignored and the version text
            // stays as in the layout.
            String versionName = packageManager.getPackageInfo(packageName, 0).versionName;
            this.versionView.setText(String.format("%s%s", getString(R.string.v_is_for_version), versionName));
        } catch (Exception ex) {
        }
        // Must come before setSubscribed(false), which uses this color to reset tabs.
        this.defaultTextColor = this.helpButton.getCurrentTextColor();
        setSubscribed(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100 from requestStoragePermission is handled, and only the first
        // result is logged; nothing else changes either way.
        if (requestCode == 100) {
            Log.i("MicroCut", grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "Permission was granted." : "Permission was not granted.");
        }
    }

    @Override
    protected void onResume() {
        // Rebuilds billing on every resume so purchase state is reloaded after returning from the
        // store or background.
        super.onResume();
        setupBilling();
    }

    /**
     * The button is disabled at once so repeated taps cannot start two sessions; every branch
     * below re-enables it, directly or through restoreButtonOnUi.
     */
    public void startButton(View view) {
        final Button button = (Button) view;
        buttonRef = new WeakReference<>(button);
        button.setEnabled(false);
        boolean internalChecked = this.internalBox.isChecked();
        boolean externalChecked = this.externalBox.isChecked();
        // Without at least one volume selected, no session is created and an error dialog is
        // shown.
        if (externalChecked || internalChecked) {
            // Any existing session, running or not, is cancelled and dropped, so a second tap on
            // the same button acts as cancel.
            if (this.shredTask != null && this.shredTask.isRunning()) {
                this.shredTask.cancel();
                this.shredTask = null;
                restoreButtonOnUi(button);
                return;
            } else if (this.shredTask != null) {
                this.shredTask.cancel();
                this.shredTask = null;
                restoreButtonOnUi(button);
                return;
            } else if (this.subscribed.booleanValue() || !hasNonDefaultSettings()) {
                // The static references and a new Handler are set up before the session exists, so
                // its first message can already reach handleShredMessage.
                appContextRef = new WeakReference<>(getApplicationContext());
                activityRef = new WeakReference<>(this);
                handler = new Handler(message -> handleShredMessage(message));
                clearCacheDir();
                this.shredTask = new ShredSession(this.pattern, internalChecked, externalChecked, this.overwriteCount, handler);
                // A session that failed setup is never started; its error is shown and the button
                // reset.
                if (this.shredTask.hasSetupError) {
                    showError(this, this.shredTask.getErrorMessage(), false);
                    this.shredTask = null;
                    restoreButtonOnUi(button);
                    return;
                }
                // Method flags are applied after construction but before startShredding, so they
                // are fixed for the whole run.
                this.shredTask.setDodFlag(this.dod5220Box.isChecked());
                this.shredTask.setNoOpFlag(this.gutmannBox.isChecked());
                this.shredTask.setDoeFlag(this.doeBox.isChecked());
                this.shredTask.startShredding();
                this.microcutButton.setTextColor(this.enabledColor);
                button.setText(R.string.cancel_button);
                button.setEnabled(true);
                return;
            } else {
                showHelp();
                button.setEnabled(true);
                return;
            }
        } else {
            restoreButtonOnUi(button);
            showError(this, "Please chose a volume to erase.", false);
        }
    }

    public void subscribeButtonClick(View view) {
        // Does nothing until handleSkuDetails has stored the annual subscription details.
        SkuDetails skuDetails = this.skuDetailsMap.get("microcut_annual_subscription");
        if (skuDetails == null) {
            return;
        }
        int responseCode = this.billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()).getResponseCode();
        AppLog.log(String.format(Locale.US, "launchBillingFlow responseCode =  %d", new Object[]{responseCode}));
    }

    /**
     * Requires ownedSkus to be loaded first; it hides the subscribe button when the annual
     * subscription is owned and passes the result to setSubscribed.
     */
    boolean checkSubscribed() {
        boolean owned = false;
        if (this.ownedSkus.contains("microcut_annual_subscription")) {
            this.subscribeButton.setVisibility(8);
            owned = true;
        }
        setSubscribed(owned);
        return owned;
    }

    /**
     * Deletes each entry under the cache directory but keeps the directory itself; individual
     * failures are ignored.
     */
    public void clearCacheDir() {
        File cacheDir = getCacheDir();
        if (cacheDir.exists()) {
            String[] names = cacheDir.list();
            if (names != null) {
                for (String name : names) {
                    deleteRecursively(new File(cacheDir, name));
                }
            }
        }
    }

    /**
     * Starts from an empty list on every call, so a purchase that is no longer returned stops
     * counting.
     */
    void loadOwnedPurchases() {
        this.ownedSkus = new ArrayList<>();
        Purchase.PurchasesResult inappResult = this.billingClient.queryPurchases("inapp");
        Purchase.PurchasesResult subsResult = this.billingClient.queryPurchases("subs");
        List<Purchase> purchases = inappResult.getPurchasesList();
        List<Purchase> subscriptions = subsResult.getPurchasesList();
        // Merges both query results into one list, with either list allowed to be null; only
        // purchases in the PURCHASED state are recorded.
        if (purchases == null) {
            purchases = subscriptions;
        } else if (subscriptions != null) {
            purchases.addAll(subscriptions);
        }
        if (purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                this.ownedSkus.add(purchase.getSku());
            }
        }
    }

    /**
     * The same product id is queried under both the in-app and subscription types; both answers go
     * through handleSkuDetails, and whichever one returns the product enables the subscribe
     * button.
     */
    void querySkuDetails() {
        final ArrayList<String> skuList = new ArrayList<>();
        skuList.add("microcut_annual_subscription");
        final FullscreenActivity activity = this;
        SkuDetailsParams.Builder inappParams = SkuDetailsParams.newBuilder();
        inappParams.setSkusList(skuList);
        inappParams.setType("inapp");
        this.billingClient.querySkuDetailsAsync(inappParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                activity.handleSkuDetails(billingResult, skuDetailsList);
            }
        });
        SkuDetailsParams.Builder subsParams = SkuDetailsParams.newBuilder();
        subsParams.setSkusList(skuList);
        subsParams.setType("subs");
        this.billingClient.querySkuDetailsAsync(subsParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                activity.handleSkuDetails(billingResult, skuDetailsList);
            }
        });
    }
}
