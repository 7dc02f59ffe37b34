/*
 * Gathers static helpers used across the app: copying bundled assets to disk, checking and
 * requesting storage permissions, posting a permission notice, telling phones from tablets, naming
 * the device, mapping file names to MIME types and classifying them, reading metadata of content
 * URIs, formatting sizes and times, and launching preview or viewer screens. The class holds no
 * mutable state, only constants. Many helpers take no Context and call
 * MyApplication.getAppContext() instead, so the application object must exist before they run. The
 * MIME predicates expect the output of getFileMimeType. Each URI query requests one column, reads
 * only the first row and falls back to a sentinel such as null, -1, 0 or false.
 */
package com.seldanix.databifrost.common;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.icu.text.DecimalFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.seldanix.databifrost.FileManager;
import com.seldanix.databifrost.MyApplication;
import com.seldanix.databifrost.R;
import com.seldanix.databifrost.activity.FilePreviewActivity;
import com.seldanix.databifrost.model.FileItem;
import com.seldanix.databifrost.model.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();
    /**
     * Notification IDs; posting again with an ID that is already showing replaces that
     * notification, so each kind of notice keeps its own value. Only the permission ID is used in
     * this class.
     */
    public static final int SCM_FOREGROUND_NOTIFICATION_ID = 1001;
    public static final int AUTHORIZE_NOTIFICATION_ID = 1002;
    public static final int PERMISSION_NOTIFICATION_ID = 1003;

    /**
     * 递归复制 assets 下的文件或目录到目标路径。
     *
     * @param assetPath 要复制的资源路径。 例如 assets/www.zip 使用 "www.zip"
     * @param targetPath 目标目录的路径。
     * @return 成功返回 true，否则返回 false。
     */
    public static boolean copyFilesFromAssets(final String assetPath, final String targetPath)
    {
        Context context = MyApplication.getAppContext();
        try {
            // AssetManager.list returns the children of an asset directory and an empty array for
            // a plain file, so the branch below decides file versus directory; an empty asset
            // directory also lands in the file branch.
            String[] list = context.getAssets().list(assetPath);
            if (list != null && list.length > 0) {
                File file = new File(targetPath);
                // Creates the whole target directory chain before any child is copied; a failed
                // mkdirs becomes an IOException, which the catch below turns into false.
                if ((!file.exists() && !file.mkdirs())) {
                    throw new IOException("make directory '" + targetPath + "' failed.");
                }
                for (String sub : list) {
                    // Recurses once per child, joining both paths with "/": asset "www" holding
                    // "index.html" copies "www/index.html" to targetPath + "/index.html". The
                    // first failing child stops the walk and returns false, and children already
                    // copied stay on disk.
                    if (!copyFilesFromAssets(assetPath + "/" + sub, targetPath + "/" +
                            sub)) {
                        return false;
                    }
                }
            } else {
                // Streams the asset in 1 KB chunks until read reports -1 at end of stream; an
                // existing file at targetPath is overwritten.
                InputStream is = context.getAssets().open(assetPath);
                FileOutputStream fos = new FileOutputStream(targetPath);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
                fos.close();
                is.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * create symbolicLink
     */
    public static boolean createSymbolicLink(String source, String target) {
        try {
            // Files.createSymbolicLink takes the link to create first and the path it points to
            // second, so "source" becomes the new link and "target" is what it refers to. An
            // existing file at source makes the call fail with an IOException, giving false.
            Files.createSymbolicLink(Paths.get(source), Paths.get(target));
        }
        catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }

        return true;
    }

    /**
     * check allFilesAccessPermission
     */
    public static boolean checkAllFilesAccessPermission() {
        // From Android 11 only the all-files-access grant counts; earlier versions need both
        // runtime storage permissions, checked against the application context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }

        Context context = MyApplication.getAppContext();
        boolean storage_read_perm = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        boolean storage_write_perm = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        return storage_read_perm && storage_write_perm;
    }

    public static void showPermissionRequestDialog(Context context, String title, String message,
                                                   DialogInterface.OnClickListener onConfirmAgree, DialogInterface.OnClickListener onConfirmDisAgree) {

        // The dialog cannot be cancelled by back or an outside tap, so the user must choose a
        // button. Each button dismisses the dialog first and then forwards to its callback, and
        // either callback may be null.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(title).setMessage(message);
        builder.setPositiveButton(R.string.confirm_agree, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            if (onConfirmAgree != null) onConfirmAgree.onClick(dialogInterface, i);
        });
        builder.setNegativeButton(R.string.confirm_disagree, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            if (onConfirmDisAgree != null) onConfirmDisAgree.onClick(dialogInterface, i);
        });
        builder.create().show();
    }

    public static void showPermissionReasonNotification(Context context,
                                                        String title,
                                                        String message) {
        // NotificationChannel exists only from API 26. Creating a channel whose ID already exists
        // is allowed and just updates it, so this runs safely on every call.
        NotificationChannel permissionChannel = new NotificationChannel("permission_request_channel",
                "Permission Requests",
                NotificationManager.IMPORTANCE_HIGH);
        permissionChannel.setDescription("Shows reasons for permission requests.");

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(permissionChannel);

        // The notification is built even when it cannot be posted; it dismisses on tap and is
        // removed by the system after 10,000 ms.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "permission_request_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setTimeoutAfter(10000);

        // Without the POST_NOTIFICATIONS grant the method only logs a warning and returns, so
        // callers get no signal that nothing was shown.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Missing POST_NOTIFICATIONS permission to show permission reason " +
                    "notification.");
            return;
        }

        // Send the notification
        manager.notify(PERMISSION_NOTIFICATION_ID, builder.build());
    }

    /**
     * checkout if context is android activity
     */
    public static boolean isActivityContext(Context context) {
        // Walks the chain of ContextWrapper base contexts so that a wrapper around an Activity,
        // such as a themed wrapper, still counts as one; the loop ends when a base context is not
        // a wrapper, which gives false.
        if (context == null) return false;
        if (context instanceof Activity) {
            return true;
        }
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return true;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return false;
    }

    /**
     * 尝试请求所有文件访问权限（适用于Android 11及以上）。
     */
    public static void requestAllFilesAccessPermission(Context context) {
        // From Android 11 storage access is granted on a settings screen rather than through a
        // runtime dialog, so the method launches that screen and the result must be read later
        // with checkAllFilesAccessPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 及以上，尝试弹出应用特定的文件访问权限页面
            try {
                Uri uri = Uri.parse(String.format("package:%s", context.getPackageName()));
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        uri);
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
                if(!isActivityContext(context)){
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (Exception e) {
                // 如果无法启动应用特定的权限，打开全局的文件访问权限管理页面
                Intent intent = new Intent();
                // Fallback when the per-app settings screen cannot be started: opens the general
                // list of apps with all-files access, where the user must find this app.
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                if(!isActivityContext(context)){
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        } else {
            // Android 11 以下版本，则为常规权限请求
            MyApplication app = (MyApplication) context.getApplicationContext();
            Activity activity = isActivityContext(context) ? (Activity)context : app.currentActivity;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * 判断当前设备是否为手机。
     *
     * @return 是手机返回true，否则返回false。
     */
    public static boolean isPhone() {
        Context context = MyApplication.getAppContext();
        // Devices without the telephony feature return false before TelephonyManager is touched;
        // otherwise the device counts as a phone only when its radio type is not PHONE_TYPE_NONE.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);

        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * 判断当前设备是否为平板。
     *
     * @return 如果是平板，返回true；否则，返回false。
     */
    public static boolean isTablet() {
        Context context = MyApplication.getAppContext();
        // 方法1: 通过屏幕尺寸
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            // Fills the physical pixel size of the default display; if no WindowManager is
            // returned the metrics stay zero, so only the configuration test below can report a
            // tablet.
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float density = context.getResources().getDisplayMetrics().density;

        // 方法2: 通过资源限定符（不是最可靠的方法，因为设备可能没有正确设置这些限定符）
        boolean isTabletByConfig = (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        // 判断是否是平板的简单逻辑: 布局配置为large或xlarge，或最短边不小于600dp
        return isTabletByConfig || Math.min(widthPixels, heightPixels) / density >= 600;
    }

    public static String getDeviceName() {
        Context context = MyApplication.getAppContext();
        // Names are tried in order: the user-set global device name, then the Bluetooth name, then
        // one built from Build fields. A global name equal to the model, ignoring case, is skipped
        // as likely not user-defined.
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);

        // Check if the name is empty or the same as the model, which might indicate it's not user-defined
        if (!TextUtils.isEmpty(name) && !name.equalsIgnoreCase(Build.MODEL)) {
            return name;
        }

        // Attempt to get Bluetooth name as a fallback, though it also might not return the desired value
        try {
            // The Bluetooth name is read by its raw settings key; any exception is logged and the
            // method moves on to the Build fallback.
            String bluetoothName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
            if (!TextUtils.isEmpty(bluetoothName)) {
                return bluetoothName;
            }
        } catch (Exception e) {
            Log.w(TAG, "get bluetooth_name exception: " + e.getMessage());
        }

        // As a last resort, construct a friendly name from Build parameters
        String manufacturer = capitalize(Build.MANUFACTURER);
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer "google" with model "Pixel 7" gives "Google
        // Pixel 7", while model "samsung SM-X" already starts with "samsung" and becomes "Samsung
        // SM-X".
        return model.toLowerCase().startsWith(manufacturer.toLowerCase()) ? capitalize(model) :
                manufacturer + " " + model;
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged; null and empty strings
     * are returned as given.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char first = s.charAt(0);
        return Character.toUpperCase(first) + s.substring(1);
    }

    public static String getLogDir() {
        // Only builds the path "log" under the app's internal files directory; the directory is
        // not created here.
        return Paths.get(MyApplication.getAppContext().getFilesDir().getPath(), "log").toString();
    }

    public static boolean isNullOrEmpty(String str) {
        if (str == null || str.isEmpty()) return true;
        return false;
    }

    public static String getFileExtension(String filename) {
        // Takes the text after the last dot, so "a.tar.gz" gives "gz". A dot at index 0 is
        // ignored, so ".bashrc" and names without a dot both give an empty string.
        int lastDotIndex = filename.lastIndexOf('.');
        if (lastDotIndex > 0) {
            return filename.substring(lastDotIndex + 1);
        }
        return "";
    }

    public static String getFileMimeType(String filePath) {
        String extension = getFileExtension(filePath);

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Lower-cases the extension before lookup, so "Photo.JPG" resolves through "jpg" to
        // image/jpeg; an empty or unknown extension finds nothing and gets the generic binary
        // type.
        String mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());

        // 如果无法确定文件类型，默认返回通用的二进制流类型 (application/octet-stream)
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /**
     * Each MIME predicate returns false for null or empty input, then matches either a type prefix
     * (image/, video/, audio/) or one or more exact strings.
     */
    public static boolean isImageFile(String fileMimeType) {
        if (isNullOrEmpty(fileMimeType)) return false;
        return fileMimeType.startsWith("image/");
    }

    public static boolean isVideoFile(String fileMimeType) {
        if (isNullOrEmpty(fileMimeType)) return false;
        return fileMimeType.startsWith("video/");
    }

    public static boolean isAudioFile(String fileMimeType) {
        if (isNullOrEmpty(fileMimeType)) return false;
        return fileMimeType.startsWith("audio/");
    }

    public static boolean isPdfFile(String fileMimeType) {
        if (isNullOrEmpty(fileMimeType)) return false;
        return fileMimeType.equals("application/pdf");
    }

    /**
     * Unlike the other predicates this takes a file name, not a MIME type, and tests only the
     * suffix after lower-casing, so "Deck.KEY" returns true.
     */
    public static boolean isPresentationFile(String filename) {
        filename = filename.toLowerCase();
        if (filename.endsWith(".odp") || filename.endsWith(".key")) {
            return true;
        }
        return false;
    }

    public static boolean isDocumentFile(String fileMimeType) {
        if (isNullOrEmpty(fileMimeType)) return false;
        // The "text/" prefix accepts every text subtype, for example text/plain and text/html,
        // alongside RTF.
        return fileMimeType.equals("application/rtf") || fileMimeType.startsWith("text/");
    }

    /**
     * Matches three exact type strings: the legacy and Open XML presentation types plus one vendor
     * type.
     */
    public static boolean isPowerPointFile(String fileMimeType) {
        if (isNullOrEmpty(fileMimeType)) return false;
        return fileMimeType.equals("application/vnd.ms-powerpoint") ||
                fileMimeType.equals("application/ksdps") ||
                fileMimeType.equals("application/vnd.openxmlformats-officedocument.presentationml" +
                        ".presentation");
    }

    /**
     * Matches three exact type strings: the legacy and Open XML spreadsheet types plus one vendor
     * type.
     */
    public static boolean isExcelFile(String fileMimeType) {
        if (isNullOrEmpty(fileMimeType)) return false;
        return fileMimeType.equals("application/vnd.ms-excel") ||
                fileMimeType.equals("application/kset") ||
                fileMimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml" +
                        ".sheet");
    }

    /**
     * Matches three exact type strings: the legacy and Open XML word-processing types plus one
     * vendor type.
     */
    public static boolean isWordFile(String fileMimeType) {
        if (isNullOrEmpty(fileMimeType)) return false;
        return fileMimeType.equals("application/msword") ||
                fileMimeType.equals("application/kswps") ||
                fileMimeType.equals("application/vnd.openxmlformats-officedocument" +
                        ".wordprocessingml.document");
    }

    public static Drawable getApkIcon(String apkPath) {
        PackageManager packageManager = MyApplication.getAppContext().getPackageManager();
        // Parses an APK file that is not installed; null means the archive could not be read, and
        // the method then returns null.
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            if (applicationInfo != null) {
                // Both source paths are pointed at the archive so that loadIcon reads the icon
                // resources from the APK file itself.
                applicationInfo.sourceDir = apkPath;  // 设置源目录
                applicationInfo.publicSourceDir = apkPath;  // 设置公共源目录
                return applicationInfo.loadIcon(packageManager);
            }
        }
        return null; // 如果图标加载失败，返回 null
    }

    public static boolean isApkFile(String fileMimeType) {
        if (isNullOrEmpty(fileMimeType)) return false;
        return fileMimeType.equals("application/vnd.android.package-archive");
    }

    public static String getFileProviderAuthority() {
        // openFileUsingIntent passes this to FileProvider.getUriForFile, which only works if a
        // FileProvider is registered under exactly this authority.
        return MyApplication.getAppContext().getPackageName() + ".provider";
    }

    public static int dpToPx(float dp) {

        // applyDimension multiplies dp by the display density, and the result is rounded to whole
        // pixels: 16 dp at density 2.75 is 44.0, giving 44.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                MyApplication.getAppContext().getResources().getDisplayMetrics()));
    }

    public static String formatFileSize(long fileSizeInBytes) {
        // Zero and negative sizes both print as "0 B", which also keeps log10 away from values it
        // cannot take.
        if (fileSizeInBytes <= 0) {
            return "0 B";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // Uses decimal units of 1000, not 1024: for 1,536,000 bytes log10 is about 6.19, divided
        // by 3 that is 2.06, truncated to 2, so the unit is MB. Exactly 1000 bytes gives 3 / 3 =
        // 1, so KB.
        int digitGroups = (int) (Math.log10(fileSizeInBytes) / Math.log10(1000));

        // Scales into the chosen unit and prints two decimals with grouping, so 1,536,000 bytes
        // becomes "1.54 MB" and 999 bytes "999.00 B".
        double cellSize = fileSizeInBytes / Math.pow(1000, digitGroups);
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
        return decimalFormat.format(cellSize) + " " + units[digitGroups];
    }

    public static void startPreviewActivity(List<FileItem> previews, int currentIndex) {
        // The list is handed over through the FileManager singleton instead of intent extras, so
        // it must be stored before the activity starts; the intent carries only the index under
        // "current_index".
        FileManager.getInstance().setPreviews(previews);
        Context context = MyApplication.getAppContext();
        Intent intent = new Intent(context, FilePreviewActivity.class);
        intent.putExtra("current_index", currentIndex);
        // The application context is used to start the activity, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openFileUsingIntent(Context context, FileItem fileItem) {
        // 创建一个Intent来打开这个文件
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Wraps the file in a content URI from this app's FileProvider; requireNonNull throws at
        // once if the item has no File.
        Uri fileUri =
                FileProvider.getUriForFile(context, Utils.getFileProviderAuthority(),
                        Objects.requireNonNull(fileItem.getFile()));
        intent.setDataAndType(fileUri, fileItem.getMimeType());
        // setFlags replaces all flags with the read grant, which lets the receiving app open the
        // content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Checks for a handler first so that a missing viewer shows a toast instead of an
        // ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "No app can open this file", Toast.LENGTH_SHORT).show();
        }
    }

    public static void displayPopupMenuIcon(PopupMenu popupMenu) {
        try {
            // Access the private mPopup field via reflection
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    if (menuPopupHelper != null) {
                        Class<?> cls = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = cls.getMethod("setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "displayPopupMenuIcon exception: " + e.getMessage());
        }
    }

    public static String getFileName(Uri uri) {
        String fileName = null;

        // Reads the display name of the first row; a null cursor, no rows or no such column leave
        // the result null. Exceptions from query reach the caller.
        String[] projection = {OpenableColumns.DISPLAY_NAME};
        Cursor cursor =
                MyApplication.getAppContext().getContentResolver().query(uri, projection,
                        null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex =
                    cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (columnIndex != -1) {
                fileName = cursor.getString(columnIndex);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return fileName;
    }

    public static String getFilePathFromUri(Uri uri) {
        String filePath = null;
        Context context = MyApplication.getAppContext();
        // Requests the MediaStore data column, which holds a filesystem path; providers that do
        // not expose it give a null result, and any exception is logged at debug level and also
        // gives null.
        String[] projection = {MediaStore.MediaColumns.DATA};

        try {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(
                    uri,
                    projection,
                    null,
                    null,
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                // A provider without the data column gives -1, which leaves filePath null.
                int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (idx != -1) {
                    filePath = cursor.getString(idx);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            // 处理异常
            Log.d(TAG, "getFilePathFromUri Exception: " + e.getMessage());
        }

        return filePath;
    }

    public static long getFileSize(Uri uri) {
        // -1 marks an unknown size: it stays when the provider returns no cursor, no row or no
        // size column.
        long fileSize = -1;

        String[] projection = {OpenableColumns.SIZE};
        Cursor cursor = MyApplication.getAppContext().getContentResolver().query(uri,
                projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (columnIndex != -1) {
                fileSize = cursor.getLong(columnIndex);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return fileSize;
    }

    public static boolean isDirectory(Uri uri) {
        // Only document URIs from a DocumentsProvider carry this column; other URIs, or any MIME
        // type other than the directory type, give false. The try-with-resources block closes the
        // cursor on every path.
        final String[] columnProjection = new String[]{
                DocumentsContract.Document.COLUMN_MIME_TYPE,
        };

        try (final Cursor cursor = MyApplication.getAppContext().getContentResolver().query(uri,
                columnProjection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                final int rowMimeTypeIndex =
                        cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);

                if (rowMimeTypeIndex != -1) {
                    final String mimeType = cursor.getString(rowMimeTypeIndex);
                    return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
                }
            }
        }

        return false; // 默认返回 false，表示不是目录
    }

    public static long getFileLastModified(Uri uri) {
        // 0 is returned when no row or column exists or the query fails; a provider value is
        // milliseconds since the epoch.
        long lastModified = 0;
        Context context = MyApplication.getAppContext();

        try {
            final String[] columnProjection = new String[]{DocumentsContract.Document.COLUMN_LAST_MODIFIED};

            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(
                    uri,
                    columnProjection,
                    null,
                    null,
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                final int rowLastModifiedIndex =
                        cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);

                if (rowLastModifiedIndex != -1) {
                    lastModified = cursor.getLong(rowLastModifiedIndex);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getFileLastModified Exception:" + e);
        }

        return lastModified;
    }

    public static String rfc3339ToLocal(String rfc3339Time) {
        // 解析 RFC 3339 格式的时间字符串
        ZonedDateTime zonedDateTime = ZonedDateTime.parse(rfc3339Time,
                DateTimeFormatter.ISO_OFFSET_DATE_TIME);

        // 转换为本地时区的时间
        ZonedDateTime localZonedDateTime =
                zonedDateTime.withZoneSameInstant(ZoneId.systemDefault());

        // 格式化为 yyyy-MM-dd HH:mm
        return localZonedDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm",
                        Locale.getDefault()));
    }

    public static Node.DeviceType getDeviceType() {
        // The phone test runs first, so a large-screen device with a telephony radio is classified
        // as Phone, never Tablet.
        if (isPhone()) return Node.DeviceType.Phone;
        else if (isTablet()) return Node.DeviceType.Tablet;
        return Node.DeviceType.Others;
    }

    public static String getRelativeTime(Date date) {
        // 获取当前时间
        Date now = new Date();
        // Elapsed whole seconds from the given date to now; a date in the future gives a negative
        // value and falls into the "just now" branch.
        long diff = Duration.between(date.toInstant(), now.toInstant()).getSeconds();

        // 时间差转换
        if (diff < 60) {
            return "刚刚";
        } else if (diff < 60 * 60) {
            // Integer division floors each unit: 3,599 seconds gives 59 minutes, and 5,400 seconds
            // reaches the hours branch as 1 hour.
            return (diff / 60) + "分钟前";
        } else if (diff < 24 * 60 * 60) {
            return (diff / (60 * 60)) + "小时前";
        } else if (diff < 2 * 24 * 60 * 60) {
            // From 24 to under 48 hours reads as "yesterday" and from 48 to under 72 hours as "the
            // day before yesterday", so the day-count branch only ever prints 3 to 6 days.
            return "昨天";
        } else if (diff < 3 * 24 * 60 * 60) {
            return "前天";
        } else if (diff < 7 * 24 * 60 * 60) {
            return (diff / (24 * 60 * 60)) + "天前";
        } else {
            return "很久之前";
        }
    }

    public static Bitmap getThumbnail(Uri uri) {
        // Asks Glide for a bitmap sized to 100 by 100 pixels and blocks on the future, so this
        // must run off the main thread, where Glide rejects a blocking get.
        FutureTarget<Bitmap> future = Glide.with(MyApplication.getAppContext())
                .asBitmap()
                .load(uri)
                .override(100, 100) // 设置返回的Bitmap大小
                .submit();

        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "getThumbnail exception: " + e.getMessage());
        } finally {
            // Cancelling in finally releases the Glide request whether the load succeeded or
            // failed; failures are logged and return null.
            future.cancel(true); // 取消Future以确保不会挂起
        }

        return null;
    }

    public static boolean containFiles(FileItem[] fileItems) {
        // Depth-first search that stops at the first entry that is not a directory; directories
        // are searched recursively, and an empty array or a tree of only empty directories gives
        // false.
        for (FileItem fileItem : fileItems) {
            if (!fileItem.isDirectory()) {
                return true;
            }

            if (containFiles(fileItem.listFiles())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isUUIDFormat(String input) {
        if (input == null) {
            return false;
        }

        // 定义UUID的正则表达式
        String uuidPattern = "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}" +
                "-[0-9a-fA-F]{12}$";

        // 检查输入是否匹配UUID模式
        return input.matches(uuidPattern);
    }
}
