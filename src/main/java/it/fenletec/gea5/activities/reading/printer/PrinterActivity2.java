/*
 * Shows a print preview of the current reading's label and sends it to a printer. onCreate builds
 * the label lines either from a print configuration passed in the intent or from prepareLabel,
 * which picks a layout from the system id, and shows them with "^FS" stripped. The print button
 * hands the joined lines to an external print intent when UtilityHelper reports the service
 * installed, and otherwise passes them to PrinterHelper. Save and cancel close the printer and
 * finish with RESULT_OK or RESULT_CANCELED. Status text comes from PrinterHelper through
 * receivedText and from the line reader that beginListenForData starts.
 */
package it.fenletec.gea5.activities.reading.printer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.primitives.Doubles;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.PrinterHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.GeaSystem;
import it.fenletec.gea5.db.entities.Segnalazione;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PrinterActivity2 extends Activity implements PrinterHelper.PrinterListener {

    private GeaSystem mSystem;
    PrinterHelper helper;

    byte FONT_TYPE;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Written by closeBT on the calling thread and read by the worker loop; volatile makes the
     * loop see the change and stop.
     */
    volatile boolean stopWorker;
    private static final String TAG = PrinterActivity2.class.getName();
    public static final String ARG_CONFIG_PRINT = "ARG_CONFIG_PRINT";
    /**
     * Parametri di input del titolo della finestra
     */
    public static final String PARAM_TITLE = "PARAM_TITLE";
    /**
     * Label lines in print order; replaced in onCreate, and left empty if building the label
     * throws, so printing then sends nothing.
     */
    List<String> statements = new ArrayList<String>();

    private Button mButtonPrint, mButtonCancel, mButtonSave;
    private TextView mTextViewText, mTextViewStatus;
    private boolean mHasPrntClick;

    /**
     * Dispatches the three buttons by view id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.printer_button_print) {

                printAction();
            } else if (v.getId() == R.id.printer_button_save) {
                // Save asks for confirmation first; only the yes button closes the printer and
                // returns RESULT_OK, and a close error is swallowed so the result is still set.
                UtilityHelper.createAlertDialogOk(PrinterActivity2.this, R.string.alert_save_print,
                        R.string.alert_print_message, true, false)
                    .setPositiveButton(R.string.std_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int whichButton) {
                            try{
                                helper.closePrinter();
                            } catch (Exception ex){

                            }
                            Intent returnIntent = new Intent();
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        }
                    }).show();
            } else if (v.getId() == R.id.printer_button_cancel) {
                // The result is set before closing the printer. A close error is ignored and the
                // activity ends all the same.
                try {
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    helper.closePrinter();
                } catch (Exception ex) {
                }
                finish();
            }
        }
    };

    /**
     * Save is enabled from the first print attempt on, whichever print path is taken.
     */
    private void printAction() {
        this.mHasPrntClick = true;
        this.mButtonSave.setEnabled(true);
        if (UtilityHelper.isPrinterServiceInstalled(this)) {

            Intent intent = new Intent();
            intent.setAction("org.escpos.intent.action.PRINT");

            StringBuilder buffer = new StringBuilder();

            // Lines are concatenated with no separator, so any line break the printer needs must
            // already be inside the strings.
            for (String prn : statements) {
                buffer.append(prn);
            }

            // getBytes() with no charset encodes using the platform default charset.
            intent.putExtra("PRINT_DATA", buffer.toString().getBytes());
            startActivity(intent);
        } else {

            // Without the external service PrinterHelper prints the list itself and reports back
            // through receivedText.
            helper.print(statements);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.print_act);
        // With this flag save is hidden and cancel relabelled, so the screen can only be left with
        // RESULT_CANCELED.
        boolean finishButton = getIntent().getBooleanExtra("finishButton", false);
        mSystem = CommonsDAO.getGeaSystem();
        helper = new PrinterHelper(this, this);

        mButtonPrint = (Button) findViewById(R.id.printer_button_print);
        mButtonCancel = (Button) findViewById(R.id.printer_button_cancel);
        mButtonSave = (Button) findViewById(R.id.printer_button_save);

        mTextViewStatus = (TextView) findViewById(R.id.status_value);
        mTextViewText = (TextView) findViewById(R.id.printer_text);

        if (finishButton) {
            mButtonSave.setVisibility(View.GONE);
            mButtonCancel.setText("ESCI");
        }

        try {
            // A print configuration in the intent takes precedence over the layout chosen by
            // system id.
            if (getIntent().hasExtra(ARG_CONFIG_PRINT))
                statements = UtilityHelper.getPrinterLabel(getIntent().getStringExtra(ARG_CONFIG_PRINT), ReadingContext.getCurrentLettura());
            else
                statements = prepareLabel();

            StringBuilder sb = new StringBuilder();
            for (String str : statements) {
                // Preview only: e.g. "Lettura 12.0^FS " shows as "Lettura 12.0"; the statements
                // themselves keep the "^FS" codes for printing.
                sb.append(str.replace("^FS", "").trim() + "\n");
            }
            mTextViewText.setText(sb.toString());

        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Listeners are attached even if building the label threw: the label is then empty, and
        // cancel and save still end the screen.
        mButtonPrint.setOnClickListener(mClickListener);
        mButtonSave.setOnClickListener(mClickListener);
        mButtonCancel.setOnClickListener(mClickListener);
        Log.d(TAG, "onCreate");
    }

    /**
     * Loads the reading's detections and activities when they are missing, joins the print labels
     * of up to three segnalazione codes into one string, then builds the lines by system_id: 0, 1
     * and 4 feed that string to getPrinterLabel, 2 and 3 build fixed layouts, and any other id or
     * a null system gives an empty list.
     */
    private ArrayList<String> prepareLabel() {
        mSystem = CommonsDAO.getGeaSystem();
        Appalto appalto;

        // Only null or empty lists are reloaded, so a reading with no detections is queried again
        // on every call.
        if (ReadingContext.getCurrentLettura().Rilevazioni == null || ReadingContext.getCurrentLettura().Rilevazioni.size() == 0)
            ReadingContext.getCurrentLettura().Rilevazioni = ReadingsDAO.getRilevazioniForReading(ReadingContext.getCurrentLettura().lettura_id);

        if (ReadingContext.getCurrentLettura().mActivities == null || ReadingContext.getCurrentLettura().mActivities.size() == 0)
            ReadingContext.getCurrentLettura().mActivities = ReadingsDAO.getReadingActivityByNumber(ReadingContext.getCurrentLettura().lettura_id, -1);

        ArrayList<String> prn = new ArrayList<String>();

        // Looked up even when no segnalazione code is set; it supplies the ente_id for the code
        // lookups.
        appalto = CommonsDAO.getAppaltoById(ReadingContext.getCurrentLettura().appalto_id);

        StringBuilder stringSegn = new StringBuilder("");

        addPrinterLabelFromSegnalazione(stringSegn, appalto, ReadingContext.getCurrentLettura().segn1);
        addPrinterLabelFromSegnalazione(stringSegn, appalto, ReadingContext.getCurrentLettura().segn2);
        addPrinterLabelFromSegnalazione(stringSegn, appalto, ReadingContext.getCurrentLettura().segn3);

        if (mSystem == null)
            return prn;

        switch (mSystem.system_id) {
            case 0:
            case 1:
                // The cast holds only if getPrinterLabel returns an ArrayList; any other List type
                // throws ClassCastException, which onCreate catches.
                prn = (ArrayList<String>) UtilityHelper.getPrinterLabel(stringSegn.toString(), ReadingContext.getCurrentLettura());
                break;
            case 2:
                // Prints the user code when positive, otherwise the pdr; e.g. codice_utente 0
                // prints the pdr.
                prn.add("Contr. " + (ReadingContext.getCurrentLettura().codice_utente > 0 ? ReadingContext.getCurrentLettura().codice_utente : ReadingContext.getCurrentLettura().pdr));
                prn.add("******************");
                prn.add(Strings.nullToEmpty(ReadingContext.getCurrentLettura().utente));
                prn.add(Strings.nullToEmpty(ReadingContext.getCurrentLettura().indirizzo));
                prn.add(Strings.nullToEmpty(ReadingContext.getCurrentLettura().localita));
                prn.add("Matricola. " + (ReadingContext.getCurrentLettura().matricola));
                // Date, time and reading appear only with at least one detection, always taken
                // from the first.
                if (ReadingContext.getCurrentLettura().Rilevazioni.size() > 0)
                    prn.add(ReadingContext.getCurrentLettura().data_lettura + " " + ReadingContext.getCurrentLettura().Rilevazioni.get(0).ora_lettura);
                if (ReadingContext.getCurrentLettura().Rilevazioni.size() > 0) {
                    // tryParse returns null for non-numeric text, which drops the line; a number
                    // is printed as a Double, e.g. "00123" becomes "Lettura 123.0".
                    Double tryParse = Doubles.tryParse(ReadingContext.getCurrentLettura().Rilevazioni.get(0).lettura);
                    if (tryParse != null) {
                        prn.add("Lettura " + tryParse);
                    }
                }
                break;
            case 3:
                // A reading with no detections prints an empty time.
                String ora = ReadingContext.getCurrentLettura().Rilevazioni.size() > 0 ? ReadingContext.getCurrentLettura().Rilevazioni.get(0).ora_lettura : "";
                prn.add(AppContext.Dispositivo.azienda_desc);
                prn.add("Citta': " + ReadingContext.getCurrentLettura().localita);
                prn.add("PDR " + ReadingContext.getCurrentLettura().pdr + " Cod. Giro " + ReadingContext.getCurrentLettura().toponomastica);
                prn.add("Ind.: " + ReadingContext.getCurrentLettura().indirizzo);
                prn.add("Ut.: " + ReadingContext.getCurrentLettura().utente + " Matr." + ReadingContext.getCurrentLettura().matricola);
                prn.add(ReadingContext.getCurrentLettura().data_lettura + " " + ora + "Term. " + ReadingContext.getCurrentLettura().terminale);
                // Dashes are removed so the date is digits only; a null data_lettura throws here
                // and onCreate catches it.
                prn.add(ReadingContext.getCurrentLettura().pdr + " " + ReadingContext.getCurrentLettura().data_lettura.replace("-", "") + " " + ora);
                break;
            case 4:
                prn = (ArrayList<String>) UtilityHelper.getPrinterLabel(stringSegn.toString(), ReadingContext.getCurrentLettura());
                break;
        }
        return prn;
    }

    /**
     * Skips a null or empty code; otherwise fetches the segnalazione by code and the contract's
     * ente_id as a string and appends its print_label with no separator, so appalto must be
     * non-null whenever a code is set.
     */
    private void addPrinterLabelFromSegnalazione(StringBuilder stringSegn, Appalto appalto, String cod_segnalazione) {
        if (!JavaHelper.isNullOrEmpty(cod_segnalazione)) {
            Segnalazione segn = ReadingsDAO.getSegnalazioniByCode(cod_segnalazione, "" + appalto.ente_id);
            if (!JavaHelper.isNullOrEmpty(segn.print_label))
                stringSegn.append(segn.print_label);
        }
    }

    /**
     * Releases the printer streams through closeBT; an IOException is only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            closeBT();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a thread that polls the input stream, splits incoming bytes at newline and posts each
     * completed line, without the newline, to the status view on the thread that called this
     * method.
     */
    void beginListenForData() {


        try {
            // The Handler binds to the calling thread's looper, so this must run on a thread with
            // one, such as the UI thread.
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character

            stopWorker = false;
            readBufferPosition = 0;
            // Holds at most 1024 bytes of the line being assembled.
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {
                    // Polls available() in a loop with no wait until stopped, interrupted or a
                    // read fails.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        // Reset after each newline so the next line starts at the
                                        // buffer's beginning.
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                                mTextViewStatus.setText(data);
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            // A read error ends the loop without any status update.
                            stopWorker = true;
                        }
                    }
                }
            });

            workerThread.start();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //Close Bluetooth printer
    void closeBT() throws IOException {
        // Stops the worker loop first; streams that were never opened throw NullPointerException,
        // which is caught, so closing is harmless in that case.
        try {
            stopWorker = true;
            mmOutputStream.close();
            mmInputStream.close();
            mTextViewStatus.setText("Bluetooth Closed");
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback from PrinterHelper; its text replaces the status shown to the user.
     */
    @Override
    public void receivedText(String text) {
        mTextViewStatus.setText(text);
    }
}
