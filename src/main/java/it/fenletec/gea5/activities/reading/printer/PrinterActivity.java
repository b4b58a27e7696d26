package it.fenletec.gea5.activities.reading.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.BarcodeHelper;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.config.reading.ReadingConfigViewPrinter;
import it.fenletec.gea5.db.entities.Lettura;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Printer Activity - (Bluetooth)
 */
public class PrinterActivity extends BaseActivity {

    //region Variables

    private final static String TAG = PrinterActivity.class.getName();

    public final static String PARAM_TITLE = "title";
    private static final int REQ_CODE_ENABLE_BT = 10005;

    public final static String ARG_CONFIG_PRINT = "print_config";

    // UI
    private TextView txtLog;

    private String title;

    protected Lettura lettura;
    private ReadingConfigViewPrinter config;

    private HashMap<String,String> letturaValueContents;

    private String printContent;
    private String displayContent;
    private String[] dataMatrixStrings;
    private  String barcodeString;


    // Bluetooth
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothSocket printerSocket;
    private BluetoothDevice printerDevice;
    private OutputStream printerOutputStream;
    private InputStream printerInputStream;
    private Thread workerThread;
    private byte[] readBuffer;
    private int readBufferPosition;
    private volatile boolean stopWorker;

    //endregion

    //region Activity Life Cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_printer);
        loadActivityParam();
        preparePreviewPrinterContent();
        initView();
        LogHelper.logActivityNavigation(PrinterActivity.class);
    }

    /// <summary>
    /// Elabora la stringa del contenuto di stampa e la prepara
    /// eseguendo le sostituzioni nei tag
    /// </summary>
    private void preparePreviewPrinterContent()
    {
        // Reads the reading at ReadingContext.currentLetturaIdx, so that index must be valid, and
        // config must already be set by loadActivityParam.
        lettura = ReadingContext.letture.get(ReadingContext.currentLetturaIdx);
        // Double spaces of the template become one before the tags are filled, so the values and
        // the image bytes put in their place stay as they are.
        printContent = config.PrintContent.replace("  "," ");
        displayContent = config.PrintContent.replace("  "," ");
        // Keys are whole tags and values are tag names: "{barcode:pdr}" maps to "barcode", "{pdr}"
        // maps to "pdr".
        letturaValueContents = getLetturaValueContent(config.PrintContent);

        if(letturaValueContents != null && letturaValueContents.size() > 0) {
            // elaboro il contenuto della stringa e compilo il tag
            Set set = letturaValueContents.entrySet();
            Iterator iterator = set.iterator();
            // Each step replaces inside the result of the previous one, so printContent and
            // displayContent collect every substitution. String.replace swaps every occurrence, so
            // one entry per distinct tag is enough.
            while(iterator.hasNext()) {
                Map.Entry mentry = (Map.Entry)iterator.next();
                String value = (String)mentry.getValue();
                switch (value) {
                    case "barcode":
                        printContent = replaceValueFromBarcode(mentry, barcodeString, false);
                        displayContent = replaceValueFromBarcode(mentry, barcodeString, true);
                        break;
                    case "datamatrix":
                        printContent = replaceValueFromDataMatrix(mentry, dataMatrixStrings, false);
                        displayContent = replaceValueFromDataMatrix(mentry, dataMatrixStrings, true);
                        break;
                    case "currentdatetime":
                        // Only "currentdatetime" reaches this branch, so
                        // replaceValueFromSpecialTag does not return null here.
                        printContent = replaceValueFromSpecialTag(mentry, false);
                        displayContent = replaceValueFromSpecialTag(mentry, true);
                        break;
                    default:
                        printContent = replaceValueFromText(mentry, false);
                        displayContent = replaceValueFromText(mentry, true);
                        break;
                }
            }
        }
    }

    private HashMap<String,String> getLetturaValueContent(String tagContent){
        HashMap<String,String> outVal = new HashMap<>();
        Pattern p = Pattern.compile("\\{([^}]+)\\}");
        Matcher m = p.matcher(tagContent);
        while (m.find())
        {
            // Skips a plain tag whose name is already stored, such as a second "{pdr}". A repeated
            // tag with a colon still reaches put, which overwrites the same key.
            if(outVal.containsValue(m.group(1))){
                continue;
            }

            if(m.group(1).contains(":")){
                // Only the text after the first colon is kept, and a later barcode tag overwrites
                // barcodeString, so every barcode tag prints the last one's field.
                if(m.group(1).split(":")[0].equals("barcode"))
                    barcodeString = m.group(1).split(":")[1];
                if(m.group(1).split(":")[0].equals("datamatrix"))
                    dataMatrixStrings = m.group(1).split(":")[1].split(",");
                outVal.put(m.group(), m.group(1).split(":")[0]);
            }
            else
                outVal.put(m.group(), m.group(1));
        }
        return  outVal;
    }

    private String replaceValueFromText(Map.Entry mentry, boolean isDisplay){
        if(!isDisplay)
            return printContent.replace((String)mentry.getKey(), getLetturaColumnValue((String)mentry.getValue()));
        else
            return displayContent.replace((String)mentry.getKey(), getLetturaColumnValue((String)mentry.getValue()));
    }

    private String getLetturaColumnValue(String fieldName){
        try{
            // DecimalFormat("#") prints a numeric pdr with no decimals and no grouping, e.g.
            // 12345678901234 rather than an exponent form; a text pdr is printed as it is.
            if(fieldName.equals("pdr"))
            {
                DecimalFormat df = new DecimalFormat("#");
                Object pdr = JavaHelper.get(lettura, fieldName);
                return pdr instanceof Number ? df.format(pdr) : String.valueOf(pdr);
            }
            else
                return String.valueOf(JavaHelper.get(lettura, fieldName));

        }catch (Exception ex){
            logException(ex);
            // Sent to print and shown on screen in place of the tag.
            return "???";
        }
    }

     /// <summary>
     /// Metodo per sostituire le stringhe con i valori dei tag all'interno del contenuto di stampa (printContent)
     /// </summary>
    private String replaceValueFromSpecialTag(Map.Entry mentry, boolean isDisplay){
        if(!isDisplay) {
            if(mentry.getValue().equals("currentdatetime"))
                return printContent.replace((String) mentry.getKey(), JavaHelper.getCurrentDateTimeString());
        }
        else{
            if(mentry.getValue().equals("currentdatetime"))
                return displayContent.replace((String) mentry.getKey(), JavaHelper.getCurrentDateTimeString());
        }
        return null;
    }

    private String replaceValueFromBarcode(Map.Entry mentry, String value, boolean isDisplay){
        if(!isDisplay) {
            byte[] imageBarcode = getBinaryBarcodeFromString(getLetturaColumnValue(value));
            // ISO-8859-1 maps each byte to one char and back, as sendDataToPrinter encodes it, so
            // the PNG bytes reach the printer unchanged.
            String barcodeString = new String(imageBarcode, java.nio.charset.StandardCharsets.ISO_8859_1);
            return printContent.replace((String) mentry.getKey(), barcodeString);
        }
        else
            return displayContent.replace((String) mentry.getKey(), "<BARCODE>");
    }

    ///<summary>
    /// Generatore di Barcode con libreria Zxing
    ///<para>Example: barcode:pdr imposta il barcode al valore del campo pdr della lettura</para>
    ///</summary>
    /// <returns>Returns the barcode as PNG bytes, empty on error.</returns>
    /// <param name="barCodeString">The content of the barcode</param>
    private  byte[] getBinaryBarcodeFromString(String barCodeString)
    {
        // value is a field name ("pdr" in "{barcode:pdr}"), resolved by getLetturaColumnValue
        // before it is encoded as CODE_39.
        BarcodeHelper bc = new BarcodeHelper(barCodeString, BarcodeFormat.CODE_39, 2);

        Bitmap bitmap = null;
        try {
            bitmap = bc.encodeAsBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        } catch (Exception e) {
            logException(e, UIHelper.MessageTypes.Alert);
        }
        // On failure the tag is replaced by an empty string.
        return new byte[0];
    }

    ///<summary>
    /// Generatore di DataMatrix con libreria Zxing
    ///<para>Example: datamatrix:campo1,campo2 imposta il datamatrix ai valori dei campi indicati della lettura</para>
    ///</summary>
    /// <returns>Returns the data matrix as PNG bytes, empty on error.</returns>
    /// <param name="barCodeString">The content of the barcode</param>
    private byte[] getBinaryDataMatrixFromString(String barCodeString)
    {
        // The data matrix size comes from the screen, not the printer.
        int sizeSmallerDimension = getSmallerDimension();

        BarcodeHelper bc = new BarcodeHelper(barCodeString, BarcodeFormat.DATA_MATRIX, sizeSmallerDimension);

        Bitmap bitmap = null;
        try {
            bitmap = bc.encodeDataMatrixAsBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        } catch (Exception e) {
            logException(e, UIHelper.MessageTypes.Alert);
        }
        return new byte[0];
    }

    private String replaceValueFromDataMatrix(Map.Entry mentry, String[] valuesForDataMatrix, boolean isDisplay){
        if(!isDisplay) {
            String valueDataMatrix = prepareStringDataMatrix(valuesForDataMatrix);
            byte[] imageBarcode = getBinaryDataMatrixFromString(valueDataMatrix);
            String barcodeString = new String(imageBarcode, java.nio.charset.StandardCharsets.ISO_8859_1);
            return printContent.replace((String) mentry.getKey(), barcodeString);
        }
        else
            return displayContent.replace((String) mentry.getKey(), "<DATAMATRIX>");
    }

    private String prepareStringDataMatrix(String[] valuesForDataMatrix){
        StringBuilder sbOutVal = new StringBuilder();
        for (String s : valuesForDataMatrix) {
            // Empty names, such as those left by "a,,b", are skipped.
            if(valuesForDataMatrix != null && s.length() > 0)
                sbOutVal.append(getLetturaColumnValue(s) + " ");
        }
        return sbOutVal.toString();
    }

    private int getSmallerDimension(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int height = dm.heightPixels;
        int width = dm.widthPixels;

        int minSize = width;
        if (width < height) {
            minSize = width;
        } else {
            minSize = height;
        }
        // Three quarters of the shorter side: 1080x1920 gives 810.
        return (minSize * 3)/4;
    }

    /// <summary>
    /// Carica i parametri di configurazione dell'attività
    /// </summary>
    private void loadActivityParam() {
        try {
            Bundle params = null;
            title = null;
            // Without extras config stays null, and preparePreviewPrinterContent then fails on
            // config.PrintContent, so callers must pass ARG_CONFIG_PRINT.
            if (getIntent().getExtras() != null) {
                params = getIntent().getExtras();
                title = params.getString(PARAM_TITLE);
                config = (ReadingConfigViewPrinter) getIntent().getSerializableExtra(ARG_CONFIG_PRINT);
            }
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /// <summary>
    /// Inizializza l'interfaccia utente
    /// </summary>
    private void initView() {
        if(title != null && title.length() > 0)
            ((TextView)findViewById(R.id.printerLabelTile)).setText(title);

        txtLog = (TextView)findViewById(R.id.printerTxtLog);
        txtLog.setText(this.displayContent);
    }

    /// <summary>
    /// Metodo per l'evento click del pulsante print
    /// </summary>
    public void printerBtnPrintClick(View view) {
        // print depends on connectToPrinter, which sets bluetoothAdapter and printerOutputStream.
        // A connection still open from an earlier press is used again.
        if (printerSocket == null || !printerSocket.isConnected())
            connectToPrinter();
        print();
    }
    //endregion

    //region Bluetooth

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onDestroy() {
        // Leaving with back releases the worker thread and socket too.
        this.disconnectPrinter();
        super.onDestroy();
    }

    /// <summary>
    /// Metodo per l'evento click del pulsante cancel per tornare indietro
    /// </summary>
    public void printerBtnCancelClick(View view) {
        // The worker thread and socket are released before the activity ends.
        this.disconnectPrinter();
        finish();
    }

    /// <summary>
    /// Imposta i parametri per comunicare con la stampante
    /// </summary>
    private void connectToPrinter(){
        try {
            // findBTPrinter must run first: it assigns bluetoothAdapter, which isEnabled() then
            // reads.
            if (findBTPrinter() && bluetoothAdapter.isEnabled())
                openBTPrinter();
        }
        catch (Exception ex) {
            // Any failure, including a refused or timed-out connect, shows this message.
            showMessage(getString(R.string.printer_connection), getString(R.string.no_connect_message_paired_devices));
        }
    }

    /// <summary>
    /// Chiude l'oggetto della stampate
    /// </summary>
    private void disconnectPrinter(){
        try {
            closeBTPrinter();
        }
        catch (Exception ex) {
            logException(ex);
        }
    }

    /// <summary>
    /// Metodo per stampare sulla stampante via bleutooth
    /// </summary>
    private void print(){
        try {
            // Throws if bluetoothAdapter was never set because findBTPrinter did not run. The
            // catch below logs that as an alert.
            if (bluetoothAdapter.isEnabled()) {
                sendDataToPrinter();
            }
        }
        catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /// <summary>
    /// Cerca tra le connessioni il device bluetooth a cui connettersi
    /// </summary>
    /// <returns>bool, true se la stampante è stata trovata tra i paired devices</returns>
    private Boolean findBTPrinter(){

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null){
            Toast.makeText(this,R.string.no_bt_adapter_available,Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            // The enable request is not waited for, and onActivityResult does not act on it. With
            // Bluetooth off, connectToPrinter does not open the socket, so the user has to press
            // print again.
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetooth, REQ_CODE_ENABLE_BT);
        }

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if(pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // Matches the exact name from the user settings, and the first paired device with
                // that name is used.
                if (device.getName().equals(AppContext.UserSettings.deviceName)) {
                    printerDevice = device;
                    return true;
                }
            }
        }

        return false;
    }

    /// <summary>
    /// Apre la connessione Bluetooth con la stampate
    /// </summary>
    /// <exception cref="IOException"/>
    private  void openBTPrinter() throws IOException {
        // The RFCOMM service lookup uses this UUID, so the printer must advertise a service record
        // with it.
        UUID uuid = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");
        printerSocket = printerDevice.createRfcommSocketToServiceRecord(uuid);
        // Blocks the calling thread, here the UI thread, until the connection is made or fails
        // with IOException, which closes the socket.
        try {
            printerSocket.connect();
        } catch (IOException ex) {
            printerSocket.close();
            throw ex;
        }
        printerOutputStream = printerSocket.getOutputStream();
        printerInputStream = printerSocket.getInputStream();
        beginListenForData();
    }

    /// <summary>
    /// Thread per attendere i dati in ricezione dalla stampante
    /// </summary>
    private  void beginListenForData() {

        // Created on the UI thread, so posted updates may touch txtLog.
        final Handler handler = new Handler();
        final byte s_delimiter = '\n';

        stopWorker = false;
        readBufferPosition = 0;
        readBuffer = new byte[1024];

        workerThread = new Thread(new Runnable() {
            public void run() {

                // stopWorker is volatile so that closeBTPrinter, running on the UI thread, ends
                // this loop.
                while(!Thread.currentThread().isInterrupted() && !stopWorker)
                {
                    try
                    {
                        // Polls available() without blocking. When nothing is waiting the loop
                        // spins until data arrives or it is stopped.
                        int bytesAvailable = printerInputStream.available();
                        if(bytesAvailable > 0)
                        {
                            byte[] packetBytes = new byte[bytesAvailable];
                            printerInputStream.read(packetBytes);
                            for(int i=0 ; i<bytesAvailable ; i++)
                            {
                                byte b = packetBytes[i];
                                // A newline ends a line and is not kept. The line is decoded as
                                // US-ASCII and shown in txtLog.
                                if(b == s_delimiter)
                                {
                                    byte[] encodedBytes = new byte[readBufferPosition];
                                    System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                    final String data = new String(encodedBytes, "US-ASCII");
                                    readBufferPosition = 0;

                                    handler.post(new Runnable() {
                                        public void run() {
                                            txtLog.setText(data);
                                        }
                                    });
                                }
                                else if (readBufferPosition < readBuffer.length)
                                {
                                    readBuffer[readBufferPosition++] = b;
                                }
                            }
                        }
                    }
                    catch (IOException ex)
                    {
                        // A read error, for example a closed stream, ends the worker.
                        stopWorker = true;
                    }
                }
            }
        });

        workerThread.start();
    }

    /// <summary>
    /// Stampa direttamente sulla stampante
    /// </summary>
    private void sendDataToPrinter() throws IOException {
        // With no open connection nothing is written, but the toast below is still shown.
        if(printerOutputStream != null) {
            printerOutputStream.write(printContent.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        }
        Toast.makeText(this,R.string.bt_printer_data_sent,Toast.LENGTH_SHORT).show();
    }

    /// <summary>
    /// Chiude l'oggetto della stampate
    /// </summary>
    private void closeBTPrinter() throws IOException {
        try {
            // Set before the streams close, so the worker stops polling them.
            stopWorker = true;

            if(printerOutputStream != null) {
                printerOutputStream.close();
            }
            if(printerInputStream != null) {
                printerInputStream.close();
            }
            if(printerSocket != null) {
                printerSocket.close();
            }
        }
        catch (Exception ex)
        {
            // Errors are handled here, so the IOException in the signature never reaches
            // disconnectPrinter.
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }
    //endregion
}
