/*
 * Shows the image at this fragment's position in FileManager's preview list inside a zoomable
 * PhotoView, loaded by Glide at full pixel size. newInstance stores the position in the arguments,
 * and the base class reads it before calling the view hook here.
 */
package com.seldanix.databifrost.activity.preview;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.github.chrisbanes.photoview.PhotoView;
import com.seldanix.databifrost.FileManager;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.model.FileItem;

import java.util.List;

public class ImagePreviewFragment extends FilePreviewFragment {
    private static final String TAG = ImagePreviewFragment.class.getSimpleName();

    public static ImagePreviewFragment newInstance(int position) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        Bundle args = new Bundle();
        // Stored under the base class key so FilePreviewFragment.onCreateView picks it up.
        args.putInt(FilePreviewFragment.ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @MainThread
    protected View onCreateView(@NonNull LayoutInflater inflater,
                                ViewGroup container,
                                Bundle savedInstanceState,
                                OnPreviewClickListener clickListener){
        View rootView = inflater.inflate(R.layout.fragment_preview_image, container, false);
        PhotoView photoView = rootView.findViewById(R.id.photo_view);
        // Taps on the image are forwarded to the host listener.
        photoView.setOnClickListener(v -> clickListener.onPreviewClicked());
        photoView.setZoomable(true);
        // Three zoom steps: minimum 1x, medium 3x and maximum 10x.
        photoView.setScaleLevels(1f, 3f,10f);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        List<FileItem> capturedFiles = FileManager.getInstance().getPreviews();
        // A null list or a position past the end returns the inflated layout with no image loaded.
        if (capturedFiles == null || capturedFiles.size() <= getPosition()) {
            Log.e(TAG, "onCreateView: file not found");
            return rootView;
        }
        long lastModified = capturedFiles.get(getPosition()).lastModified();
        long size = capturedFiles.get(getPosition()).length();
        // Cache key built from modification time and byte length, e.g. 12345_2048, so a file
        // rewritten with a new time or size gets a new key and is not served from the old cache
        // entry.
        String signature = lastModified + "_" + size;
        // DATA keeps the source bytes in the disk cache, while SIZE_ORIGINAL with
        // DownsampleStrategy.NONE decodes at full pixel size, so zooming works on the original
        // resolution.
        Glide.with(this)
                .load(capturedFiles.get(getPosition()))
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .signature(new ObjectKey(signature))
                        .override(com.bumptech.glide.request.target.Target.SIZE_ORIGINAL, com.bumptech.glide.request.target.Target.SIZE_ORIGINAL)
                        .downsample(DownsampleStrategy.NONE)
                        .dontTransform() // 禁止所有图片变换
                )
                .into(photoView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only logs; Glide is tied to this fragment through Glide.with(this).
        Log.d(TAG, "onDestroyView: " + this);
    }
}
