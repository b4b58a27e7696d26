/*
 * Builds a read-only statistics screen. On creation it runs a series of count queries through
 * StatisticsDAO and SnifferDAO, derives percentages and differences from them, and writes every
 * figure into its text view. It registers itself with the WalkBy Bluetooth component as a
 * SnifferCallback, so snifferNotify can refresh the four sniffer counts while the screen is open,
 * and it unregisters in onDestroy. A touch listener on the second yield title counts rapid taps
 * and opens a dialog at the fiftieth.
 */
package it.fenletec.gea5.activities.statistics;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.db.SnifferDAO;
import it.fenletec.gea5.db.StatisticsDAO;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.SnifferCallback;

/**
 * Shows reading, notice, alert and sniffer statistics.
 */
public class StatisticsActivity extends BaseActivity implements SnifferCallback {

    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setStatisticTextView, which looks up the views it fills.
        setContentView(R.layout.activity_statistics);
        setStatisticTextView();
        LogHelper.logActivityNavigation(StatisticsActivity.class);

        // Registered only after the layout is filled, so a snifferNotify arriving from then on
        // finds the sniffer views present; onDestroy undoes this registration.
        WalkBySdk.Bluetooth().registerCallbackStatisticsActivity(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setStatisticTextView() {
        // All queries run before any view is written, so an exception from any of them leaves
        // every value at its layout default and skips the tap listener, and logException reports
        // it as an alert.
        try {
            // Each count passes filter values in fixed argument positions, with null in the rest;
            // the first nine calls differ only in whether "LET" sits in the first or second
            // position and whether the last is "manual", "walkby" or null.
            int totalCount = StatisticsDAO.getLettureCount(null, null, null, null, null, null, null);
            int totalManualCount = StatisticsDAO.getLettureCount(null, null, null, null, null, null, "manual");
            int totalWalkbyCount = StatisticsDAO.getLettureCount(null, null, null, null, null, null, "walkby");
            int notTreated = StatisticsDAO.getLettureCount(null, "LET", null, null, null, null, null);
            int notTreatedManual = StatisticsDAO.getLettureCount(null, "LET", null, null, null, null, "manual");
            int notTreatedWalkby = StatisticsDAO.getLettureCount(null, "LET", null, null, null, null, "walkby");
            int treated = StatisticsDAO.getLettureCount("LET", null, null, null, null, null, null);
            int treatedManual = StatisticsDAO.getLettureCount("LET", null, null, null, null, null, "manual");
            int treatedWalkby = StatisticsDAO.getLettureCount("LET", null, null, null, null, null, "walkby");
            int reading = StatisticsDAO.getLettureCount("LET", null, "E", null, null, null, null);
            int readingManual = StatisticsDAO.getLettureCount("LET", null, "E", null, null, null, "manual");
            int nonReadingManual = StatisticsDAO.getLettureCount("LET", null, null, "E", null, null, "manual");
            int rendimentoPercent;
            if (totalCount != 0) {
                // reading*100 is computed as an int, divided as a float, then truncated: 37
                // readings out of 120 give 3700/120 = 30.83, shown as 30%. A zero total shows 0%
                // instead of dividing.
                rendimentoPercent = (int) ((float) (reading * 100) / totalCount);
            } else {
                rendimentoPercent = 0;
            }
            int stRead =    StatisticsDAO.getLettureCount("LET",  null, "E", null, "A", null, null);
            // Derived by subtraction rather than a further query: with reading 37 and stRead 25
            // this gives 12; stRead uses the same filters as reading plus "A" in the fifth
            // position.
            int noStRead = reading - stRead;
            int stNoRead = StatisticsDAO.getLettureCount("LET",  null, null, "E", "A", null, "manual");
            // The remainder of nonReadingManual once stNoRead is taken away; both queries share
            // the "manual" filter in the last position.
            int noStNoRead = nonReadingManual - stNoRead;
            int cartRead = StatisticsDAO.getLettureCount("LET",  null, null, "E", null, "cartolina", null);
            int totalAvvisiRilasciati = StatisticsDAO.getAvvisiRilasciati();
            int totalAvvisiRilasciare = StatisticsDAO.getAvvisiDaRilasciare();
            int totalAlertMeters = StatisticsDAO.getAlertMetersNr();
            int totalAlerts = StatisticsDAO.getAlertNr();

            // Only the sizes of the returned collections are used; snifferNotify repeats these
            // four queries.
            int sniffer_to_send_count = SnifferDAO.getSnifferToSend().size();
            int sniffer_total_today_count = SnifferDAO.getSnifferTotalToday().size();
            int sniffer_deviceId_to_send_count = SnifferDAO.getSnifferDeviceIdToSend().size();
            int sniffer_deviceId_total_today_count = SnifferDAO.getSnifferDeviceIdTotalToday().size();

            int rendimentoPercent_noCart;
            if (totalCount != 0) {
                // Adds the non-read manual entries minus cartRead to the readings and divides by
                // treated, not by totalCount: reading 37, nonReadingManual 10, cartRead 4 and
                // treated 60 give 4300/60 = 71.67, shown as 71%. The branch is chosen by
                // totalCount, so a zero total shows 0%.
                rendimentoPercent_noCart = (int) ((float) ((reading + (nonReadingManual - cartRead)) * 100) / treated);
            } else {
                rendimentoPercent_noCart = 0;
            }

            textViewSetString(R.id.statisticTotalValueTxt,                  String.valueOf(totalCount));
            textViewSetString(R.id.statisticTotalManualValueTxt,            String.valueOf(totalManualCount));
            textViewSetString(R.id.statisticTotalWalkByValueTxt,            String.valueOf(totalWalkbyCount));
            textViewSetString(R.id.statisticNonTrattatiValueTxt,            String.valueOf(notTreated));
            textViewSetString(R.id.statisticNonTrattatiManualValueTxt,      String.valueOf(notTreatedManual));
            textViewSetString(R.id.statisticNonTrattatiWalkByValueTxt,      String.valueOf(notTreatedWalkby));
            textViewSetString(R.id.statisticTrattatiValueTxt,               String.valueOf(treated));
            textViewSetString(R.id.statisticTrattatiManualValueTxt,         String.valueOf(treatedManual));
            textViewSetString(R.id.statisticTrattatiWalkByValueTxt,         String.valueOf(treatedWalkby));
            // The readings label shows only the manual count, while rendimentoPercent above uses
            // the all-source reading count.
            textViewSetString(R.id.statisticLettureValueTxt,                String.valueOf(readingManual));
            textViewSetString(R.id.statisticNonLettureValueTxt,             String.valueOf(nonReadingManual));
            textViewSetString(R.id.statisticRendimentoValueTxt,             String.valueOf(rendimentoPercent) + "%");
            textViewSetString(R.id.statisticAccessibilityLettiValueTxt,     String.valueOf(stRead));
            textViewSetString(R.id.statisticInAccessibilityLettiValueTxt,   String.valueOf(noStRead));
            textViewSetString(R.id.statisticAccessibilityNonLettiValueTxt,  String.valueOf(stNoRead));
            textViewSetString(R.id.statisticInAccessibilityNonLettiValueTxt,String.valueOf(noStNoRead));
            textViewSetString(R.id.statisticCartValueTxt,                   String.valueOf(cartRead));
            textViewSetString(R.id.statisticRendimentoNoCartValueTxt,       String.valueOf(rendimentoPercent_noCart) + "%");
            textViewSetString(R.id.statisticAvvisiDaRilasciareValueTxt,     String.valueOf(totalAvvisiRilasciare));
            textViewSetString(R.id.statisticAvvisiRilasciatiValueTxt,       String.valueOf(totalAvvisiRilasciati));
            textViewSetString(R.id.statisticAlarmMetersValueTxt,            String.valueOf(totalAlertMeters));
            textViewSetString(R.id.statisticTotalAlarmsValueTxt,            String.valueOf(totalAlerts));
            textViewSetString(R.id.statisticSnifferTodayValueTxt,           String.valueOf(sniffer_total_today_count));
            textViewSetString(R.id.statisticSnifferToSendValueTxt,          String.valueOf(sniffer_to_send_count));
            textViewSetString(R.id.statisticSnifferDeviceIdTodayValueTxt,   String.valueOf(sniffer_deviceId_total_today_count));
            textViewSetString(R.id.statisticSnifferDeviceIdToSendValueTxt,  String.valueOf(sniffer_deviceId_to_send_count));


            TextView titleCartEasterEgg = this.findViewById(R.id.statisticRendimentoNoCartTitleTxt);
            titleCartEasterEgg.setOnTouchListener(new View.OnTouchListener() {
                // State kept by this listener instance across events: the length of the current
                // streak, when the last accepted tap ended, and when the current press began.
                int numberOfTaps = 0;
                long lastTapTimeMs = 0;
                long touchDownMs = 0;

                @Override
                public boolean onTouch(@NonNull View v, @NonNull MotionEvent event) {
                    // Masking removes the pointer index bits so that only the action code is
                    // compared; secondary-finger events fall through the switch untouched.
                    int action = event.getAction() & MotionEvent.ACTION_MASK;

                    Log.d("CLICKED", "action " + numberOfTaps);
                    switch (action) {

                        case MotionEvent.ACTION_DOWN:
                            touchDownMs = System.currentTimeMillis();
                            break;

                        case MotionEvent.ACTION_UP:
                            // A press held longer than the system tap timeout ends the streak
                            // entirely, so the next quick tap starts again from 1.
                            if (System.currentTimeMillis() - touchDownMs > ViewConfiguration.getTapTimeout()) {
                                //it was not a tap

                                numberOfTaps = 0;
                                lastTapTimeMs = 0;
                                break;
                            }

                            // A tap extends the streak only when it ends within the double-tap
                            // timeout of the previous one; any longer pause restarts counting at
                            // 1.
                            if (numberOfTaps > 0
                                    && (System.currentTimeMillis() - lastTapTimeMs) < ViewConfiguration.getDoubleTapTimeout()) {
                                numberOfTaps += 1;
                            } else {
                                numberOfTaps = 1;
                            }

                            lastTapTimeMs = System.currentTimeMillis();

                            // This is an equality check, so the dialog opens once per streak. If
                            // the dialog is dismissed without its button, the counter keeps rising
                            // past 50 and only a pause resets it.
                            if (numberOfTaps == 50) {
                                //fifty quick taps open the hidden dialog

                                AlertDialog.Builder mBuilder = new AlertDialog.Builder(StatisticsActivity.this);

                                // Set the Layout for the Alert Dialog
                                LayoutInflater inflater = LayoutInflater.from(StatisticsActivity.this);
                                // Inflated with a null parent because the dialog supplies its own
                                // container.
                                View dialogView = inflater.inflate(R.layout.dialog_egg, null);
                                mBuilder.setView(dialogView);
                                mBuilder.setNeutralButton("Capra!", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Resetting here lets a new streak of fifty taps open the
                                        // dialog again.
                                        numberOfTaps = 0;
                                    }
                                });
                                mBuilder.show();
                            }
                            break;
                    }
                    // Returning true consumes every touch event, so the title view gets no normal
                    // click handling.
                    return true;
                }
            });
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    public void statisticBtnBackClick(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        WalkBySdk.Bluetooth().unregisterCallbackStatisticsActivity();
    }

    @Override
    public void snifferNotify() {
        // The queries run on the calling thread and only the finished counts are posted to the UI
        // thread; the four locals are effectively final, as the lambda requires.
        try {
            int sniffer_to_send_count = SnifferDAO.getSnifferToSend().size();
            int sniffer_total_today_count = SnifferDAO.getSnifferTotalToday().size();
            int sniffer_deviceId_to_send_count = SnifferDAO.getSnifferDeviceIdToSend().size();
            int sniffer_deviceId_total_today_count = SnifferDAO.getSnifferDeviceIdTotalToday().size();

            // Called on the Bluetooth reader thread: the views are set on the UI thread.
            runOnUiThread(() -> {
                textViewSetString(R.id.statisticSnifferTodayValueTxt,           String.valueOf(sniffer_total_today_count));
                textViewSetString(R.id.statisticSnifferToSendValueTxt,          String.valueOf(sniffer_to_send_count));
                textViewSetString(R.id.statisticSnifferDeviceIdTodayValueTxt,   String.valueOf(sniffer_deviceId_total_today_count));
                textViewSetString(R.id.statisticSnifferDeviceIdToSendValueTxt,  String.valueOf(sniffer_deviceId_to_send_count));
            });

        } catch (Exception ex) {
            // Failures are only printed, unlike in setStatisticTextView, which reports through
            // logException; the displayed counts keep their previous values.
            ex.printStackTrace();
        }
    }
}
