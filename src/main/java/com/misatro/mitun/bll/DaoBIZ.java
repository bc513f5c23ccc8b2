/*
 * Serves as a single shared access point for local SQLite caches and Android content providers.
 * The save methods wipe and refill the city, town and store-type tables, and getConfig later reads
 * all three back into static lists on MainService before it flags initialisation as done. The
 * contact and call-log methods read the system providers into ContactMember and CallsLog lists,
 * insertCallLog writes one entry back, and bank-address lookups pass straight to AddressDBhelper.
 * The city helper is closed after every save or load, and those four methods are synchronized on
 * the one instance.
 */
package com.misatro.mitun.bll;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.misatro.mitun.dao.AddressDBhelper;
import com.misatro.mitun.dao.CityDBHelper;
import com.misatro.mitun.entity.BankAddress;
import com.misatro.mitun.entity.CallsLog;
import com.misatro.mitun.entity.City;
import com.misatro.mitun.entity.ContactMember;
import com.misatro.mitun.entity.StoreType;
import com.misatro.mitun.entity.Twon;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.CheckTextUtil;
import com.misatro.mitun.util.RelativeDateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 数据库业务类，如查询所有城市，所有城镇
 */
public class DaoBIZ {
    /**
     * Used for call-log entries older than the "yesterday" window, e.g. "03-05 14:20";
     * getPhoneHistory pins this and tempSDF to GMT+08:00, while timeSDF keeps the device default
     * zone.
     */
    private final SimpleDateFormat dateSDF = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
    private final SimpleDateFormat timeSDF = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Only used to compare calendar days: two timestamps fall on the same day when their
     * yyyy-MM-dd strings are equal.
     */
    private final SimpleDateFormat tempSDF = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private Context context;
    private static DaoBIZ instance;
    private CityDBHelper mCityDBHelper;   // 每次用完即关，故用它的方法互斥：配置预加载在线程池，保存在主线程
    private AddressDBhelper mAddressDBHelper;

    /**
     * The city helper comes from its own getInstance, while the address helper is created per
     * DaoBIZ; the context is kept for every content resolver call below.
     */
    private DaoBIZ(Context context) {
        this.context = context;
        mCityDBHelper = CityDBHelper.getInstance(context);
        mAddressDBHelper = new AddressDBhelper(context);
    }

    /**
     * 获取DaoBIZ单例，使用DAOBIZ处理和数据库相关操作，如查询所有城市和城镇
     *
     * @param context
     * @return
     */
    public static DaoBIZ getInstance(Context context) {
        // The first caller's context is the one stored; later calls return the existing instance
        // and ignore their argument.
        if (instance == null) {
            instance = new DaoBIZ(context);
        }
        return instance;
    }

    /**
     * 保存城市到SQLITE数据库中作缓存
     *
     * @param citys
     */
    public synchronized void saveCitys(ArrayList<City> citys) {
        // Delete-then-insert replaces the whole cache, so an empty list leaves the table empty; a
        // null list throws after the delete has run.
        SQLiteDatabase db = mCityDBHelper.getWritableDatabase();
        db.execSQL("DELETE FROM city");
        for (City city : citys) {
            // The first column gets null, and the next three follow the order name, id, py that
            // qyeryCitys reads back at indices 1, 2 and 3.
            db.execSQL("INSERT INTO city VALUES(null, ?, ?, ?)",
                    new Object[]{city.getName(), city.getId(), city.getPy()});
        }
        // Closing here is why this method and the other cache methods must not overlap: a
        // concurrent reader would lose its database.
        mCityDBHelper.close();
    }

    /**
     * 保存乡镇到SQLITE数据库中作缓存
     *
     * @param twons
     */
    public synchronized void saveTwons(ArrayList<Twon> twons) {
        // Same replace-all pattern as saveCitys; queryTwons reads name and id back at cursor
        // indices 1 and 2.
        SQLiteDatabase db = mCityDBHelper.getWritableDatabase();
        db.execSQL("DELETE FROM twon");
        for (Twon twon : twons) {
            db.execSQL("INSERT INTO twon VALUES(null, ?, ?)",
                    new Object[]{twon.getName(), twon.getId()});
        }
        mCityDBHelper.close();
    }

