/*
 * Shows photo files as a RecyclerView grid of thumbnails. Each bind decodes its file at a reduced
 * size. When openPreview is set, a tap opens PhotoPreviewActivity with the file's absolute path
 * and name. The adapter keeps the list reference it is given, and add appends to that same list,
 * so the caller's list and the grid stay in step.
 */
package it.fenletec.gea5.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.camera.PhotoPreviewActivity;

import java.io.File;
import java.util.List;

/**
 * Grid of photo thumbnails. With openPreview a tap shows the photo in PhotoPreviewActivity.
 */
public class PhotosRecyclerAdapter extends RecyclerView.Adapter<PhotosRecyclerAdapter.ViewHolder> {

    private static final int THUMBNAIL_SIZE = 256;

    private final List<File> photos;
    private final boolean openPreview;

    public PhotosRecyclerAdapter(List<File> photos, boolean openPreview) {
        this.photos = photos;
        this.openPreview = openPreview;
    }

    public void add(File photo) {
        photos.add(photo);
        // Only the new last position is announced, so thumbnails already shown are not rebound.
        notifyItemInserted(photos.size() - 1);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photos_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final File photo = photos.get(position);
        holder.image.setImageBitmap(decodeThumbnail(photo));
        // openPreview is final, so either every holder gets a listener or none does. The listener
        // is replaced on each bind so it opens the photo now at this position.
        if (openPreview) {
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), PhotoPreviewActivity.class);
                    intent.putExtra(PhotoPreviewActivity.PARAM_FILE_PATH, photo.getAbsolutePath());
                    intent.putExtra(PhotoPreviewActivity.PARAM_TITLE, photo.getName());
                    v.getContext().startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    private static Bitmap decodeThumbnail(File photo) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
        // Finds the largest power of two that still leaves both sides at least THUMBNAIL_SIZE. For
        // a 4000x3000 photo it goes 2, 4, 8; at 16 the width would be 250, so it stops at 8,
        // giving 500x375. If the bounds can't be read, outWidth is not positive and the sample
        // stays 1.
        int sample = 1;
        while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE && options.outHeight / (sample * 2) >= THUMBNAIL_SIZE)
            sample *= 2;
        // New options turn inJustDecodeBounds off again, so this call decodes the pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            // The item layout's root view must itself be an ImageView.
            image = (ImageView) itemView;
        }
    }
}
