/*
 * Shows one reading photo with a title. The photo is either decoded from a local file path given
 * in the intent or, when no path is given, downloaded in the background for a reading id and photo
 * index using the stored access token. Both paths end in showPhoto, which hides the progress bar
 * and shows either the image or an error text.
 */
package it.fenletec.gea5.activities.reading.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.LetturaPhotoDownloader;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.io.File;

public class PhotoPreviewActivity extends BaseActivity {

    public static final String PARAM_FILE_PATH = "filepath";
    public static final String PARAM_LETTURA_ID = "letturaId";
    public static final String PARAM_PHOTO_INDEX = "photoIndex";
    public static final String PARAM_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_preview);

        initView();

        LogHelper.logActivityNavigation(PhotoPreviewActivity.class);
    }

    private void initView() {

        try {
            final String title = getIntent().getExtras().getString(PARAM_TITLE);
            textViewSetString(R.id.photoPreviewLabelTitle, title);

            // eventually retrieve local file
            if(getIntent().hasExtra(PARAM_FILE_PATH)) {
                String filepath = getIntent().getExtras().getString(PARAM_FILE_PATH);
                File photoFile = new File(filepath);
                // When the file is missing, neither the image nor the error text is shown and the
                // progress bar stays hidden.
                if(photoFile.exists()){
                    // read content into bitmap
                    final Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                    showPhoto(bitmap);
                }
            }
            else {
                // eventually download photo
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                // getInt returns 0 when the extra is absent, so a missing id or index is looked up
                // as 0.
                final Lettura lettura = ReadingsDAO.getLetturaById(getIntent().getExtras().getInt(PARAM_LETTURA_ID));
                final int photoIndex = getIntent().getExtras().getInt(PARAM_PHOTO_INDEX);
                SharedPreferencesStorage pref = new SharedPreferencesStorage(this, getString(R.string.preference_gea));
                // An empty token is passed when none has been stored.
                String accessToken = pref.get("accessToken", "");
                new LetturaPhotoDownloader(lettura, photoIndex, accessToken, this::showPhoto)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        catch(Exception ex) {
            // Any failure, including absent extras making getExtras return null, is logged and
            // shown as an alert instead of crashing the screen.
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    private void showPhoto(final Bitmap bitmap) {

        findViewById(R.id.progressBar).setVisibility(View.GONE);
        // A null bitmap means decoding or download failed (decodeFile returns null for unreadable
        // images), so the error text is shown instead.
        if(bitmap != null) {
            final ImageView img = findViewById(R.id.photoPreviewImage);
            img.setImageBitmap(bitmap);
        }
        else {
            findViewById(R.id.errorText).setVisibility(View.VISIBLE);
        }
    }

    public void photoPreviewBtnBackClick(View v) {
        finish();
    }

}