    /**
     * 保存门店类型到SQLITE数据库中作缓存
     *
     * @param types
     */
    public synchronized void saveType(ArrayList<StoreType> types) {
        // Same replace-all pattern; queryType reads name and id back at indices 1 and 2.
        SQLiteDatabase db = mCityDBHelper.getWritableDatabase();
        db.execSQL("DELETE FROM store_type");
        for (StoreType storeType : types) {
            db.execSQL("INSERT INTO store_type VALUES(null, ?, ?)",
                    new Object[]{storeType.getName(), storeType.getId()});
        }
        mCityDBHelper.close();
    }

    /**
     * 程序启动时候，从缓存加载城市、乡镇和门店类型信息
     */
    public synchronized void getConfig() {
        // One readable handle serves all three queries and is closed only after the last one.
        SQLiteDatabase db = mCityDBHelper.getReadableDatabase();
        qyeryCitys(db);
        queryTwons(db);
        queryType(db);
        mCityDBHelper.close();
        // Set only after all three lists are filled; if a query throws, the flag keeps its
        // previous value.
        MainService.IS_INIT_SUCCEED = true;
    }

    /**
     * 查询出所有城市信息
     *
     * @param db
     */
    public void qyeryCitys(SQLiteDatabase db) {
        // Unlike queryTwons and queryType, an existing CITYS list is kept and rows are appended to
        // it rather than replaced.
        if (MainService.CITYS == null)
            MainService.CITYS = new ArrayList<City>();
        // Column 0 is skipped because it is the column saveCitys fills with null.
        Cursor c = db.rawQuery("SELECT * FROM city", null);
        while (c.moveToNext()) {
            City city = new City();
            city.setName(c.getString(1));
            city.setId(c.getInt(2));
            city.setPy(c.getString(3));
            MainService.CITYS.add(city);
        }
        c.close();
    }

    /**
     * 查询出所有乡镇信息
     *
     * @param db
     */
    public void queryTwons(SQLiteDatabase db) {
        // A fresh list is assigned each call, so earlier towns are discarded.
        MainService.TWONS = new ArrayList<Twon>();
        Cursor c = db.rawQuery("SELECT * FROM twon", null);
        while (c.moveToNext()) {
            Twon twon = new Twon();
            twon.setName(c.getString(1));
            twon.setId(c.getInt(2));
            MainService.TWONS.add(twon);
        }
        c.close();
    }

    /**
     * 查询出所有门店类型信息
     *
     * @param db
     */
    public void queryType(SQLiteDatabase db) {
        // A fresh list is assigned each call, so earlier store types are discarded.
        MainService.STORE_TYPE = new ArrayList<StoreType>();
        Cursor c = db.rawQuery("SELECT * FROM store_type", null);
        while (c.moveToNext()) {
            StoreType storeType = new StoreType();
            storeType.setName(c.getString(1));
            storeType.setId(c.getInt(2));
            MainService.STORE_TYPE.add(storeType);
        }
        c.close();
    }

