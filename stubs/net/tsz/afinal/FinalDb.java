// Stand-in for afinal's FinalDb: stores plain objects in SQLite, one table per class, one TEXT column per field.
package net.tsz.afinal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class FinalDb {
	private static final String DEFAULT_NAME = "finaldb.db";
	private static final String ROW_ID = "_fdb_rowid";
	private static final Map<String, FinalDb> opened = new HashMap<String, FinalDb>();

	private final SQLiteDatabase db;

	private FinalDb(SQLiteDatabase db) {
		this.db = db;
	}

	public static FinalDb create(Context context) {
		return create(context, DEFAULT_NAME);
	}

	/** One open database per file. */
	public static synchronized FinalDb create(Context context, String dbName) {
		String path = context.getDatabasePath(dbName).getAbsolutePath();
		FinalDb fd = opened.get(path);
		if (fd == null || !fd.db.isOpen()) {
			fd = new FinalDb(context.getApplicationContext()
					.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
			opened.put(path, fd);
		}
		return fd;
	}

	/** Appends a row; the same values may be saved any number of times. */
	public void save(Object entity) {
		List<Field> fields = fields(entity.getClass());
		String table = table(entity.getClass(), fields);
		ContentValues values = new ContentValues();
		try {
			for (Field f : fields) {
				Object v = f.get(entity);
				if (v == null) {
					values.putNull(f.getName());
				} else {
					values.put(f.getName(), String.valueOf(v));
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		db.insertOrThrow(table, null, values);
	}

	/** Every saved row in the order it was saved; an empty list when there are none. */
	public <T> List<T> findAll(Class<T> clazz) {
		List<Field> fields = fields(clazz);
		Cursor c = db.rawQuery("SELECT * FROM \"" + table(clazz, fields) + "\" ORDER BY " + ROW_ID, null);
		List<T> list = new ArrayList<T>();
		try {
			while (c.moveToNext()) {
				T item = clazz.newInstance();
				for (Field f : fields) {
					int col = c.getColumnIndex(f.getName());
					Object v = col < 0 || c.isNull(col) ? null : convert(c.getString(col), f.getType());
					if (v != null) {
						f.set(item, v);
					}
				}
				list.add(item);
			}
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return list;
	}

	public void deleteAll(Class<?> clazz) {
		db.delete(table(clazz, fields(clazz)), null, null);
	}

	private static List<Field> fields(Class<?> clazz) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : clazz.getDeclaredFields()) {
			int m = f.getModifiers();
			if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	/** Creates the class's table when missing and returns its name. */
	private String table(Class<?> clazz, List<Field> fields) {
		String name = clazz.getName().replace('.', '_').replace('$', '_');
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name)
				.append("\" (").append(ROW_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : fields) {
			sql.append(", \"").append(f.getName()).append("\" TEXT");
		}
		db.execSQL(sql.append(")").toString());
		return name;
	}

	private static Object convert(String s, Class<?> type) {
		if (type == String.class || type == Object.class) {
			return s;
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(s);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(s);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(s);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(s);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(s);
		}
		return null;
	}
}
