/*
 * Reads GBK text line by line into rows, each line cut to what follows its first ':' and split on
 * '-'. For example, "3:1-2-3" becomes {"1", "2", "3"}, and a line with no ':' is split whole.
 */
package com.renralin.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class RecordParser {
    public RecordParser() {
    }

    public ArrayList<String[]> rows = new ArrayList<>();

    public void parse(InputStream is) throws IOException {
        // Rows from an earlier parse are dropped first; the caller's stream is closed once reading
        // ends.
        clear();
        InputStreamReader inputStreamReader = new InputStreamReader(is, "GBK");
        BufferedReader reader = new BufferedReader(inputStreamReader);
        String line;
        while ((line = reader.readLine()) != null) {
            line=line.substring(line.indexOf(':')+1);
            rows.add(line.split("-"));
        }
        reader.close();
        inputStreamReader.close();
        is.close();
    }

    private void clear() {
        rows.clear();
    }
}
