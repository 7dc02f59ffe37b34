/*
 * Supplies ViewPager2 pages for FilePreviewActivity, one page per file in FileManager's shared
 * preview list. It chooses a video, image or default preview fragment from each file's MIME type,
 * and each fragment receives only its position.
 */
package com.seldanix.databifrost.adapter;

import androidx.annotation.NonNull;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.seldanix.databifrost.FileManager;
import com.seldanix.databifrost.activity.FilePreviewActivity;
import com.seldanix.databifrost.activity.preview.DefaultPreviewFragment;
import com.seldanix.databifrost.activity.preview.FilePreviewFragment;
import com.seldanix.databifrost.activity.preview.ImagePreviewFragment;
import com.seldanix.databifrost.activity.preview.VideoPreviewFragment;
import com.seldanix.databifrost.common.Utils;
import com.seldanix.databifrost.model.FileItem;

import java.util.List;

public class PreviewAdapter extends FragmentStateAdapter {

    public PreviewAdapter(@NonNull FilePreviewActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public FilePreviewFragment createFragment(int position) {
        List<FileItem> files = FileManager.getInstance().getPreviews();
        if(null != files && files.size()>position){
            FileItem file = files.get(position);
            if (Utils.isVideoFile(file.getMimeType())) {
                return VideoPreviewFragment.newInstance(position);
            }
            if (Utils.isImageFile(file.getMimeType())) {
                return ImagePreviewFragment.newInstance(position);
            }
        }
        return DefaultPreviewFragment.newInstance(position);
    }

    @Override
    public int getItemCount() {
        // A null preview list counts as zero pages.
        List<FileItem> files = FileManager.getInstance().getPreviews();
        return null!=files?files.size():0;
    }
}
