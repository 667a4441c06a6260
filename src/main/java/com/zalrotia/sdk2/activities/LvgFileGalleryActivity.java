/*
 * Lets the user pick photos, videos, mixed media or documents from the device's MediaStore and
 * returns the pick to the calling activity. The static starter stores the content type, request
 * tag and multi-select flag, resets the shared GalleryPresenter, and launches the activity for a
 * result. After each resume passes the permission check, the presenter decides what to show. Media
 * types show a grid of folders built from file parent paths, largest folder first. Tapping a
 * folder shows its files in a second grid, while documents skip folders and open a one-column
 * list. The selection lives in the presenter, and the result intent carries only a flag and the
 * tag.
 */
package com.zalrotia.sdk2.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.FileGalleryAdapter;
import com.zalrotia.sdk2.adapters.FoldersGalleryAdapter;
import com.zalrotia.sdk2.adapters.LvgBaseAdapter;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.controllers.ui.GalleryPresenter;
import com.zalrotia.sdk2.model.GalleryFile;
import com.zalrotia.sdk2.views.GridDividerItemDecoration;
import com.zalrotia.sdk2.views.GridSpacingItemDecoration;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Screen state is split between static fields set by starter and the GalleryPresenter singleton,
 * whose numeric state is 0 on start, 1 while folders show, 2 inside a folder and 3 for the
 * document list.
 */
public class LvgFileGalleryActivity extends LvgToolbarActivity {

    /**
     * These keys are the values expected for the content type, and the switches below compare
     * sContentType against them.
     */
    public static final String VIDEO = "file_video";
    public static final String PHOTO = "file_image";
    public static final String MEDIA = "file_media";
    public static final String DOCUMENT = "file_document";

    /**
     * Retained only in source and declaring no members, it just labels parameters that should hold
     * one of the four content type keys.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FileContentType {
    }

    // Const for sorting
    private static final String orderBy = MediaStore.MediaColumns.DATE_ADDED + " DESC";

    // Static content
    private static String sRequestTag;
    /**
     * Static because starter assigns them before any instance exists; each starter call overwrites
     * them, and the instance reads them when building grids and handling clicks.
     */
    private static String sContentType;
    private static boolean sAllowMultiple;

    // Sizes
    private int folderColumnCount;
    /**
     * Read from resources in onCreate, before any adapter is built; the document list always uses
     * a single column.
     */
    private int imageColumnCount;
    private int documentColumnCount = 1;
    /**
     * Pixel gaps passed to the spacing decoration for folder and media grids, and to the divider
     * decoration for the document list.
     */
    private int defaultSpace = 2;
    private int documentSpace = 4;

    private RecyclerView recyclerView;
    private Button btnSelect;
    private TextView tvNoFiles;
    private View btnSelectAll;

