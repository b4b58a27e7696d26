/*
 * Captures a handwritten signature on a SignaturePad and saves it as a JPEG for the caller. The
 * caller may pass a file name and an overlay text; on confirm a non-empty signature bitmap gets
 * the current date and time drawn at the top right and the optional text at the bottom right. The
 * image is compressed at quality 75, written to both external and internal storage, and the file
 * name and external path are returned with RESULT_OK. The cancel handler only clears the pad.
 */
package it.fenletec.gea5.activities.reading.signature;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.github.gcacace.signaturepad.views.SignaturePad;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SignatureActivity extends BaseActivity {

  /**
   * Padding in pixels between drawn text and its background box.
   */
  private static final int TEXT_MARGIN = 5;
  public static final String PARAM_FILE_NAME = "filename";
  public static final String APPLY_CUSTOM_OVERLAY = "addcustomoverlay";
  public static final String RESULT_FILE_NAME = "fileName";
  public static final String RESULT_FILE_PATH = "filePath";
  private SignaturePad signaturePad;
  private String fileName;
  private String applyCustomOverlay;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reading_signature);
    signaturePad = findViewById(R.id.signature_pad);
    fileName = getIntent().getStringExtra(PARAM_FILE_NAME);
    applyCustomOverlay=getIntent().getStringExtra(APPLY_CUSTOM_OVERLAY);

    LogHelper.logActivityNavigation(SignatureActivity.class);
    signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
      @Override
      public void onStartSigning() {
        //Event triggered when the pad is touched before signing
        Log.d("SignatureActivity", "Firma iniziata");
      }

      @Override
      public void onSigned() {
        //Event triggered when the pad is signed after touched
        Log.d("SignatureActivity", "Firma completata");
      }

      @Override
      public void onClear() {
        //Event triggered when the pad is cleared
        Log.d("SignatureActivity", "Firma cancellata");
      }
    });
  }

  /**
   * Only clears the pad; the activity stays open.
   */
  public void signatureBtnCancelClick(View view) {
    signaturePad.clear();
  }

  /**
   * Saves the signature as an image and closes the activity
   */
  public void signatureBtnConfirmClick(View view) {
    // An empty pad shows a message, sets no result and keeps the activity open.
    if (!signaturePad.isEmpty()) {
      Bitmap image = signaturePad.getSignatureBitmap();
      // savePhoto sets the result before finish(); if it fails the exception is logged and the
      // activity still finishes without RESULT_OK.
      savePhoto(image);
      finish();
    } else {
      UIHelper.showMessage(this, "Firma non presente", "");
    }
  }

  private void savePhoto(Bitmap bitmap) {
    try {

      // The stamp is inserted before every ".jpg" in the given name, e.g. "sig.jpg" becomes
      // "sig_<date>_<time>.jpg"; a name without ".jpg" is kept as is and gets no stamp.
      String staticPart = new SimpleDateFormat("_yyyyMMdd_HHmmss").format(new Date());
      if (fileName != null && fileName.length() != 0)
        fileName = fileName.replace(".jpg", staticPart + ".jpg");
      else
        fileName = "IMG" + staticPart + ".jpg";

      Log.d("LOG_PHOTO_READING", "fileName photo = " + fileName);
      Log.d("LOG_PHOTO_READING", "width = " + bitmap.getWidth() + " height= " + bitmap.getHeight());

      // Drawing goes directly onto the bitmap; Canvas requires it to be mutable.
      writeTimeStampToImage(bitmap, JavaHelper.getCurrentDateTimeString());

      if (!JavaHelper.isNullOrEmpty(applyCustomOverlay)) {
        writeCustomTextToImage(bitmap, applyCustomOverlay.trim());
      }

      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);

      Log.d("LOG_PHOTO_READING", "STREAM COMPRESSED");
      Log.d("LOG_PHOTO_READING", "SIGNATURE Image= " + Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
      // The external path goes back to the caller; the internal copy gets the same bytes but its
      // path is only logged.
      String filePathExternal = AppContext.StorageEngine.writeExternalFile(this, AppConsts.STORAGE_PHOTOS_DIR, fileName, stream.toByteArray());
      Log.d("LOG_PHOTO_READING", "SIGNATURE FILEPATH= " + AppContext.StorageEngine.writeInternalFile(this, AppConsts.STORAGE_PHOTOS_DIR, fileName, stream.toByteArray()));
      Log.d("LOG_PHOTO_READING", "SIGNATURE EXTERNAL FILEPATH= " + filePathExternal);
      Intent returnIntent = new Intent();
      returnIntent.putExtra(RESULT_FILE_NAME, fileName);
      returnIntent.putExtra(RESULT_FILE_PATH, filePathExternal);
      setResult(RESULT_OK,returnIntent);

      stream.close();

    } catch (Exception ex) {
      logException(ex, UIHelper.MessageTypes.Alert);
    }
  }

  /**
   * Black at text size 28: each writer draws its background box with this colour, then switches
   * the same paint to green for the text.
   */
  private Paint initPaint() {
    Paint TimeStampColor = new Paint();
    TimeStampColor.setColor(Color.BLACK);
    TimeStampColor.setTextSize(28);
    return TimeStampColor;
  }

  /**
   * Aligns the text flush with the right edge, e.g. width 400 and text width 100 put it at x 300
   * with the box from 295 to 405; text wider than the bitmap starts at a negative x and is
   * clipped. Its baseline sits TEXT_MARGIN above the bottom edge.
   */
  private void writeCustomTextToImage(Bitmap bm, String txt) {
    Canvas canvas = new Canvas(bm);
    Paint paint = initPaint();
    float xPos = (canvas.getWidth() - paint.measureText(txt));
    float yPos = canvas.getHeight();
    canvas.drawRect(xPos - TEXT_MARGIN, yPos + paint.getFontMetrics().top - TEXT_MARGIN,
      xPos + paint.measureText(txt) + TEXT_MARGIN, yPos + paint.getFontMetrics().bottom + TEXT_MARGIN, paint);
    paint.setColor(Color.GREEN);
    canvas.drawText(txt, xPos, yPos - TEXT_MARGIN, paint);
  }

  /**
   * Places the text flush right with its baseline at text size plus margin, 28 + 5 = 33 pixels
   * from the top, so it stays inside the bitmap.
   */
  private void writeTimeStampToImage(Bitmap bm, String txt) {
    Canvas canvas = new Canvas(bm);
    Paint paint = initPaint();
    float xPos = (canvas.getWidth() - paint.measureText(txt));
    float yPos = 0;
    canvas.drawRect(xPos - TEXT_MARGIN, yPos + paint.getFontMetrics().top + paint.getTextSize() - TEXT_MARGIN,
            xPos + paint.measureText(txt) + TEXT_MARGIN, yPos + paint.getFontMetrics().bottom + paint.getTextSize() + TEXT_MARGIN, paint);
    paint.setColor(Color.GREEN);
    canvas.drawText(txt, xPos, yPos + paint.getTextSize() + TEXT_MARGIN, paint);
  }

}
