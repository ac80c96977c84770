/*
 * Builds a cursor of dialling codes and country names from two parallel string-array resources,
 * sorted by code and narrowed by an optional filter. The constructor reads and sorts the data
 * once. loadInBackground then splits each sorted key back into a code and a name and adds the
 * matching rows to a MatrixCursor.
 */
package com.bralaro.register;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.support.v4.content.AsyncTaskLoader;

import com.bralaro.qplatform.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class CountryCodeLoader extends AsyncTaskLoader<Cursor> {

    public static final String COUNTRY_CODE_COLUMN = "code";
    public static final String COUNTRY_NAME_COLUMN = "name";

    private String filterString;
    /**
     * The key is the padded code followed by the name, and the value is the name alone. The name's
     * length is needed later to cut the key apart, and a pair with the same code and the same name
     * gives only one entry.
     */
    private Map<String, String> code_map = new HashMap<String, String>();
    private ArrayList<String> code_sorted_list;
    private static final String[] cloumns = new String[]
    {
        BaseColumns._ID, COUNTRY_CODE_COLUMN, COUNTRY_NAME_COLUMN
    };
    Context context;

    public CountryCodeLoader(Context ctx) {
        super(ctx);
        context = ctx;
        setFilterString(filterString);
        
        String[] code_array = context.getResources().getStringArray(R.array.country_Code_array);
        String[] name_array = context.getResources().getStringArray(R.array.country_array);
        for (int i = 0; i < code_array.length; i++)
        {
            // Right-aligns the code in 20 characters so the string sort orders codes numerically:
            // 19 spaces then "7" sorts before 18 spaces then "44", because a space sorts below any
            // digit.
            String num_format = String.format(Locale.US, "%20s", code_array[i]);
            code_map.put(num_format + name_array[i], name_array[i]);
        }

        code_sorted_list = new ArrayList<String>(code_map.keySet());
        Collections.sort(code_sorted_list);
    }

    @Override
    public Cursor loadInBackground() {

        MatrixCursor matrixCursor = new MatrixCursor(cloumns);
        String code;
        String name;
        // The _id column takes the index into the full sorted list, so filtered rows keep their
        // original numbers instead of running 0, 1, 2.
        for (int i = 0; i < code_sorted_list.size(); i++) {
            code = code_sorted_list.get(i);
            name = code_map.get(code);
            // Cuts the name's length off the end of the key, then trims the padding, so 18 spaces
            // + "44" + name gives back "44".
            code = code.substring(0, code.length() - name.length()).trim();
            if (!getFilterString().isEmpty())
            {
                // A code matches on a plain substring. A name matches without regard to case, with
                // both sides lowered using the US locale.
                if (code.contains(getFilterString()) ||
                        name.toLowerCase(Locale.US).contains(getFilterString().toLowerCase(Locale.US)))
                matrixCursor.addRow(new Object[]
                {
                    i, code, name
                });
            }
            else
            {
                matrixCursor.addRow(new Object[]
                {
                    i, code, name
                });
            }
        }

        return matrixCursor;
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }
}