    /**
     * 获取手机联系人
     *
     * @return
     */
    public ArrayList<ContactMember> getContact() {
        // Each row of the phone table becomes one ContactMember, so a contact with two numbers
        // appears twice with the same id; rows come sorted by the primary sort key.
        ArrayList<ContactMember> listMembers = new ArrayList<ContactMember>();
        // 得到ContentResolver对象 解析Uri
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    Phone.CONTENT_URI,
                    new String[]{Phone.DISPLAY_NAME,
                            Phone.SORT_KEY_PRIMARY,
                            Phone.CONTACT_ID,
                            Phone.NUMBER}, null, null,
                    Phone.SORT_KEY_PRIMARY);
            // moveToFirst returns false for an empty result, giving an empty list.
            if (cursor.moveToFirst()) {
                do {
                    ContactMember contact = new ContactMember();
                    // Spaces are stripped, e.g. "138 1234 5678" becomes "13812345678"; a null
                    // number makes replace throw, and the catch below returns the contacts
                    // gathered so far.
                    String contact_phone = cursor.getString(3).replace(
                            " ", "");
                    contact.setName(cursor.getString(0));
                    contact.setSortKey(CheckTextUtil.getSortKey(cursor
                            .getString(1)));
                    contact.setId(cursor.getInt(2));
                    contact.setPhone(contact_phone);
                    listMembers.add(contact);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listMembers;
    }

    /**
     * 查询历史记录
     *
     * @return
     */
    public ArrayList<CallsLog> getPhoneHistory() {
        // Builds display rows from the system call log, newest first, since
        // Calls.DEFAULT_SORT_ORDER sorts by date descending.
        ArrayList<CallsLog> callsLogs = new ArrayList<CallsLog>();
        dateSDF.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        tempSDF.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{Calls.NUMBER, Calls.CACHED_NAME,
                            Calls.TYPE, Calls.DATE,
                            Calls.DURATION}, null, null,
                    Calls.DEFAULT_SORT_ORDER);
            long now = System.currentTimeMillis();// 获取当前时间的毫秒数
            if (cursor.moveToFirst()) {
                do {
                    // After spaces are removed, null numbers and numbers shorter than four
                    // characters are skipped.
                    String number = cursor.getString(0) == null ? null : cursor.getString(0).replace(" ", "");
                    if (number != null && number.length() >= 4) {
                        CallsLog calls = new CallsLog();
                        calls.setNumber(number);
                        // The type column is read as a string and parsed; any type other than
                        // outgoing, incoming or missed gets the label 挂断.
                        int type = Integer.parseInt(cursor
                                .getString(2));
                        switch (type) {
                            case Calls.OUTGOING_TYPE:// 去电
                                calls.setType("呼出");
                                break;
                            case Calls.INCOMING_TYPE:// 呼入
                                calls.setType("呼入");
                                break;
                            case Calls.MISSED_TYPE:// 未接
                                calls.setType("未接");
                                break;
                            default:// 挂断
                                calls.setType("挂断");
                                break;
                        }
                        long date = Long.parseLong(cursor.getString(3));
                        // Buckets by age: 30 s ago gives 刚刚; 25 min ago gives the
                        // RelativeDateFormat.toMinutes value plus 分钟前; same GMT+08:00 day and
                        // under 24 h gives HH:mm; under 48 h gives 昨天 plus HH:mm; anything older
                        // gives MM-dd HH:mm.
                        if (now - 60 * 1000 < date) {
                            calls.setTime("刚刚");
                        } else if (now - 60 * 60 * 1000 < date) {
                            long time = now - date;
                            calls.setTime(RelativeDateFormat
                                    .toMinutes(time) + "分钟前");
                        } else if (tempSDF.format(now).equals(
                                tempSDF.format(date))
                                && now - 24 * 60 * 60 * 1000 < date) {
                            calls.setTime(timeSDF.format(date));
                        } else if (now - 48 * 60 * 60 * 1000 < date) {
                            calls.setTime("昨天" + "  " + timeSDF.format(date));
                        } else {
                            calls.setTime(dateSDF.format(date));
                        }
                        calls.setName(cursor.getString(1));
                        calls.setDuration(cursor.getString(4));
                        // contains relies on CallsLog.equals, so only entries that compare equal
                        // to one already kept are dropped, and the newer one stays because of the
                        // sort order.
                        if (!callsLogs.contains(calls)) {
                            callsLogs.add(calls);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return callsLogs;
    }

    /**
     * 通过联系人姓名模糊查找
     *
     * @param key
     * @return
     */
    public ArrayList<ContactMember> getFuzzyQueryByName(String key) {
        ArrayList<ContactMember> listMembers = new ArrayList<ContactMember>();
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder();
            // The key is bound to the placeholder, not pasted into the SQL; the percent signs
            // around it make it a substring match, e.g. key 张 becomes %张%, and a null key becomes
            // the text %null%.
            sb.append(Phone.DISPLAY_NAME).append(" like ?");
            cursor = context.getContentResolver().query(
                    Phone.CONTENT_URI,
                    new String[]{Phone.DISPLAY_NAME,
                            Phone.SORT_KEY_PRIMARY,
                            Phone.CONTACT_ID,
                            Phone.NUMBER},
                    sb.toString(), new String[]{"%" + key + "%"},
                    Phone.SORT_KEY_PRIMARY);
            // Rows are turned into ContactMember objects exactly as in getContact.
            if (cursor.moveToFirst()) {
                do {
                    ContactMember contact = new ContactMember();
                    String contact_phone = cursor.getString(3).replace(
                            " ", "");
                    contact.setName(cursor.getString(0));
                    contact.setSortKey(CheckTextUtil.getSortKey(cursor
                            .getString(1)));
                    contact.setId(cursor.getInt(2));
                    contact.setPhone(contact_phone);
                    listMembers.add(contact);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // Closing is wrapped separately so an exception there is only printed and the
                // gathered list is still returned.
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return listMembers;
    }

    /**
     * 通过手机号码模糊查找
     *
     * @param key
     * @return
     */
    public ArrayList<ContactMember> getFuzzyQueryByNumber(String key) {
        ArrayList<ContactMember> listMembers = new ArrayList<ContactMember>();
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder();
            // The key is matched against the number as the provider stores it, before spaces are
            // stripped below.
            sb.append(Phone.NUMBER).append(" like ?");

            // Same substring pattern and projection as getFuzzyQueryByName, sorted by the primary
            // sort key.
            cursor = context.getContentResolver().query(
                    Phone.CONTENT_URI,
                    new String[]{Phone.DISPLAY_NAME,
                            Phone.SORT_KEY_PRIMARY,
                            Phone.CONTACT_ID,
                            Phone.NUMBER},
                    sb.toString(), new String[]{"%" + key + "%"},
                    Phone.SORT_KEY_PRIMARY);
            if (cursor.moveToFirst()) {
                do {
                    ContactMember contact = new ContactMember();
                    String contact_phone = cursor.getString(3).replace(
                            " ", "");
                    contact.setName(cursor.getString(0));
                    contact.setSortKey(CheckTextUtil.getSortKey(cursor
                            .getString(1)));
                    contact.setId(cursor.getInt(2));
                    contact.setPhone(contact_phone);
                    listMembers.add(contact);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return listMembers;
    }

    /**
     * 将电话号码插入到通话记录中
     */
    public void insertCallLog(String number, String name, int type) {
        // type is expected to be one of the CallLog.Calls type constants; date is set to the
        // moment of insertion.
        ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.CACHED_NAME, TextUtils.isEmpty(name) ? null : name);   // 无名称时通话记录显示号码

        values.put(Calls.DATE, System.currentTimeMillis());
        values.put(Calls.TYPE, type);

        // Marks the entry as already seen rather than new.
        values.put(Calls.NEW, 0);

        // The returned Uri is ignored.
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /**
     * Province list comes straight from the address database helper.
     */
    public ArrayList<BankAddress> getProvince() {
        return mAddressDBHelper.getProvince();
    }

    /**
     * Cities whose parent is the given province id.
     */
    public ArrayList<BankAddress> getCityByPid(int id) {
        return mAddressDBHelper.getCityByPid(id);
    }

    /**
     * Area names, as plain strings, under the given city id.
     */
    public ArrayList<String> getAreaByPid(int id) {
        return mAddressDBHelper.getAreaByPid(id);
    }
}
