/*
 * Builds a generic preview page for one file: the layout's icon, name, size, modification time and
 * path views are filled from the FileManager preview entry at this fragment's position, and
 * tapping the info area forwards to the listener passed to onCreateView. The icon comes from
 * testing the MIME type against a chain of Utils predicates, and APK files show their own icon
 * when one can be read. Remote items get a fixed prompt, while other items get a prompt with a
 * clickable phrase that opens the file in another app. newInstance stores the position in the
 * fragment arguments.
 */
package com.seldanix.databifrost.activity.preview

import android.icu.text.SimpleDateFormat
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.seldanix.databifrost.FileManager
import com.seldanix.databifrost.R
import com.seldanix.databifrost.common.Utils
import java.net.URLDecoder
import java.util.Date
import java.util.Locale

class DefaultPreviewFragment : FilePreviewFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
        listener: OnPreviewClickListener
    ): View {
        val view = inflater.inflate(R.layout.fragment_preview_default, container, false)

        // Wired before the item lookup, so taps reach the listener even when no item is found and
        // only the error prompt shows.
        view.findViewById<View>(R.id.file_info_view).setOnClickListener { _ ->
            listener.onPreviewClicked()
        }
        val fileIconImageView = view.findViewById<ImageView>(R.id.file_icon_image_view)
        val fileNameTextView = view.findViewById<TextView>(R.id.file_name_text_view)
        val fileSizeTextView = view.findViewById<TextView>(R.id.file_size_text_view)
        val fileTimeTextView = view.findViewById<TextView>(R.id.file_time_text_view)
        val fullPathTextView = view.findViewById<TextView>(R.id.full_path_text_view)
        val promptTextView = view.findViewById<TextView>(R.id.prompt_text_view)

        // let runs on a possibly null value: the item is null when previews is null or holds null
        // here, and that case shows the error prompt while the other views keep their layout
        // defaults.
        FileManager.getInstance().previews?.get(position).let { item ->
            if (item != null) {
                val mimeType = item.mimeType
                // Predicates are tried in order and the first match wins, so a MIME type accepted
                // by two of them gets the earlier icon; a type matched by none gets the
                // question-mark icon.
                if (Utils.isPdfFile(mimeType)) {
                    fileIconImageView.setImageDrawable(
                        ResourcesCompat.getDrawable(resources, R.drawable.file_pdf_box, null)
                    )
                } else if (Utils.isPowerPointFile(mimeType)) {
                    fileIconImageView.setImageDrawable(
                        ResourcesCompat.getDrawable(resources, R.drawable.file_powerpoint_box, null)
                    )
                } else if (Utils.isWordFile(mimeType)) {
                    fileIconImageView.setImageDrawable(
                        ResourcesCompat.getDrawable(resources, R.drawable.file_word_box, null)
                    )
                } else if (Utils.isExcelFile(mimeType)) {
                    fileIconImageView.setImageDrawable(
                        ResourcesCompat.getDrawable(resources, R.drawable.file_excel_box, null)
                    )
                } else if (Utils.isImageFile(mimeType)) {
                    fileIconImageView.setImageDrawable(
                        ResourcesCompat.getDrawable(resources, R.drawable.file_image, null)
                    )
                } else if (Utils.isVideoFile(mimeType)) {
                    fileIconImageView.setImageDrawable(
                        ResourcesCompat.getDrawable(resources, R.drawable.file_video, null)
                    )
                } else if (Utils.isAudioFile(mimeType)) {
                    fileIconImageView.setImageDrawable(
                        ResourcesCompat.getDrawable(resources, R.drawable.file_audio, null)
                    )
                } else if (Utils.isDocumentFile(mimeType)) {
                    fileIconImageView.setImageDrawable(
                        ResourcesCompat.getDrawable(resources, R.drawable.file_document, null)
                    )
                } else if (Utils.isApkFile(mimeType)) {
                    // Reads the icon from the package file at item.path; when that yields null,
                    // the generic APK drawable is used.
                    val apkIcon = Utils.getApkIcon(item.path)
                    if (apkIcon != null) {
                        fileIconImageView.setImageDrawable(apkIcon)
                    } else {
                        fileIconImageView.setImageDrawable(
                            ResourcesCompat.getDrawable(resources, R.drawable.file_apk, null)
                        )
                    }
                } else {
                    fileIconImageView.setImageDrawable(
                        ResourcesCompat.getDrawable(resources, R.drawable.file_question, null)
                    )
                }

                fileNameTextView.text = item.displayName

                fileSizeTextView.text = Utils.formatFileSize(item.length)

                // Date takes lastModified as milliseconds since the epoch; the pattern gives a
                // four-digit year and a 24-hour clock in the default locale and time zone.
                val date = Date(item.lastModified)
                val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
                val formattedTime = dateFormat.format(date)
                fileTimeTextView.text = formattedTime

                // Local items show a filesystem path. Remote URIs are percent-decoded as UTF-8, so
                // %20 reads as a space, and URLDecoder also turns + into a space. Any other item
                // shows the raw URI string.
                fullPathTextView.text = if (item.isLocal) {
                    item.path
                } else {
                    if (item.isRemote) {
                        URLDecoder.decode(item.uri.toString(), "UTF-8")
                    } else {
                        item.uri.toString()
                    }
                }

                // Remote items get plain text with no link, so opening in another app is offered
                // only for items that are not remote.
                if (item.isRemote) {
                    promptTextView.text = getString(R.string.file_preview_prompt_remote)
                } else {
                    val otherApps = getString(R.string.open_in_other_apps)
                    // The phrase is put into the prompt as a format argument and then found again
                    // by text, so both strings must come from the same locale for the search to
                    // match.
                    val fullText = getString(R.string.file_preview_prompt, otherApps)
                    val spannableString = SpannableStringBuilder(fullText)
                    val startIndex = fullText.indexOf(otherApps)

                    // indexOf gives -1 when the phrase is missing, and the prompt then shows with
                    // no link. Otherwise the first occurrence is linked: a 5-character phrase at
                    // index 12 spans 12 up to 17 exclusive.
                    if (startIndex >= 0) {
                        spannableString.setSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                // A tap does nothing when the item has no file object.
                                item.file?.let {
                                    // Shared as a FileProvider content URI with a read grant; with
                                    // no app for the type, a toast is shown instead.
                                    Utils.openFileUsingIntent(requireContext(), item)
                                }
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.color = ds.linkColor
                                ds.isUnderlineText = true
                            }
                        }, startIndex, startIndex + otherApps.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    promptTextView.text = spannableString
                    // Without LinkMovementMethod the TextView does not pass taps to the
                    // ClickableSpan, so the phrase would not respond.
                    promptTextView.movementMethod = LinkMovementMethod.getInstance()
                }
            } else {
                promptTextView.text = getString(R.string.file_preview_error)
            }
        }

        val bundle = arguments
        Log.d(TAG, "onCreateView")

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "onDestroyView")
    }

    companion object {
        private val TAG: String = "DefaultPreviewFragment"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment DefaultPreviewFragment.
         */
        @Synchronized
        @JvmStatic
        fun newInstance(position: Int): DefaultPreviewFragment {
            val fragment = DefaultPreviewFragment()
            val args = Bundle()
            // Stored under the "position" key in the arguments Bundle, which the framework keeps
            // when it recreates the fragment.
            args.putInt("position", position)
            fragment.arguments = args
            return fragment
        }
    }
}