    /**
     * @param context         activity context
     * @param contentType     type of files to show
     * @param picTag          to receive by which just field are we refer
     * @param allowMultiple   permission to select multiple objects or just one
     * @param activityRequest request code
     */
    public static void starter(AppCompatActivity context, @FileContentType String contentType, String picTag,
                               boolean allowMultiple, int activityRequest) {
        // The launching Intent carries no extras, so these options reach the new instance only
        // through the static fields.
        sContentType = contentType;
        sRequestTag = picTag;
        sAllowMultiple = allowMultiple;
        // State 0 and an empty selection make sure picks from an earlier launch are not carried
        // into this one.
        GalleryPresenter.getInstance().setCurrentState(0);
        GalleryPresenter.getInstance().clearSelectedFiles();
        context.startActivityForResult(new Intent(context, LvgFileGalleryActivity.class), activityRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        // Column counts must be known before computeElementWidth is used for any adapter.
        folderColumnCount = getResources().getInteger(R.integer.folder_gallery_column_count);
        imageColumnCount = getResources().getInteger(R.integer.file_gallery_column_count);
        recyclerView = findViewById(R.id.rvFiles);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        btnSelect = findViewById(R.id.btnSelect);
        tvNoFiles = findViewById(R.id.tvNoFiles);
        tvNoFiles.setVisibility(View.GONE);
        TypefaceUtils.setTypeface(R.string.helveticaneue_roman, tvNoFiles);
        TypefaceUtils.setTypeface(R.string.helveticaneue_regular, btnSelect);
        // Called after btnSelect is found because the listener is attached to it; btnSelectAll is
        // looked up later and is not used there.
        initListeners();

        btnSelectAll = findViewById(R.id.btnSelectAll);

        // The singleton presenter keeps a reference to this activity for callbacks; onDestroy
        // clears it so the presenter does not hold a destroyed activity.
        getPresenter().setActivity(this);
    }

    private GalleryPresenter getPresenter() {
        return GalleryPresenter.getInstance();
    }

    @Override
    protected void onDestroy() {
        getPresenter().setActivity(null);
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, including the return from a permission prompt; with any permission
        // missing the activity finishes without calling setResult, so the caller receives
        // RESULT_CANCELED.
        if (!PermissionUtil.checkPermissions(this, Injection.injectPermissions())) {
            finish();
        } else {
            getPresenter().onActivityCreate();
        }
    }

    @Override
    protected int obtainResLayoutId() {
        return R.layout.activity_file_gallery;
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // With GPS off, the dialog's callbacks do nothing, so nothing is returned until the user
        // enables GPS and presses Select again.
        btnSelect.setOnClickListener(v -> {
            if (!LvgLocationManager.isEnabledGPS()) {
                LvgDialogs.showEnableGPSDialog(this, "EnableGPSDialog",
                        new onApplyButtonClickListener() {
                            @Override
                            public void onClick(boolean isPositive) {
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            } else
                sendResultAndFinish();
        });
    }

    @SuppressWarnings("unused")
    public void setFoldersAdapterToRecyclerView() {
        // State 1 marks the folder grid, which onBackPressed treats as the top level.
        getPresenter().setCurrentState(1);
        recyclerView.setLayoutManager(new GridLayoutManager(this, folderColumnCount));
        // Existing decorations are removed first so spacing does not add up each time this grid is
        // rebuilt.
        removeSpacing();
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(
                folderColumnCount, defaultSpace, true));
        // Requires starter to have run, because a switch on a null String throws
        // NullPointerException.
        switch (sContentType) {
            case PHOTO:
                setTitle(getString(R.string.gallery_image_title));
                break;
            case VIDEO:
                setTitle(getString(R.string.gallery_video_title));
                break;
            case MEDIA:
                setTitle(getString(R.string.gallery_media_title));
                break;
            case DOCUMENT:
                // Documents bypass folders entirely; makeDocsAdapter sets its own title and state,
                // so the folder adapter code below is skipped.
                makeDocsAdapter(getGenericFiles());
                return;
            default:
                break;
        }
        FoldersGalleryAdapter adapter = getFolderAdapter();
        adapter.setAdapterClickListener(new FoldersAdapterClickListener(this, adapter));
        // When no folder has files only the title changes, and the RecyclerView keeps whatever
        // adapter it already had.
        if (adapter.isEmpty())
            setTitle(getString(R.string.gallery_no_media_found));
        else
            recyclerView.setAdapter(adapter);
    }

    /**
     * Initialize and post new activity result and close current activity
     */
    final void sendResultAndFinish() {
        // The selected files are not put into the intent; they stay in the GalleryPresenter
        // selection and only the tag identifies the request.
        if (getPresenter().getSelectedFilesCount() > 0) {
            showSpinnerDialog();
            runOnUiThread(() -> {
                Intent intent = new Intent();
                intent.putExtra("files_in_helper", true);
                intent.putExtra("pictureTag", sRequestTag);
                setResult(Activity.RESULT_OK, intent);
                dismissSpinnerDialog();
                finish();
            });
        } else
            Toast.makeText(getApplicationContext(), getString(R.string.please_select_at_least_one_file),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Below one selection the button reads plain Select; otherwise the count is formatted into the
     * label, for example 3 gives the selected-count string with 3.
     */
    public void updateSelectCount() {
        int count = getPresenter().getSelectedFilesCount();
        if (count < 1)
            btnSelect.setText(R.string.select);
        else
            btnSelect.setText(getString(R.string.gallery_selected_file_count, count));
    }

    @Override
    public void onBackPressed() {
        // State 2 means a folder's files are on screen, so back returns to the folder grid instead
        // of leaving.
        if (getPresenter().getCurrentState() == 2) {
            setFoldersAdapterToRecyclerView();
            btnSelectAll.setVisibility(View.GONE);
        } else {
            setResult(Activity.RESULT_CANCELED);
            // Dropping the presenter singleton on leave means the next starter call begins from a
            // fresh instance.
            GalleryPresenter.destroy();
            super.onBackPressed();
        }
    }

    public FoldersGalleryAdapter getFolderAdapter() {
        // Groups files by parent path; for a/1.jpg, a/2.jpg and b/3.jpg the map becomes {a:[1,2],
        // b:[3]}, and after sorting folder a comes first.
        HashMap<String, ArrayList<GalleryFile>> allFiles = new HashMap<>();
        List<GalleryFile> files = getMediaFiles(sContentType);
        for (GalleryFile file : files) {
            String key = file.getParentPath();
            if (!allFiles.containsKey(key)) {
                allFiles.put(key, new ArrayList<>());
            }
            ArrayList<GalleryFile> item = allFiles.get(key);
            item.add(file);
        }
        // The sorted map is a LinkedHashMap, so the adapter sees folders in size order.
        allFiles = sortMapByArraySize(allFiles);
        return new FoldersGalleryAdapter(sContentType, allFiles, computeElementWidth(folderColumnCount));
    }

    /**
     * Shows one folder's files; the caller passes the list after the presenter has matched it with
     * the current selection.
     */
    public void makeMediaAdapter(List<GalleryFile> files) {
        recyclerView.setLayoutManager(new GridLayoutManager(this, imageColumnCount));
        removeSpacing();
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(
                imageColumnCount, defaultSpace, true));
        FileGalleryAdapter adapter = new FileGalleryAdapter(sContentType, computeElementWidth(imageColumnCount));
        adapter.setAdapterClickListener(new FilesAdapterClickListener(this, adapter));
        if (files != null) {
            adapter.replace(files);
            recyclerView.setAdapter(adapter);
            // Select all is offered only when the common singleton reports the staging
            // environment.
            if (CommonSingleton.getInstance().isStagingEnvironment()) {
                btnSelectAll.setVisibility(View.VISIBLE);
                btnSelectAll.setOnClickListener(this::selectAll);
            }
        } else
            setTitle(getString(R.string.gallery_no_media_found));
    }

    /** The list is reused on every resume and folder change, so the last grid's spacing goes first. */
    private void removeSpacing() {
        while (recyclerView.getItemDecorationCount() > 0) recyclerView.removeItemDecorationAt(0);
    }

    /**
     * The files list must be non-null because isEmpty is called on it directly.
     */
    public void makeDocsAdapter(List<GalleryFile> files) {
        setTitle(getString(R.string.gallery_document_title));
        recyclerView.setLayoutManager(new GridLayoutManager(this, documentColumnCount));
        removeSpacing();
        recyclerView.addItemDecoration(new GridDividerItemDecoration(LvgFileGalleryActivity.this, documentColumnCount,
                documentSpace, true));
        if (files.isEmpty()) {
            tvNoFiles.setText(R.string.gallery_no_document_found);
            tvNoFiles.setVisibility(View.VISIBLE);
            // An empty document list sets state 0 and shows the no-documents text, but it does not
            // detach any adapter already in the RecyclerView.
            getPresenter().setCurrentState(0);
        } else {
            // State 3 marks the document list, which onBackPressed handles like the top level and
            // leaves the screen.
            getPresenter().setCurrentState(3);
            FileGalleryAdapter adapter = new FileGalleryAdapter(DOCUMENT, computeElementWidth(documentColumnCount));
            adapter.setAdapterClickListener(new FilesAdapterClickListener(this, adapter));
            adapter.replace(files);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Documents come from a different scan, so that type is handed to getGenericFiles; every other
     * type filters MediaStore rows by MEDIA_TYPE.
     */
    public List<GalleryFile> getMediaFiles(@FileContentType String contentType) {
        if (DOCUMENT.equals(contentType)) {
            return getGenericFiles();
        }
        List<GalleryFile> files = new ArrayList<>();
        ContentResolver contentResolver = getContentResolver();
        String selection;
        switch (contentType) {
            case PHOTO:
                selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                break;
            case VIDEO:
                selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                break;
            case MEDIA:
                // MEDIA accepts both images and videos through an OR of the two media type values.
                selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                        " OR " +
                        MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                break;
            default:
                // Unknown content types fall back to images only.
                selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                break;
        }
        // Queries the external files table with the selection built above, newest first.
        Cursor cursor = contentResolver.query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.Files.FileColumns.DATA,
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.DATE_ADDED,
                        MediaStore.Files.FileColumns.TITLE,
                        MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.MIME_TYPE,
                        MediaStore.Files.FileColumns.MEDIA_TYPE},
                selection,
                null, orderBy);

        if (cursor != null) {
            // Column indexes are looked up once, before the loop, while TITLE, DISPLAY_NAME,
            // MIME_TYPE and MEDIA_TYPE are looked up again for each row.
            int idColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            try {
                if (cursor.moveToFirst()) {
                    int pathColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    int sizeColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                    while (!cursor.isAfterLast()) {
                        GalleryFile galleryFile = new GalleryFile(false,
                                cursor.getString(pathColumnIndex),
                                cursor.getInt(idColumnIndex));
                        // The size is kept as the cursor's text value, and the attachment size
                        // check later parses it back to a long.
                        galleryFile.setFileSize(cursor.getString(sizeColumnIndex));
                        galleryFile.setFileTitle(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE)));
                        galleryFile.setFileDisplayName(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
                        galleryFile.setMimeType(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
                        galleryFile.setMediaType(cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)));
                        files.add(galleryFile);
                        cursor.moveToNext();
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even when reading a row throws.
                cursor.close();
            }
        }
        return files;
    }

    /**
     * Collects documents (pdf, csv, doc, docx, xls, xlsx) matched by mime type or by file extension
     */
    @SuppressWarnings("deprecated")
    public List<GalleryFile> getGenericFiles() {
        // Reads every row of the external files table with no selection and filters in Java, so
        // its cost grows with the whole table and not just with documents.
        List<GalleryFile> files = new ArrayList<>();
        ContentResolver contentResolver = getContentResolver();
        Uri uriExternal = MediaStore.Files.getContentUri("external");
        String[] projection = new String[]{
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MIME_TYPE};
        List<String> allowedTypes = new ArrayList<>();
        allowedTypes.add("pdf");
        allowedTypes.add("csv");
        allowedTypes.add("doc");
        allowedTypes.add("docx");
        allowedTypes.add("xls");
        allowedTypes.add("xlsx");

        List<String> mimeTypes = new ArrayList<>();
        for (String extension : allowedTypes) {
            // Each extension is mapped to the platform's MIME type; an extension the platform does
            // not know adds null, which the mime != null check keeps from matching.
            mimeTypes.add(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        }
        Cursor cursor = contentResolver.query(uriExternal, projection, null, null, orderBy);

        if (cursor != null) {
            int indexMime = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE),
                    indexData = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);

            while (cursor.moveToNext()) {
                GalleryFile galleryFile = null;
                String mime = cursor.getString(indexMime);
                String data = cursor.getString(indexData);
                // A row passes on a known document MIME type or, failing that, on its path
                // extension, so files with missing or generic MIME types are still found by name.
                if (mime != null && mimeTypes.contains(mime)) {
                    galleryFile = makeGalleryFile(cursor);
                } else {
                    String dataExtension = FileUtils.getExtensionByPath(data);
                    if (allowedTypes.contains(dataExtension)) {
                        galleryFile = makeGalleryFile(cursor);
                    }
                }

                // makeGalleryFile can still return null for a passing row, so only built files are
                // added.
                if (galleryFile != null)
                    files.add(galleryFile);

            }
            cursor.close();
        }
        return files;
    }

    /**
     * Returns null unless the path is present, the size is present and non-zero, and the path
     * exists on disk; a size that is not a number makes Long.parseLong throw NumberFormatException
     * out of the scan.
     */
    private GalleryFile makeGalleryFile(Cursor cursor) {
        GalleryFile galleryFile = null;

        int indexMime = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE),
                indexId = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID),
                indexData = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA),
                indexSize = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE),
                indexTitle = cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE),
                indexDisplayName = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
        int id = cursor.getInt(indexId);
        String size = cursor.getString(indexSize),
                displayName = cursor.getString(indexDisplayName),
                title = cursor.getString(indexTitle),
                data = cursor.getString(indexData),
                mimeType = cursor.getString(indexMime);
        // The extension comes from the MIME type first; for a row with a null MIME type and path
        // /x/report.pdf, it falls back to "pdf" and the MIME type is then taken from that
        // extension.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

        // If mimeType doesn't exist - try to get it by extension
        if (extension == null) {
            extension = FileUtils.getExtensionByPath(data);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        if (data != null && size != null && Long.parseLong(size) != 0) {
            File file = new File(data);
            if (file.exists() || file.isFile()) {
                galleryFile = new GalleryFile(false, data, id);
                galleryFile.setFileSize(size);
                galleryFile.setFileTitle(title);
                galleryFile.setFileDisplayName(displayName);
                galleryFile.setMimeType(mimeType);
                galleryFile.setFileExtension(extension);
            }
        }
        return galleryFile;
    }

    /**
     * Calculates a column size ranges from device's display
     */
    private int computeElementWidth(int colCount) {
        // Divides the real screen width by the column count, so a 1080 pixel wide screen with 3
        // columns gives about 360 per element.
        return (int) Math.ceil(CommonUtils.getRealScreenSize(LvgFileGalleryActivity.this).width / colCount);
    }

    /**
     * Orders folders by file count, largest first; for a:2, b:5, c:2 the result starts with b.
     */
    private HashMap<String, ArrayList<GalleryFile>> sortMapByArraySize(HashMap<String, ArrayList<GalleryFile>> input) {
        // Convert HashMap to a LinkedList to be sorted
        List<Map.Entry<String, ArrayList<GalleryFile>>> list = new LinkedList<>(input.entrySet());

        // Sort the LinkedList with the comparator, this will place the element with highest size to the top of the list
        Collections.sort(list, (o1, o2) -> {
            // arrays with equal sizes keep their relative order
            if (o1.getValue().size() > o2.getValue().size()) {
                // Negative for the larger list puts it ahead; Collections.sort is stable, so equal
                // counts keep the input map's iteration order, which a HashMap does not define.
                return -1;
            } else if (o1.getValue().size() < o2.getValue().size()) {
                return 1;
            } else {
                return 0;
            }
        });

        // Create a HashMap with the sorted values
        HashMap<String, ArrayList<GalleryFile>> temp = new LinkedHashMap<>();
        // Add every sorted entry to the new HashMap
        for (Map.Entry<String, ArrayList<GalleryFile>> entry : list) {
            // Insertion into the LinkedHashMap keeps the sorted order even though the declared
            // type is HashMap.
            temp.put(entry.getKey(), entry.getValue());
        }

        return temp;
    }

    private void setAllFilesAsSelected() {
        // The cast expects the media grid's adapter; the Select all button is only made visible
        // from makeMediaAdapter.
        FileGalleryAdapter adapter = (FileGalleryAdapter) recyclerView.getAdapter();
        if (adapter == null)
            return;
        for (GalleryFile file : adapter.getItems()) {
            file.setSelected(true);
            // Each file is marked selected on the item and registered with the presenter, which
            // holds the selection the result depends on.
            getPresenter().setSelectedFile(file);
        }
        // One full refresh redraws every checkmark, and the button label is then updated from the
        // presenter's count.
        adapter.notifyDataSetChanged();
        updateSelectCount();
    }

    /**
     * Takes a View only so it fits the click listener method reference.
     */
    private void selectAll(View view) {
        setAllFilesAsSelected();
    }

    /**
     * A static nested class holding an explicit activity reference, so the adapter's listener is
     * not an anonymous inner class of the activity.
     */
    private static class FoldersAdapterClickListener implements LvgBaseAdapter.OnAdapterClickListener {

        private final FoldersGalleryAdapter adapter;
        private final LvgFileGalleryActivity activity;

        public FoldersAdapterClickListener(LvgFileGalleryActivity activity, FoldersGalleryAdapter adapter) {
            this.adapter = adapter;
            this.activity = activity;
        }

        @Override
        public void onItemClick(int position) {
            // The clicked position is turned into the folder key, which is both passed to the
            // presenter and used to look up the folder's files.
            String folderName = adapter.getParentFolderByPosition(position);
            activity.getPresenter().setMediaState(folderName);

            List<GalleryFile> files = adapter.allFiles.get(folderName);
            // The presenter gets the folder's files before the grid is built, so files picked
            // earlier can show as selected; a key missing from the map leads makeMediaAdapter to
            // show the no-media title.
            files = activity.getPresenter().getFilesAndUpdateSelect(files);
            activity.makeMediaAdapter(files);
        }
    }

    /**
     * Click listener for a media adapter
     */
    private static class FilesAdapterClickListener implements LvgBaseAdapter.OnAdapterClickListener {
        /**
         * Same pattern as the folder listener, but it handles clicks on individual files or
         * documents.
         */
        private final FileGalleryAdapter adapter;
        private final LvgFileGalleryActivity activity;

        public FilesAdapterClickListener(LvgFileGalleryActivity activity, FileGalleryAdapter adapter) {
            this.adapter = adapter;
            this.activity = activity;
        }

        @Override
        public void onItemClick(int position) {

            // AVI files are refused with a toast and their selection is not changed.
            if (adapter.isAviFile(position))
                Toast.makeText(activity, R.string.avi_video_format_support_error,
                        Toast.LENGTH_LONG).show();
            else {
                // Change file's select status
                GalleryFile file = adapter.setSelectFileAtPosition(position);
                if (file != null) {
                    // Zero means the size is acceptable; any other value is the limit in bytes
                    // that was exceeded and is formatted into the message.
                    long res = isAllowedAttachmentSize(file.getFileSize());
                    if (res == 0L) {
                        activity.getPresenter().setSelectedFile(file);
                    } else {
                        String maxFileSize = TextFormatterUtils.bytesToString(res);
                        String message = String.format(Locale.getDefault(),
                                LvgApplication.getContext().getString(R.string.file_has_too_big_size),
                                maxFileSize);
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                        // The first call toggled the item on, so this second call toggles it back
                        // off after the size is rejected.
                        adapter.setSelectFileAtPosition(position);
                    }
                }
            }
            // In single-select mode every click tries to return at once; sendResultAndFinish shows
            // a toast instead when nothing ended up selected.
            if (!sAllowMultiple) activity.sendResultAndFinish();
        }

        /**
         * Returns 0 when validation is off, when the size or a limit string is not a number, or
         * when the file fits; otherwise it returns the limit in effect.
         */
        private long isAllowedAttachmentSize(String fileSize) {
            long size;
            long maxSize;
            long serverMaxSize;
            try {
                if (!CommonSingleton.getInstance().getLvgConf().isValidationAttachmentSizeEnabled())
                    return 0L;

                size = Long.parseLong(fileSize);
                maxSize = CommonSingleton.getInstance().getLvgConf().getMaxAttachmentSizeInBytes();
                serverMaxSize = CommonSingleton.getInstance().getServerSetting().getMaxAttachmentSizeInBytes();
                // For this application type the limit is taken from the selected ticket
                if (ApplicationType.getApplicationType() == 5) {
                    Claims ticket = Claims.getSelectedCurrentTicket();
                    if (ticket == null) {
                        serverMaxSize = 0L;
                    } else {
                        serverMaxSize = ticket.getMaxAttachmentSizeInBytes();
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0L;
            }
            // A non-zero server or ticket limit overrides the local one
            if (serverMaxSize != 0L) {
                maxSize = serverMaxSize;
            }
            if (size > maxSize) {
                return maxSize;
            } else {
                return 0L;
            }
        }

    }
}
