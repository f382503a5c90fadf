package com.nordero.chat.DataBase;

/**
 * DB_VERSION is the top directory for all stored data. Changing it leaves existing data
 * unreachable.
 */
public class DataBaseFile {

    //region static

    public static final String DB_VERSION = "dbf_ver_1";

    //endregion
}
