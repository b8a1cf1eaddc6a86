/*
 * Keeps a single-column table of achievement ids in a local database, which the achievement
 * requests use to hold unlocks until the server answers. stringList turns the table into text for
 * request URLs; the other methods clear, insert or delete rows and log how long each took.
 */
package com.jalvedex.social;

import com.jalvedex.game.database.Database;
import com.jalvedex.utils.LogUtils;

public class SocialAchievementDatabase extends Database {

    public SocialAchievementDatabase(String dbFilename) {
        super(dbFilename, null);
    }

    /**
     * if not exists lets this run on a database that already has the table.
     */
    protected void createInitialTables() {
        super.createInitialTables();
        createTable("create table if not exists unlocked_achievement (aid integer)");
    }

    /**
     * Joins the ids in ascending order with commas and no trailing comma, e.g. rows 12, 3 and 5
     * give 3,5,12; an empty table gives an empty string.
     */
    public String stringList() {
        String sql = "select aid from unlocked_achievement order by aid";
        Object[][] result = newQueryResult(sql, null);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < result.length; i++) {
            sb.append((result[i][0]));
            if (i != result.length - 1)
                sb.append(",");
        }
        return sb.toString();
    }

    public boolean clearAchievements() {
        long t = System.currentTimeMillis();
        boolean ret = update("delete from unlocked_achievement");
        LogUtils.d("clear achievements time: %d", System.currentTimeMillis() - t);
        return ret;

    }

    public boolean addAchievement(int aid) {
        long t = System.currentTimeMillis();
        // The table has no unique constraint, so adding an id twice stores two rows;
        // deleteAchievement removes all rows with that id.
        boolean ret = update("insert into unlocked_achievement (aid) values (?)", aid);
        LogUtils.d("add achievement time: %d", System.currentTimeMillis() - t);
        return ret;
    }

    public boolean deleteAchievement(int aid) {
        long t = System.currentTimeMillis();
        boolean ret = update("delete from unlocked_achievement where aid=(?)", aid);
        LogUtils.d("deleteachivement time: %d", System.currentTimeMillis() - t);
        return ret;
    }

}
