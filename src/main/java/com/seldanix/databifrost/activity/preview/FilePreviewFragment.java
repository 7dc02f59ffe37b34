/*
 * Abstract base for the paged preview fragments: it takes the page position from the arguments
 * bundle and the click and lifecycle listeners from the host, then hands view creation to a
 * subclass hook. The host hears about each resume and pause, so it can tell which page is current.
 * Subclasses get the click listener passed into their own onCreateView.
 */
package com.seldanix.databifrost.activity.preview;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

public abstract class FilePreviewFragment extends Fragment {
    private static final String TAG = FilePreviewFragment.class.getSimpleName();

    protected static final String ARG_POSITION = "position";
    /**
     * Stays NO_POSITION (-1) until onCreateView reads the arguments, so getPosition returns -1 if
     * it is called before then.
     */
    protected int position = RecyclerView.NO_POSITION;

    private OnPreviewClickListener clickListener;
    private PreviewFragmentEventListener eventListener;

    public interface PreviewFragmentEventListener {
        void onFragmentResume(FilePreviewFragment fragment);
        void onFragmentPause(FilePreviewFragment fragment);
    }

    public int getPosition() {
        return position;
    }

    public interface OnPreviewClickListener {
        void onPreviewClicked();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context must implement the listener interfaces; any other host fails at attach
        // time with a RuntimeException.
        if (context instanceof OnPreviewClickListener) {
            clickListener = (OnPreviewClickListener) context;
            eventListener = (PreviewFragmentEventListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared on detach so the fragment stops referring to the host; onResume and onPause
        // null-check eventListener for this reason.
        clickListener = null;
        eventListener = null;
        super.onDetach();
    }

    @Override
    @NonNull
    @MainThread
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 when the key is absent, so arguments without a position show
            // page 0.
            position = args.getInt(ARG_POSITION);
        }

        // Position is set before this call, so subclasses can use getPosition inside the hook.
        return onCreateView(inflater, container, savedInstanceState, clickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (eventListener != null) {
            eventListener.onFragmentResume(this);
        }
        Log.d(TAG, "onResume:" + this);
    }


    @Override
    public void onPause() {
        super.onPause();
        if (eventListener != null) {
            eventListener.onFragmentPause(this);
        }
        Log.d(TAG, "onPause: " + this);
    }

    /**
     * Subclass hook that builds and returns the root view; clickListener is the host taken in
     * onAttach.
     */
    protected abstract View onCreateView(@NonNull LayoutInflater inflater,
                                         ViewGroup container,
                                         Bundle savedInstanceState,
                                         OnPreviewClickListener clickListener);
}
