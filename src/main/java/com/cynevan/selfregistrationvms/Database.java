/*
 * Wraps every read and write of the app's local tables in calls through the content resolver to
 * URIs defined by DatabaseContentProvider, so callers only pass a Context. The cache table works
 * as a key-value store: each row has a Type key and a Value string, and most writers delete by
 * Type before inserting so that a key keeps one row. A long value can be split across four cache
 * keys and later read back and removed in one call. The lookup tables (destinations, visitor
 * types, purposes, passes, question sets, questions, host departments, hosts) are synced one
 * record at a time by ID, and their readers return only rows whose Status is Active.
 */
package com.cynevan.selfregistrationvms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds only static helpers and no fields; each query opens its own cursor and closes it before
 * the method returns.
 */
public class Database {

    //-----------------------Cache--------------------------
    static String getCache(Context context, String type) {
        // Returns the empty string rather than null when no row has this Type or the resolver
        // gives no cursor; if several rows match, only the first is read.
        String value = "";
        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.CACHE_URI, new String[]{"Value"}, "Type = ?", new String[]{type}, null);
        if(rs != null) {
            if (rs.moveToNext()) {
                value = rs.getString(0);
            }
            rs.close();
        }
        return value;
    }
    static void insertToCache(Context context, String type, String value) {
        // Deleting every row with this Type before inserting keeps the key to a single row, so
        // getCache reads the new value and not an older duplicate.
        context.getContentResolver().delete(DatabaseContentProvider.CACHE_URI, "Type = ?", new String[]{type});
        ContentValues values = new ContentValues();
        values.put("Type", type);
        values.put("Value", value);
        context.getContentResolver().insert(DatabaseContentProvider.CACHE_URI, values);
    }
    /**
     * Issues only an update, with no delete or insert, and discards the affected-row count, so the
     * caller cannot tell whether a row for this Type was there to change.
     */
    static void updateCache(Context context, String type, String value) {
        ContentValues values = new ContentValues();
        values.put("Type", type);
        values.put("Value", value);
        context.getContentResolver().update(DatabaseContentProvider.CACHE_URI, values, "Type = ?", new String[]{type});
    }
    static String getLastSync(Context context) {
        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.CACHE_URI, new String[]{"Value"}, "Type = ?", new String[]{"LastSync"}, null);
        // Unlike getCache, this starts from null, so a missing LastSync row comes back as null and
        // not as an empty string.
        String result = null;
        if (rs != null) {
            if (rs.moveToNext()) {
                result = rs.getString(0);
            }
            rs.close();
        }
        return result;
    }
    static void insertOrUpdateToCacheInMultiplePart(Context context, String type, String value) {
        // All four keys are cleared first so that a value stored whole under type leaves no pieces
        // of an older split value behind for removeFromCacheInMultiplePart to append. A null value
        // throws at length() after these deletes have run.
        context.getContentResolver().delete(DatabaseContentProvider.CACHE_URI, "Type = ?", new String[]{type});
        context.getContentResolver().delete(DatabaseContentProvider.CACHE_URI, "Type = ?", new String[]{type + "2"});
        context.getContentResolver().delete(DatabaseContentProvider.CACHE_URI, "Type = ?", new String[]{type + "3"});
        context.getContentResolver().delete(DatabaseContentProvider.CACHE_URI, "Type = ?", new String[]{type + "4"});

        //Insert
        int configLength = value.length();
        // Only values of four or more characters are split; shorter ones are stored whole under
        // type. Example: length 10 splits 5 and 5, then each half splits 2 and 3, giving pieces of
        // 2, 3, 2 and 3 characters.
        if(configLength >= 2) {
            // Integer division gives the extra character of an odd length to the second half, e.g.
            // length 7 gives halves of 3 and 4.
            int seaparator1 = configLength/2;
            String value1 = value.substring(0, seaparator1);
            String value2 = value.substring(seaparator1);

            if(configLength >= 4) {
                // Each half has at least two characters here, so splitting again never yields an
                // empty piece; length 4 gives four single characters and length 5 gives 1, 1, 1,
                // 2.
                int seaparator2 = value1.length()/2;
                String value11 = value1.substring(0, seaparator2);
                String value12 = value1.substring(seaparator2);

                int seaparator3 = value2.length()/2;
                String value21 = value2.substring(0, seaparator3);
                String value22 = value2.substring(seaparator3);

                // The key order matters: removeFromCacheInMultiplePart concatenates type,
                // type+"2", type+"3" and type+"4" in this order, which rebuilds the original
                // string exactly.
                insertCacheInMutiplePart(context, type, value11);
                insertCacheInMutiplePart(context, type + "2", value12);
                insertCacheInMutiplePart(context, type + "3", value21);
                insertCacheInMutiplePart(context, type + "4", value22);
            } else {
                // Reached for lengths 2 and 3; only the base key is written, and the other three
                // keys were deleted above, so reading back returns the value unchanged.
                insertCacheInMutiplePart(context, type, value);
            }
        } else {
            // Covers lengths 0 and 1; an empty string is still stored as a row with an empty
            // Value.
            insertCacheInMutiplePart(context, type, value);
        }
    }
    /**
     * A plain insert with no delete; it relies on the caller having cleared all four keys
     * beforehand.
     */
    private static void insertCacheInMutiplePart(Context context, String type, String value) {
        ContentValues values = new ContentValues();
        values.put("Type", type);
        values.put("Value", value);
        context.getContentResolver().insert(DatabaseContentProvider.CACHE_URI, values);
    }
    /**
     * Reads and then deletes the split value, so the stored value is consumed and a second call
     * returns the empty string. A missing piece adds nothing, so a value stored whole under type
     * comes back intact, and with no pieces at all the result is empty.
     */
    static String removeFromCacheInMultiplePart(Context context, String type) {
        String retValue = "";
        //Partition 1
        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.CACHE_URI, new String[]{"Value"}, "Type = ?", new String[]{type}, null);
        if(rs != null) {
            if (rs.moveToNext()) {
                retValue = retValue + rs.getString(0);
            }
            rs.close();
        }

        //Partition 2
        rs = context.getContentResolver().query(DatabaseContentProvider.CACHE_URI, new String[]{"Value"}, "Type = ?", new String[]{type + "2"}, null);
        // The cursor from the previous part was already closed, so reusing the variable leaks
        // nothing.
        if(rs != null) {
            if (rs.moveToNext()) {
                retValue = retValue + rs.getString(0);
            }
            rs.close();
        }

        //Partition 3
        rs = context.getContentResolver().query(DatabaseContentProvider.CACHE_URI, new String[]{"Value"}, "Type = ?", new String[]{type + "3"}, null);
        if(rs != null) {
            if (rs.moveToNext()) {
                retValue = retValue + rs.getString(0);
            }
            rs.close();
        }

        //Partition 4
        rs = context.getContentResolver().query(DatabaseContentProvider.CACHE_URI, new String[]{"Value"}, "Type = ?", new String[]{type + "4"}, null);
        if(rs != null) {
            if(rs.moveToNext()) {
                retValue = retValue + rs.getString(0);
            }
            rs.close();
        }

        //Remove
        context.getContentResolver().delete(DatabaseContentProvider.CACHE_URI, "Type = ?", new String[]{type});
        // These deletes run only after all four reads, so the concatenated value is complete
        // before any piece is removed.
        context.getContentResolver().delete(DatabaseContentProvider.CACHE_URI, "Type = ?", new String[]{type + "2"});
        context.getContentResolver().delete(DatabaseContentProvider.CACHE_URI, "Type = ?", new String[]{type + "3"});
        context.getContentResolver().delete(DatabaseContentProvider.CACHE_URI, "Type = ?", new String[]{type + "4"});
        return retValue;
    }
    static String getConfigCode(Context context) {
        String configCode = "";
        // Reads the ConfigCode key written by UpdateConfigCode; the empty string means no row
        // exists.
        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.CACHE_URI, new String[]{"Value"}, "Type = ?", new String[]{"ConfigCode"}, null);
        if(rs != null) {
            if (rs.moveToNext()) {
                configCode = rs.getString(0);
            }
            rs.close();
        }
        return configCode;
    }
    static String getConfigCodeStatus(Context context) {
        String configCodeStatus = "";
        // The status lives under the ValidConfigCode key, the same key UpdateConfigCodeStatus
        // changes.
        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.CACHE_URI, new String[]{"Value"}, "Type = ?", new String[]{"ValidConfigCode"}, null);
        if(rs != null) {
            if (rs.moveToNext()) {
                configCodeStatus = rs.getString(0);
            }
            rs.close();
        }
        return configCodeStatus;
    }
    static String getAppStatus(Context context) {
        String appStatus = "";
        // The app status is kept under the key Valid and written by UpdateAppStatus.
        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.CACHE_URI, new String[]{"Value"}, "Type = ?", new String[]{"Valid"}, null);
        if(rs != null) {
            if (rs.moveToNext()) {
                appStatus = rs.getString(0);
            }
            rs.close();
        }
        return appStatus;
    }
    static int getCompanyUid(Context context) {
        // Returns 0 when no CompanyUID row exists, which callers cannot tell apart from a stored
        // zero; UpdateCompanyUID stores the value as a string and it is read back here with
        // getInt.
        int companyUid = 0;
        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.CACHE_URI, new String[]{"Value"}, "Type = ?", new String[]{"CompanyUID"}, null);
        if (rs != null) {
            if(rs.moveToNext()) {
                companyUid = rs.getInt(0);
            }
            rs.close();
        }
        return companyUid;
    }
    static String getApiKey(Context context){
        String apiKey = "";
        // Returns the empty string when no ApiKey row exists.
        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.CACHE_URI, new String[]{"Value"}, "Type = ?", new String[]{"ApiKey"}, null);
        if(rs != null) {
            if (rs.moveToNext()) {
                apiKey = rs.getString(0);
            }
            rs.close();
        }
        return apiKey;
    }
    static String getCompanyLogo(Context context) {
        String cLogo = "";
        // Reads the CompanyLogo key, whose value UpdateCompanyLogo receives as a logo URL.
        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.CACHE_URI, new String[]{"Value"}, "Type = ?", new String[]{"CompanyLogo"}, null);
        if(rs != null) {
            if (rs.moveToNext()) {
                cLogo = rs.getString(0);
            }
            rs.close();
        }
        return cLogo;
    }
    static String getQuestionSetId(Context context) {
        String qSetId = "";
        // The question set ID is kept and returned as a string, defaulting to empty.
        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.CACHE_URI, new String[]{"Value"}, "Type = ?", new String[]{"QuestionSetID"}, null);
        if(rs != null) {
            if (rs.moveToNext()) {
                qSetId = rs.getString(0);
            }
            rs.close();
        }
        return qSetId;
    }
    static String getTermsConditions(Context context) {
        String tc = "";
        // Reads the TermsConditions key, returning the empty string when it is absent.
        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.CACHE_URI, new String[]{"Value"}, "Type = ?", new String[]{"TermsConditions"}, null);
        if(rs != null) {
            if (rs.moveToNext()) {
                tc = rs.getString(0);
            }
            rs.close();
        }
        return tc;
    }

    static Uri UpdateLastSync(Context context) {
        // The current local time is formatted as a 14-digit yyyyMMddHHmmss string, so comparing
        // two stamps as text matches their time order; the fixed locale keeps the output
        // independent of the device's language settings.
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        String sqlDate = sdf.format(currentTime);
        // Delete before insert keeps a single LastSync row; the method returns the Uri the
        // provider gives for the new row.
        context.getContentResolver().delete(DatabaseContentProvider.CACHE_URI, "Type = ?", new String[]{"LastSync"});

        ContentValues values = new ContentValues();
        values.put("Type", "LastSync");
        values.put("Value", sqlDate);

        return context.getContentResolver().insert(DatabaseContentProvider.CACHE_URI, values);
    }
    /**
     * Issues only an update, never an insert, so creating the ConfigCode row is left to an earlier
     * insert such as insertToCache; the return is the number of rows the provider reports as
     * changed.
     */
    static int UpdateConfigCode(Context context, String configCode) {
        ContentValues values = new ContentValues();
        values.put("Type", "ConfigCode");
        values.put("Value", configCode);
        return context.getContentResolver().update(DatabaseContentProvider.CACHE_URI, values, "Type = ?", new String[]{"ConfigCode"});
    }
    /**
     * Same update-only pattern as UpdateConfigCode, for the ValidConfigCode key read by
     * getConfigCodeStatus.
     */
    static int UpdateConfigCodeStatus(Context context, String status) {
        ContentValues values = new ContentValues();
        values.put("Type", "ValidConfigCode");
        values.put("Value", status);
        return context.getContentResolver().update(DatabaseContentProvider.CACHE_URI, values, "Type = ?", new String[]{"ValidConfigCode"});
    }
    /**
     * Update-only writer for the Valid key read by getAppStatus.
     */
    static int UpdateAppStatus(Context context, String isValid){
        ContentValues values = new ContentValues();
        values.put("Type", "Valid");
        values.put("Value", isValid);
        return context.getContentResolver().update(DatabaseContentProvider.CACHE_URI, values, "Type = ?", new String[]{"Valid"});
    }
    /**
     * The UID arrives as a string and is stored as such, though getCompanyUid reads it with
     * getInt.
     */
    static int UpdateCompanyUID(Context context, String value) {
        ContentValues values = new ContentValues();
        values.put("Type", "CompanyUID");
        values.put("Value", value);
        return context.getContentResolver().update(DatabaseContentProvider.CACHE_URI, values, "Type = ?", new String[]{"CompanyUID"});
    }
    /**
     * Update-only writer for the ApiKey key read by getApiKey.
     */
    static int UpdateApiKey(Context context, String apiKey) {
        ContentValues values = new ContentValues();
        values.put("Type", "ApiKey");
        values.put("Value", apiKey);
        return context.getContentResolver().update(DatabaseContentProvider.CACHE_URI, values, "Type = ?", new String[]{"ApiKey"});
    }
    /**
     * Update-only writer for the QuestionSetID key read by getQuestionSetId.
     */
    static int UpdateQuestionSetID(Context context, String qSetID) {
        ContentValues values = new ContentValues();
        values.put("Type", "QuestionSetID");
        values.put("Value", qSetID);
        return context.getContentResolver().update(DatabaseContentProvider.CACHE_URI, values, "Type = ?", new String[]{"QuestionSetID"});
    }
    /**
     * Update-only writer for the CompanyLogo key read by getCompanyLogo.
     */
    static int UpdateCompanyLogo(Context context, String logoUrl) {
        ContentValues values = new ContentValues();
        values.put("Type", "CompanyLogo");
        values.put("Value", logoUrl);
        return context.getContentResolver().update(DatabaseContentProvider.CACHE_URI, values, "Type = ?", new String[]{"CompanyLogo"});
    }
    /**
     * Update-only writer for the TermsConditions key read by getTermsConditions.
     */
    static int UpdateTermsConditions(Context context, String value) {
        ContentValues values = new ContentValues();
        values.put("Type", "TermsConditions");
        values.put("Value", value);
        return context.getContentResolver().update(DatabaseContentProvider.CACHE_URI, values, "Type = ?", new String[]{"TermsConditions"});
    }
    //-------------Table----------------------
    static Uri replaceOrInsertDestination(Context context, int companyId, String name, String status) {
        // Deleting by ID first makes a re-synced record replace the old row instead of adding a
        // duplicate; the ID is matched as its decimal string. A null status throws only after this
        // delete has run.
        context.getContentResolver().delete(DatabaseContentProvider.DEST_COMPANY_URI, "ID = ?", new String[]{companyId + ""});
        // The case-sensitive status "Delete" stops after the removal and returns Uri.EMPTY; any
        // other status reinserts the record and returns the provider's Uri.
        if(status.equals("Delete")) {
            return Uri.EMPTY;
        } else {
            ContentValues values = new ContentValues();
            values.put("ID", companyId);
            values.put("Name", name);
            values.put("Status", status);
            return context.getContentResolver().insert(DatabaseContentProvider.DEST_COMPANY_URI, values);
        }
    }
    static Uri replaceOrInsertVisitorType(Context context, int typeId, String name, String status) {
        // Same delete-then-reinsert sync as replaceOrInsertDestination, for visitor types read by
        // getTypes.
        context.getContentResolver().delete(DatabaseContentProvider.VISITOR_TYPE_URI, "ID = ?", new String[]{typeId + ""});
        if(status.equals("Delete")) {
            return Uri.EMPTY;
        } else {
            ContentValues values = new ContentValues();
            values.put("ID", typeId);
            values.put("Name", name);
            values.put("Status", status);
            return context.getContentResolver().insert(DatabaseContentProvider.VISITOR_TYPE_URI, values);
        }
    }
    static Uri replaceOrInsertPurpose(Context context, int purposeId, String name, String status) {
        // Same sync pattern for purposes, read back by getPurposes.
        context.getContentResolver().delete(DatabaseContentProvider.PURPOSE_URI, "ID = ?", new String[]{purposeId + ""});
        if(status.equals("Delete")) {
            return Uri.EMPTY;
        } else {
            ContentValues values = new ContentValues();
            values.put("ID", purposeId);
            values.put("Name", name);
            values.put("Status", status);
            return context.getContentResolver().insert(DatabaseContentProvider.PURPOSE_URI, values);
        }
    }
    static Uri replaceOrInsertVisitorCard(Context context, int passId, String passCode, String status) {
        // Same sync pattern for passes; PassCode is stored as given, while checkPassId and
        // getPassId match against a trimmed code.
        context.getContentResolver().delete(DatabaseContentProvider.PASS_URI, "ID = ?", new String[]{passId + ""});
        if(status.equals("Delete")) {
            return Uri.EMPTY;
        } else {
            ContentValues values = new ContentValues();
            values.put("ID", passId);
            values.put("PassCode", passCode);
            values.put("Status", status);
            return context.getContentResolver().insert(DatabaseContentProvider.PASS_URI, values);
        }
    }
    static Uri replaceOrInsertQuestionSet(Context context, int setId, String name, String status) {
        // Same sync pattern for question sets.
        context.getContentResolver().delete(DatabaseContentProvider.QUESTION_SET_URI, "ID = ?", new String[]{setId + ""});
        if(status.equals("Delete")) {
            return Uri.EMPTY;
        } else {
            ContentValues values = new ContentValues();
            values.put("ID", setId);
            values.put("Name", name);
            values.put("Status", status);
            return context.getContentResolver().insert(DatabaseContentProvider.QUESTION_SET_URI, values);
        }
    }
    static Uri replaceOrInsertQuestion(Context context, int qId, String question, int seq, int qSetId, int typeId, String answerSet, String status) {
        // Same sync pattern for questions; answerSet goes into the Selection column, and Seq,
        // SetID and TypeID are stored as integers.
        context.getContentResolver().delete(DatabaseContentProvider.QUESTION_URI, "ID = ?", new String[]{qId + ""});
        if(status.equals("Delete")) {
            return Uri.EMPTY;
        } else {
            ContentValues values = new ContentValues();
            values.put("ID", qId);
            values.put("Question", question);
            values.put("Seq", seq);
            values.put("SetID", qSetId);
            values.put("TypeID", typeId);
            values.put("Selection", answerSet);
            values.put("Status", status);
            return context.getContentResolver().insert(DatabaseContentProvider.QUESTION_URI, values);
        }
    }
    static Uri replaceOrInsertHostDept(Context context, int hostDeptId, String name, String status) {
        // Same sync pattern for host departments, read by getHostDept.
        context.getContentResolver().delete(DatabaseContentProvider.HOSTDEPT_URI, "ID = ?", new String[]{hostDeptId + ""});
        if(status.equals("Delete")) {
            return Uri.EMPTY;
        } else {
            ContentValues values = new ContentValues();
            values.put("ID", hostDeptId);
            values.put("Name", name);
            values.put("Status", status);
            return context.getContentResolver().insert(DatabaseContentProvider.HOSTDEPT_URI, values);
        }
    }
    static Uri replaceOrInsertHost(Context context, int hostId, String name, String status) {
        // Same sync pattern for hosts, read by getHost.
        context.getContentResolver().delete(DatabaseContentProvider.HOST_URI, "ID = ?", new String[]{hostId + ""});
        if(status.equals("Delete")) {
            return Uri.EMPTY;
        } else {
            ContentValues values = new ContentValues();
            values.put("ID", hostId);
            values.put("Name", name);
            values.put("Status", status);
            return context.getContentResolver().insert(DatabaseContentProvider.HOST_URI, values);
        }
    }

    /**
     * Returns two parallel lists: index 0 holds the IDs as strings and index 1 the names, aligned
     * by position in cursor order. Only Active rows are included, and both lists are empty when
     * none match or no cursor is returned.
     */
    static ArrayList<ArrayList<String>> getTypes(Context context) {
        ArrayList<ArrayList<String>> datas =  new ArrayList<>();
        ArrayList<String> key = new ArrayList<>();
        ArrayList<String> value = new ArrayList<>();

        // Column 0 is read as the ID and column 1 as the name.
        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.VISITOR_TYPE_URI, new String[]{"ID, Name"}, "Status = ?", new String[]{"Active"}, null);
        if(rs != null) {
            while (rs.moveToNext()) {
                key.add(rs.getString(0));
                value.add(rs.getString(1));
            }
            rs.close();
        }

        datas.add(key);
        datas.add(value);
        return datas;
    }
    /**
     * Same two-list shape as getTypes, for Active destinations.
     */
    static ArrayList<ArrayList<String>> getDestinations(Context context) {
        ArrayList<ArrayList<String>> datas =  new ArrayList<>();
        ArrayList<String> key = new ArrayList<>();
        ArrayList<String> value = new ArrayList<>();

        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.DEST_COMPANY_URI, new String[]{"ID, Name"}, "Status = ?", new String[]{"Active"}, null);
        if(rs != null) {
            while (rs.moveToNext()) {
                key.add(rs.getString(0));
                value.add(rs.getString(1));
            }
            rs.close();
        }

        datas.add(key);
        datas.add(value);
        return datas;
    }
    /**
     * Same two-list shape as getTypes, for Active purposes.
     */
    static ArrayList<ArrayList<String>> getPurposes(Context context) {
        ArrayList<ArrayList<String>> datas =  new ArrayList<>();
        ArrayList<String> key = new ArrayList<>();
        ArrayList<String> value = new ArrayList<>();

        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.PURPOSE_URI, new String[]{"ID, Name"}, "Status = ?", new String[]{"Active"}, null);
        if(rs != null) {
            while (rs.moveToNext()) {
                key.add(rs.getString(0));
                value.add(rs.getString(1));
            }
            rs.close();
        }

        datas.add(key);
        datas.add(value);
        return datas;
    }
    /**
     * Trims the code before matching and uses only the row count, without moving the cursor; any
     * count above zero means true. The Active filter is written into the selection, and a null
     * passCode throws.
     */
    static boolean checkPassId(Context context, String passCode) {
        boolean isExists = false;
        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.PASS_URI, new String[]{"ID"}, "PassCode = ? AND Status = 'Active'", new String[]{passCode.trim()}, null);
        if(rs != null) {
            if(rs.getCount() > 0) {
                isExists = true;
            }
            rs.close();
        }
        return isExists;
    }
    /**
     * Returns the ID of the first Active pass with this code, or 0 when none matches; checkPassId
     * answers whether a match exists at all.
     */
    static int getPassId(Context context, String passCode) {
        int id = 0;
        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.PASS_URI, new String[]{"ID"}, "PassCode = ? AND Status = 'Active'", new String[]{passCode.trim()}, null);
        if(rs != null) {
            if(rs.moveToNext()) {
                id = rs.getInt(0);
            }
            rs.close();
        }
        return id;
    }
    /**
     * Same two-list shape as getTypes, for Active host departments.
     */
    static ArrayList<ArrayList<String>> getHostDept(Context context) {
        ArrayList<ArrayList<String>> datas =  new ArrayList<>();
        ArrayList<String> key = new ArrayList<>();
        ArrayList<String> value = new ArrayList<>();

        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.HOSTDEPT_URI, new String[]{"ID, Name"}, "Status = ?", new String[]{"Active"}, null);
        if(rs != null) {
            while (rs.moveToNext()) {
                key.add(rs.getString(0));
                value.add(rs.getString(1));
            }
            rs.close();
        }

        datas.add(key);
        datas.add(value);
        return datas;
    }
    /**
     * Same two-list shape as getTypes, for Active hosts.
     */
    static ArrayList<ArrayList<String>> getHost(Context context) {
        ArrayList<ArrayList<String>> datas =  new ArrayList<>();
        ArrayList<String> key = new ArrayList<>();
        ArrayList<String> value = new ArrayList<>();

        Cursor rs = context.getContentResolver().query(DatabaseContentProvider.HOST_URI, new String[]{"ID, Name"}, "Status = ?", new String[]{"Active"}, null);
        if(rs != null) {
            while (rs.moveToNext()) {
                key.add(rs.getString(0));
                value.add(rs.getString(1));
            }
            rs.close();
        }

        datas.add(key);
        datas.add(value);
        return datas;
    }
}
