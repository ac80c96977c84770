/*
 * Shows a directory's entries in a grid, folders first and then files, each group ordered by
 * lowercased name, and lets the user open folders and tick entries. initialize lists the directory
 * into a MatrixCursor of row index and absolute path, and a new FileBrowsweAdapter binds each row
 * to a FileItem and its checkbox views. The adapter keeps the ticked paths in isCheckedMap and
 * reports clicks and tick changes back to this view. The view forwards them to its own callback
 * and, on item clicks, reloads itself with the clicked path. Finish reads the ticked paths back
 * out of the current adapter.
 */
package com.bralaro.ui.component;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralaro.qplatform.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileBrowserListView extends GridView implements IBrowserItemCallBack {

    private Context context;
    private FileBrowsweAdapter Adapter;
    /**
     * The row index fills the _ID column that CursorAdapter needs, and the absolute path is read
     * back by name in bindView.
     */
    private String[] CursorColumnHeader = { BaseColumns._ID, "FilePath" };
    /**
     * Both flags are copied into each new adapter by initialize, so changing them takes effect
     * only on the next initialize call.
     */
    public boolean IgnoreDirectory = false;
    public boolean IsMultiSelect = false;
    private IBrowserItemCallBack iCallBack;

    public FileBrowserListView(Context context) {
        super(context);
        this.context = context;
    }

    public FileBrowserListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    public FileBrowserListView(Context context,
                               AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void initialize(String path) {
        // A null or blank path, a path that is not a directory, or a directory whose listFiles
        // returns null leaves the current adapter in place. For a directory a fresh adapter is
        // built on every call, starting with an empty isCheckedMap, so ticks from the previous
        // folder are dropped.
        if (path != null && !path.trim().isEmpty()) {
            File dir = new File(path);
            File[] files = dir.listFiles();
            if (dir.isDirectory() && files != null) {
                MatrixCursor mc = new MatrixCursor(CursorColumnHeader);
                Arrays.sort(files);
                files = Sort(files);

                // Sort returns null for an empty directory; the cursor then has no rows and an
                // empty grid is shown.
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File f = files[i];
                        String filename = f.getAbsolutePath();
                        mc.addRow(new Object[] { i, filename });
                    }
                }
                Adapter = new FileBrowsweAdapter(this.context, mc, 0);
                Adapter.IgnoreDirectory = IgnoreDirectory;
                Adapter.IsMultiSelect = IsMultiSelect;
                Adapter.setCallBack(this);
                setAdapter(Adapter);
            }
        }
    }

    /**
     * Splits the entries into directories and regular files, sorts each group by lowercased name
     * and rebuilds the array as all directories followed by all files. Entries that are neither
     * are dropped. Example: Docs, b.txt, a.TXT becomes Docs, a.TXT, b.txt. Returns null for null
     * or empty input.
     */
    private File[] Sort(File[] files) {
        if (files != null && files.length != 0){
            List<File> List_sort = new ArrayList<File>();
            List<String> List_directory = new ArrayList<String>();
            List<String> List_file = new ArrayList<String>();
            Map Map_directory = new HashMap();
            Map Map_file = new HashMap();

            for (File file : files) {
                String LowerName = file.getName().toLowerCase();
                if (file.isDirectory()){
                    List_directory.add(LowerName);
                    Map_directory.put(LowerName, file);
                }else if (file.isFile()){
                    List_file.add(LowerName);
                    Map_file.put(LowerName, file);
                }
            }

            Collections.sort(List_directory);
            Collections.sort(List_file);
            Iterator iterator = List_directory.iterator();
            while (iterator.hasNext()) {
                String key = (String)iterator.next(); // String LowerName
                File file = (File)Map_directory.get(key);
                List_sort.add(file);
            }
            iterator = List_file.iterator();
            while (iterator.hasNext()) {
                String key = (String)iterator.next(); // String LowerName
                File file = (File)Map_file.get(key);
                List_sort.add(file);
            }

            files = List_sort.toArray(new File[List_sort.size()]);
        } else {
            files = null;
        }

        return files;
    }

    public void setCallBack(IBrowserItemCallBack call) {
        iCallBack = call;

    }

    /**
     * Returns every path stored with true. Unticking removes the key, so all stored values are
     * true. The order follows HashMap iteration, not the display order, and the list is empty
     * before any initialize has built an adapter.
     */
    public List<String> Finish() {

        List<String> selects = new ArrayList<String>();

        if (Adapter != null && Adapter.isCheckedMap != null) {
            Iterator iterator = Adapter.isCheckedMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                boolean check = (Boolean) entry.getValue();
                if (check) {
                    selects.add(key);
                }
            }
        }
        return selects;
    }

    /**
     * The outer callback runs first, then the view reloads with the clicked path. A directory
     * replaces the grid with its contents, while a file path fails the isDirectory check in
     * initialize and leaves the grid as it is.
     */
    @Override
    public void OnItemClick(boolean IsDirectory, String item, String name) {
        if (iCallBack != null) {
            iCallBack.OnItemClick(IsDirectory, item, name);
        }

        initialize(item);
    }

    @Override
    public void OnCheckBoxChange(boolean check, String path, String name) {
        if (iCallBack != null) {
            iCallBack.OnCheckBoxChange(check, path, name);
        }
    }

    @Override
    public void OnFinished(List<String> filenames) {

    }

    /**
     * Per-row model built fresh on every bind; prepare fills the file facts and bindView fills the
     * view fields.
     */
    public class FileItem {
        public Drawable icon;
        public String name;
        public String fullname;
        public boolean isDirectory;
        public boolean isFile;
        public CheckBox vCheck;
        public TextView vName;
        public ImageView vIcon;
        public boolean isExist;
        public RelativeLayout touch_layout;
        public LinearLayout check_layout;

        public FileItem(File file) {
            prepare(file);
        }

        public FileItem(String file) {
            File f = new File(file);
            prepare(f);
        }

        /**
         * A null file leaves every field at its default. A path that does not exist keeps its full
         * path but gets an empty name and no icon. getResources here belongs to the enclosing
         * view.
         */
        private void prepare(File file) {
            if (file != null) {
                fullname = file.getPath();
                name = "";
                icon = null;
                isDirectory = false;
                isExist = file.exists();
                isFile = false;
                if (isExist) {
                    name = file.getName();
                    isDirectory = file.isDirectory();
                    isFile = file.isFile();
                    if (isDirectory) {
                        icon = getResources().getDrawable(
                                R.drawable.share_file_selest_ic_fi);
                    } else if (isFile) {
                        icon = getResources().getDrawable(
                                R.drawable.share_file_selest_ic);
                    }
                }
            }
        }
    }

    public class FileBrowsweAdapter extends CursorAdapter {

        private IBrowserItemCallBack iCallBack;
        public boolean IgnoreDirectory = false;
        public boolean IsMultiSelect = false;
        /**
         * Keys are full paths, and a key is present only while that entry is ticked, so lookups
         * use containsKey rather than the stored value.
         */
        public HashMap<String, Boolean> isCheckedMap = new HashMap<String, Boolean>();

        public FileBrowsweAdapter(Context context, Cursor c) {
            super(context, c);
        }

        public FileBrowsweAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        public FileBrowsweAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        public void setCallBack(IBrowserItemCallBack callback) {
            iCallBack = callback;
        }

        /**
         * Toggles the item's path in isCheckedMap. In single-select mode, ticking first replaces
         * the map with a new empty one, so it then holds only this path. The callback receives the
         * checkbox state after the toggle.
         */
        private void changeCheckBox(final FileItem item){
            item.vCheck.setChecked(false);
            if (!isCheckedMap.containsKey(item.fullname)) {
                if (!IsMultiSelect) {
                    isCheckedMap = new HashMap<String, Boolean>();
                }
                isCheckedMap.put(item.fullname, true);
                item.vCheck.setChecked(true);
            } else {
                isCheckedMap.remove(item.fullname);
                item.vCheck.setChecked(false);
            }
            if (iCallBack != null) {
                iCallBack.OnCheckBoxChange(item.vCheck.isChecked(),
                        item.fullname, item.name);
            }
        }

        /**
         * Row views are recycled, so the checked state, every listener and the tick area's
         * visibility are set again on each bind rather than once in newView.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            String filepath = cursor.getString(cursor.getColumnIndex("FilePath"));

            final FileItem item = new FileItem(filepath);

            if (isCheckedMap.containsKey(filepath)) {
                isCheckedMap.put(filepath,true);
            }

            item.vCheck = (CheckBox) view.findViewById(R.file_select_item.target_checkbox);
            item.vIcon = (ImageView) view.findViewById(R.file_select_item.target_icon);
            item.vName = (TextView) view.findViewById(R.file_select_item.target_name);
            item.check_layout = (LinearLayout) view.findViewById(R.file_select_item.target_checkbox_layout);
            item.touch_layout = (RelativeLayout) view.findViewById(R.file_select_item.target_touch_layout);

            // Even positions get the slightly darker grey, e.g. rows 0 and 2 use 224 while row 1
            // keeps 228, giving alternating stripes.
            view.setBackgroundColor(Color.rgb(228, 228, 228));
            if (cursor.getPosition() % 2 == 0) {
                view.setBackgroundColor(Color.rgb(224, 224, 224));
            }

            item.vIcon.setImageDrawable(item.icon);
            item.vName.setText(item.name);
            // Tapping the name or the row's touch area reports an item click; tapping the checkbox
            // or its surrounding layout toggles the tick through changeCheckBox.
            item.vName.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (iCallBack != null) {
                        iCallBack.OnItemClick(item.isDirectory, item.fullname,
                                item.name);
                    }

                }
            });

            item.vCheck.setChecked(false);
            if (isCheckedMap.containsKey(item.fullname)){
                item.vCheck.setChecked(true);
            }

            item.vCheck.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeCheckBox(item);
                }
            });

            item.check_layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeCheckBox(item);
                }
            });

            item.touch_layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (iCallBack != null) {
                        iCallBack.OnItemClick(item.isDirectory, item.fullname,
                                item.name);
                    }
                }
            });

            // With IgnoreDirectory set, directories have their tick area hidden; files always show
            // it.
            if (IgnoreDirectory && item.isDirectory) {
                item.check_layout.setVisibility(GONE);
            } else {
                item.check_layout.setVisibility(VISIBLE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated with attachToRoot false so the parent's layout params apply while the grid
            // itself adds the row.
            LinearLayout component = (LinearLayout) LayoutInflater.from(context)
                    .inflate(R.layout.file_select_item, parent, false);
            return component;
        }
    }

}
