/*
 * Holds the database name, version and schema for the calendar and moon tables, plus the fixed
 * queries run against them. DATABASE_TABLES lists the CREATE statements in the order they are to
 * be run.
 */
package lannelia.selvilio.database;

public interface DatabaseConstants {
    int DATABASE_VERSION = 1;
    String DATABASE_NAME = "TELUGU_CALENDAR";

    String TABLENAME_CALENDAR = "TELUGU_CALENDAR";

    /**
     * Every column is TEXT and there is no primary or unique key, so rows are not de-duplicated by
     * the schema.
     */
    String CREATE_TABLE_CALENDAR = "CREATE TABLE " + TABLENAME_CALENDAR + "(" +
            Calendar_Details.CALENDAR_DATE + " TEXT , " +
            Calendar_Details.CALENDAR_DAY + " TEXT , " +
            Calendar_Details.CALENDAR_THIDHI + " TEXT , " +
            Calendar_Details.CALENDAR_NAKSHATRAM + " TEXT , " +
            Calendar_Details.CALENDAR_VARJAYAMU + " TEXT , " +
            Calendar_Details.CALENDAR_DURMURTAMU + " TEXT , " +
            Calendar_Details.CALENDAR_SHUBHASAMAYAMU + " TEXT , " +
            Calendar_Details.CALENDAR_YEAR_NAME + " TEXT" + ");";


    String TABLENAME_MOON_DETAILS = "MOON_DETAILS";

    String CREATE_TABLE_MOON_DETAILS = "CREATE TABLE " + TABLENAME_MOON_DETAILS + "(" +
            Moon_Details.PURNAMI + " TEXT , " +
            Moon_Details.AMAVASYA + " TEXT" + ");";

    /**
     * When passed to DatabaseMgr as its tables, these statements run in this order inside
     * onCreate.
     */
    String[] DATABASE_TABLES = {CREATE_TABLE_CALENDAR, CREATE_TABLE_MOON_DETAILS};

    String GET_ALL_DATA = "SELECT * FROM " + TABLENAME_CALENDAR;

    /**
     * Reads only the amavasya column; purnami is not selected here.
     */
    String GET_MOON_DATA = "SELECT " + Moon_Details.AMAVASYA + " FROM " + TABLENAME_MOON_DETAILS;

    /**
     * Matches rows whose Date text equals the quoted '~' exactly; the value is part of the SQL
     * text, not a bind argument.
     */
    String GET_SELECTED_DATE_DATA = "SELECT * FROM " + TABLENAME_CALENDAR + " WHERE "
            + Calendar_Details.CALENDAR_DATE + " ='~'";

    interface Calendar_Details {
        String CALENDAR_DATE = "Date";
        String CALENDAR_DAY = "Day";
        String CALENDAR_THIDHI = "Thidhi";
        String CALENDAR_NAKSHATRAM = "Nakshatram";
        String CALENDAR_VARJAYAMU = "Varjayamu";
        String CALENDAR_DURMURTAMU = "Durmurtamu";
        String CALENDAR_SHUBHASAMAYAMU = "Shubhasamayamu";
        String CALENDAR_YEAR_NAME = "YearName";
    }

    interface Moon_Details {
        String PURNAMI = "purnami";
        String AMAVASYA = "amavasya";
    }
}
