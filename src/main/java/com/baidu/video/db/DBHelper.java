/*
 * Opens an ORMLite-backed SQLite database with four tables: download/local file rows, play
 * history, favorites and local file groups. It wraps each table's DAO in small insert, delete,
 * update and query helpers. Callers share one instance from getInstance, and each DAO getter
 * builds its DAO on first use under the class lock. Bulk deletes split their input into chunks of
 * 400 with getBatchesList and pass each chunk to the DAO. Some helpers catch exceptions, print
 * them and return false, null or an empty list, while others let the DAO's runtime exceptions
 * propagate. Change listeners are held in a static map keyed by string.
 */
package com.baidu.video.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.video.bean.DownloadInfo;
import com.baidu.video.bean.FavoriteBean;
import com.baidu.video.bean.HistoryBean;
import com.baidu.video.bean.LocalFileGroupingBean;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * DBHelper help us to create database
 * 
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * The Android open helper compares VERSION with the version stored in the database file and
	 * calls onUpgrade when this value is higher.
	 */
	public static final String DB_NAME = "Player1";
	public static final int VERSION = 1;
	/**
	 * Holds the shared helper built by getInstance; because it is public, other code can read or
	 * replace it directly.
	 */
	public static DBHelper dbHelper;
	private static final String TAG = DBHelper.class.getName();
	/**
	 * Static, so every DBHelper instance shares one registry; each key maps to at most one
	 * listener, and registering again under the same key replaces the earlier one.
	 */
	private static HashMap<String, DBChangeListener> listeners = new HashMap<String,  DBChangeListener>();

	/**
	 * Each DAO field starts null and is filled by its matching getter the first time that getter
	 * is called.
	 */
	private RuntimeExceptionDao<DownloadInfo, Integer> downloadDao = null;
	private RuntimeExceptionDao<HistoryBean, Integer> historyDao = null;
	private RuntimeExceptionDao<FavoriteBean, Integer> favoriteDao = null;
	private RuntimeExceptionDao<LocalFileGroupingBean, Integer> localFileGroupingDao = null;
	
	public DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	/**
	 * Lets a caller choose another database name, cursor factory or version; an instance made here
	 * is separate from the shared instance in dbHelper.
	 */
	public DBHelper(Context context, String databaseName,
			SQLiteDatabase.CursorFactory factory, int databaseVersion) {
		super(context, databaseName, factory, databaseVersion);

	}

	/**
	 * Double-checked creation: the outer check skips locking once the instance exists, and the
	 * inner check stops two threads from both constructing it. Only the context from the first
	 * successful call is used; later contexts are ignored.
	 */
	public static DBHelper getInstance(Context context) {
		if (dbHelper == null) {
			synchronized (DBHelper.class) {
				if (dbHelper == null) {
					dbHelper = new DBHelper(context);
				}
			}
		}
		return dbHelper;
	}

	/**
	 * Uses the class's fully qualified name as the key, so this overload and the String overload
	 * read and write the same map entries.
	 */
	public void setListener(Class clazz,  DBChangeListener dbChangeListener){
	    setListener(clazz.getName() , dbChangeListener); 
	}
	
	public void setListener(String key,  DBChangeListener dbChangeListener){
	    // A null listener is ignored and cannot clear an existing entry; removeListner is the way
	    // to drop one.
	    if(  dbChangeListener != null){
	          listeners.put(key, dbChangeListener); 
	    } 
	}
	
	public void removeListner( Class clazz){
	    this. removeListner(clazz.getName()); 
	    
	}
	
	public void removeListner(String key){
	    if( listeners != null){
	          // Removing a key that is not present leaves the map unchanged.
	          listeners.remove(key); 
	    } 
	    
	}

	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		// 创建表
		try {
			// Tables are created in this order; if one call throws, the remaining tables are not
			// created and the error is only logged.
			TableUtils.createTable(connectionSource, DownloadInfo.class);
			TableUtils.createTable(connectionSource, HistoryBean.class);
			TableUtils.createTable(connectionSource, FavoriteBean.class);
			TableUtils.createTable(connectionSource, LocalFileGroupingBean.class);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Creat table ad_error!!!");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// 删除表
		try {
			// Upgrading drops all four tables and creates them again empty, so raising VERSION
			// loses every stored row.
			TableUtils.dropTable(connectionSource, DownloadInfo.class, true);
			TableUtils.dropTable(connectionSource, HistoryBean.class, true);
			TableUtils.dropTable(connectionSource, FavoriteBean.class, true);
			TableUtils.dropTable(connectionSource, LocalFileGroupingBean.class,
					true);
			// Rebuilding through onCreate recreates the tables from the current bean definitions.
			onCreate(database, connectionSource);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Upgrade table ad_error!!!");
		}

	}

	/**
	 * Same double-checked pattern as getInstance. All four getters lock on DBHelper.class, so DAO
	 * creation is serialized across them. The RuntimeExceptionDao turns SQLExceptions into
	 * unchecked exceptions.
	 */
	public RuntimeExceptionDao<DownloadInfo, Integer> getDownloadInfoDao() {
		if (null == downloadDao) {
			synchronized (DBHelper.class) {
				if (null == downloadDao) {
					downloadDao = getRuntimeExceptionDao(DownloadInfo.class);
				}
			}
		}
		return downloadDao;
	}

	public RuntimeExceptionDao<HistoryBean, Integer> getHistoryBeanDao() {
		if (null == historyDao) {
			synchronized (DBHelper.class) {
				if (null == historyDao) {
					historyDao = getRuntimeExceptionDao(HistoryBean.class);
				}
			}
		}
		return historyDao;
	}

	public RuntimeExceptionDao<FavoriteBean, Integer> getFavoriteBeanDao() {
		if (null == favoriteDao) {
			synchronized (DBHelper.class) {
				if (null == favoriteDao) {
					favoriteDao = getRuntimeExceptionDao(FavoriteBean.class);
				}
			}
		}
		return favoriteDao;
	}

	public RuntimeExceptionDao<LocalFileGroupingBean, Integer> getLocalFileGroupingDao() {
		if (null == localFileGroupingDao) {
			synchronized (DBHelper.class) {
				if (null == localFileGroupingDao) {
					localFileGroupingDao = getRuntimeExceptionDao(LocalFileGroupingBean.class);
				}
			}
		}
		return localFileGroupingDao;
	}

	public boolean insertLocalInfo(DownloadInfo bean) {
		try {
			// create returns the number of rows inserted; a database failure normally throws, and
			// the catch below turns that into false.
			int count = getDownloadInfoDao().create(bean);
			return count != -1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void insertListLocalInfo(List<DownloadInfo> beans) {
		// beans must not be null; an empty list returns before any DAO is touched.
		if (beans.isEmpty()) {
			return;
		}

		// Locking on the list blocks other code that locks the same list while it is iterated. A
		// failed insert is printed, and the loop moves on to the next bean.
		synchronized (beans) {
			for (DownloadInfo downloadBean : beans) {
				try {
					getDownloadInfoDao().create(downloadBean);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean deleteLocalInfo(DownloadInfo bean) {
		// Removes every row whose vid matches the bean's trimmed vid, not only the row for this
		// bean.
		List<DownloadInfo> delBeans = queryLocalListFromVid(bean.getVid());
		int count = getDownloadInfoDao().delete(delBeans);
		return count != -1;
	}

	public boolean deleteLocalAllVideo() {
		List<DownloadInfo> queryLocalVideoInfos = queryLocalVideoInfos();
		if (null == queryLocalVideoInfos) {
			return true;
		}
		// Deleting in batches of 400 keeps each DAO call bounded; the result is true even when
		// nothing was deleted, and delete errors propagate as runtime exceptions.
		List<List<DownloadInfo>> batchesList = getBatchesList(queryLocalVideoInfos);
		for (List<DownloadInfo> list : batchesList) {
			getDownloadInfoDao().delete(list);
		}
		return true;
	}

	public boolean deleteLocalAllVoice() {
		List<DownloadInfo> queryLocalVoiceInfos = queryLocalVoiceInfos();
		if (null == queryLocalVoiceInfos) {
			return true;
		}
		List<List<DownloadInfo>> batchesList = getBatchesList(queryLocalVoiceInfos);
		for (List<DownloadInfo> list : batchesList) {
			getDownloadInfoDao().delete(list);
		}
		return true;
	}

	public void deleteListLocalInfo(List<DownloadInfo> beans) {
		// beans must be non-null, because getBatchesList calls size() on it.
		List<List<DownloadInfo>> batchesList = getBatchesList(beans);
		for (List<DownloadInfo> list : batchesList) {
			getDownloadInfoDao().delete(list);
		}
	}

	public boolean updateLocalInfo(DownloadInfo downloadBean) {
		// update matches by the bean's id field; the count is the number of rows changed, so 0
		// (still reported as true) means no row had that id.
		int count = getDownloadInfoDao().update(downloadBean);
		return count != -1;
	}

	public List<DownloadInfo> queryLocalVideoInfosBeGroupName(
			String groupNameString) {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		try {
			// The empty list is returned when the query throws, so callers cannot tell a failure
			// apart from no matches.
			list = getDownloadInfoDao().queryForEq("groupName", groupNameString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public List<DownloadInfo> queryLocalVideoInfosBeGroupId(int groupId) {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		try {
			list = getDownloadInfoDao().queryForEq("groupId", groupId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public List<DownloadInfo> queryLocalVideoInfos() {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		try {

			// Rows with fileType 0 are the set removed by deleteLocalAllVideo;
			// queryLocalVoiceInfos selects fileType 1.
			list = getDownloadInfoDao().queryForEq("fileType", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public List<DownloadInfo> queryLocalVoiceInfos() {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		try {

			list = getDownloadInfoDao().queryForEq("fileType", 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public List<DownloadInfo> queryLocalListFromVid(String vid) {
		// The vid is trimmed before matching, and a null vid throws NullPointerException.
		return getDownloadInfoDao().queryForEq("vid", vid.trim());
	}

	public void insertHistoryBean(HistoryBean bean) {
		try {
			getHistoryBeanDao().create(bean);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void deleteHistoryBeanByVid(String vid) {
		// A null vid returns early; only the first matching history row is removed, and any other
		// rows with the same vid stay.
		if (vid == null) {
			return;
		}
		HistoryBean h = queryHistoryBeanFromVid(vid);
		if (h != null) {
			deleteHistoryBean(h);
		}

	}

	public void deleteHistoryBean(HistoryBean bean) {
		getHistoryBeanDao().delete(bean);
	}

	public boolean deleteAllHistoryBean() {
		try {
			// If the query fails it yields an empty list, which gives no batches, and the method
			// still returns true.
			List<HistoryBean> list = queryHistoryBeans();
			List<List<HistoryBean>> batchesList = getBatchesList(list);
			for (List<HistoryBean> list2 : batchesList) {
				getHistoryBeanDao().delete(list2);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void updateHistoryBean(HistoryBean bean) {
		getHistoryBeanDao().update(bean);
	}

	public List<HistoryBean> queryHistoryBeans() {
		List<HistoryBean> list = new ArrayList<HistoryBean>();
		try {
			list = getHistoryBeanDao().queryForAll();
			// Sorts in place by descending time; for example, times 5, 9, 7 come back as 9, 7, 5.
			Collections.sort(list, new Comparator<HistoryBean>() {
				@Override
				public int compare(HistoryBean lhs, HistoryBean rhs) {
					// The comparator sorts newest first.
					return Long.compare(rhs.getTime(), lhs.getTime());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public HistoryBean queryHistoryBeanFromVid(String vid) {
		try {
			List<HistoryBean> list;
			list = getHistoryBeanDao().queryForEq("vid", vid);
			// When several rows share a vid, the one returned depends on the order the query
			// yields.
			if (null != list && list.size() > 0) {
				return list.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<HistoryBean> queryHistoryBeanFromCvid(String cvid) {
		// The cvid argument is matched against the "cid" column.
		return getHistoryBeanDao().queryForEq("cid", cvid);
	}

	public boolean insertFavoriteBean(FavoriteBean bean) {
		try {
			int create = getFavoriteBeanDao().create(bean);
			return create != -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void insertFavoriteBeans(List<FavoriteBean> beans) {
		try {
			RuntimeExceptionDao<FavoriteBean, Integer> favoriteBeanDao = getFavoriteBeanDao();
			// The first failed insert ends the loop: earlier rows stay inserted and the rest are
			// skipped, unlike insertListLocalInfo, which keeps going.
			for (FavoriteBean favoriteBean : beans) {
				favoriteBeanDao.create(favoriteBean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteFavoriteBean(FavoriteBean bean) {
		getFavoriteBeanDao().delete(bean);
	}

	public void deleteFavoriteBean(List<FavoriteBean> beans) {
		// List overload: deletes in batches of 400, and exceptions propagate.
		List<List<FavoriteBean>> batchesList = getBatchesList(beans);
		for (List<FavoriteBean> list : batchesList) {
			getFavoriteBeanDao().delete(list);
		}
	}

	public boolean updateFavoriteBean(FavoriteBean bean) {
		try {
			int update = getFavoriteBeanDao().update(bean);
			return update != -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public List<FavoriteBean> queryFavoriteBeans() {
		List<FavoriteBean> list = new ArrayList<FavoriteBean>();
		try {
			list = getFavoriteBeanDao().queryForAll();
			if (list != null) {
				Collections.sort(list, new Comparator<FavoriteBean>() {
					@Override
					public int compare(FavoriteBean lhs, FavoriteBean rhs) {
						// The same newest-first order is used here as for history.
						return Long.compare(rhs.getTime(), lhs.getTime());
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	public List<FavoriteBean> queryAllFavoriteBeanByVid(String vid) {
		return getFavoriteBeanDao().queryForEq("vid", vid);
	}

	public FavoriteBean queryFavoriteBeanFromVid(String vid) {
		// Unlike queryHistoryBeanFromVid, exceptions here are not caught.
		List<FavoriteBean> list = getFavoriteBeanDao().queryForEq("vid", vid);
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	public boolean insertLocalFileGroupingBean(LocalFileGroupingBean bean) {
		try {
			long create = getLocalFileGroupingDao().create(bean);
			return create != -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean deleteLocalFileGroupingBean(LocalFileGroupingBean bean) {
		boolean delete = false;
		try {
			// delete returns the number of rows removed, so a bean whose id has no row gives 0 and
			// still yields true.
			delete = getLocalFileGroupingDao().delete(bean) != -1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return delete;
	}

	public boolean updateLocalFileGroupingBean(LocalFileGroupingBean bean) {
		boolean update = false;
		try {
			update = getLocalFileGroupingDao().update(bean) != -1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return update;
	}

	/**
	 * History and favorites for the vid are removed first, so they are gone even if a group update
	 * later fails. The download rows themselves are not deleted here; only their groups' totals
	 * change.
	 */
	public void updateDeleteFileoGroupingBean(String vid) {
		deleteHistoryBeanByVid(vid);
		deleteFavoriteBean(queryAllFavoriteBeanByVid(vid));
		List<DownloadInfo> deleteBeans = queryLocalListFromVid(vid);
		for (DownloadInfo deleteBean : deleteBeans) {
			LocalFileGroupingBean gBean = queryLocalGroupingBeanBeName(deleteBean
					.getGroupName());
			if (gBean != null) {
				// Each matching download row is subtracted from its group found by name; for
				// example, a group at size 1000 and count 3 minus a 400-byte row becomes 600 and
				// 2.
				gBean.setFileSize(gBean.getFileSize()
						- deleteBean.getFileSize());
				gBean.setCount(gBean.getCount() - 1);
				updateLocalFileGroupingBean(gBean);
			}
		}
	}

	public List<LocalFileGroupingBean> queryLocalVideoGroupingBeans() {
		List<LocalFileGroupingBean> list = new ArrayList<LocalFileGroupingBean>();
		try {
			list = getLocalFileGroupingDao().queryForEq("type", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public boolean deleteVideoLocalFileGroupingBean() {
		List<LocalFileGroupingBean> list = queryLocalVideoGroupingBeans();
		// An empty result returns false here, while deleteVoiceLocalFileGroupingBean returns true;
		// the delete is one unbatched call.
		if (null == list || list.size() == 0) {
			return false;
		}
		return getLocalFileGroupingDao().delete(list) != -1;
	}

	public LocalFileGroupingBean queryLocalGroupingBeanBeName(String groupName) {
		try {
			List<LocalFileGroupingBean> list = getLocalFileGroupingDao()
					.queryForEq("name", groupName);
			// With no match, get(0) throws IndexOutOfBoundsException, which is caught so the
			// method returns null.
			return list.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<LocalFileGroupingBean> queryLocalVoiceGroupingBeans() {
		List<LocalFileGroupingBean> list = new ArrayList<LocalFileGroupingBean>();
		try {
			list = getLocalFileGroupingDao().queryForEq("type", 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public boolean deleteVoiceLocalFileGroupingBean() {
		List<LocalFileGroupingBean> list = queryLocalVoiceGroupingBeans();
		if (null == list) {
			return true;
		}
		List<List<LocalFileGroupingBean>> batchesList = getBatchesList(list);
		for (List<LocalFileGroupingBean> _list : batchesList) {
			getLocalFileGroupingDao().delete(_list);
		}
		return true;
	}

	/**
	 * 通过一个 ORMlite 最大限定范围的 list ,获取固定长度的 batchesList.
	 * 
	 * @param list
	 * @return 固定长度(400)List
	 */
	public <T> List<List<T>> getBatchesList(List<T> list) {
		// Worked example: 850 items give two full batches, [0,400) and [400,800), and a remainder
		// batch [800,850). Exactly 800 gives two batches and no remainder, and an empty list gives
		// no batches. Each batch is copied into a new ArrayList, so it does not depend on a
		// subList view of the original.
		int num = 400;
		List<List<T>> batchesList = new ArrayList<List<T>>();
		for (int inc = 1; inc <= list.size() / num; inc++) {
			batchesList.add(new ArrayList<T>(list.subList(inc * num - num, inc
					* num)));
		}
		int remainder = list.size() - batchesList.size() * num;
		if (remainder != 0) {
			batchesList.add(new ArrayList<T>(list.subList(batchesList.size()
					* num, list.size())));
		}
		return batchesList;
	}
	
	private void notifyDBChanged(String table){
	    // A null or empty table name returns at once; otherwise only the listener whose key equals
	    // the table name is called.
	    if(TextUtils.isEmpty(table)){
	        return ; 
	    }
	    for(String key: listeners.keySet()){
	        if( key == null || listeners.get(key) == null ){
	            continue;
	        }
	        if( table.equals(key)){
	        listeners.get(key).onDBChanged();	     
	        }
	    }

	}
	
	/**
	 * Callback with no arguments; it tells the listener that something changed, but not what.
	 */
	public interface DBChangeListener{
	    void onDBChanged(); 
	}
	
}
