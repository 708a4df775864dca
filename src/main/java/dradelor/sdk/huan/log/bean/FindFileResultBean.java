package dradelor.sdk.huan.log.bean;

import java.util.ArrayList;

/**
 * Dates that have a log file, dates that have none, and the files found.
 */
public class FindFileResultBean {
    public ArrayList<String> findDates = new ArrayList<>();
    public ArrayList<String> emptyDates = new ArrayList<>();
    public ArrayList<String> filePaths;
}
