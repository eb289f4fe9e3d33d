package com.garlador.aviddev.util;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.garlador.aviddev.db.model.AppRoom;
import com.garlador.aviddev.db.model.DBClass;
import com.garlador.aviddev.db.model.NotRequiredForDB;
import com.garlador.aviddev.db.model.Profile;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Maps db/model objects to rows and back by reflection: one column per field, named as the field.
 * Strings, numbers and Booleans (0/1) are stored as they are, any other type as JSON.
 */
public class DBUtil {

	private static final Gson gson = new Gson();

	/**
	 * Both directions use this check, so the fields written and the fields read are always the
	 * same set.
	 */
	private static boolean isColumn(Field field) {
		int modifiers = field.getModifiers();
		return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
				&& !field.isAnnotationPresent(NotRequiredForDB.class);
	}

	/**
	 * Null fields are left out, so an upsert keeps the stored values of fields the object lacks.
	 */
	public static ContentValues getContentValues(DBClass model) {
		ContentValues cv = new ContentValues();
		try {
			// Only fields declared on the model's own class count; inherited fields are neither
			// stored nor read.
			for (Field field : model.getClass().getDeclaredFields()) {
				if (!isColumn(field)) {
					continue;
				}
				field.setAccessible(true);
				Object value = field.get(model);
				String name = field.getName();
				if (value == null) {
					continue;
				} else if (value instanceof String) {
					cv.put(name, (String) value);
				} else if (value instanceof Integer) {
					cv.put(name, (Integer) value);
				} else if (value instanceof Long) {
					cv.put(name, (Long) value);
				} else if (value instanceof Double) {
					cv.put(name, (Double) value);
				} else if (value instanceof Boolean) {
					cv.put(name, (Boolean) value);
				} else {
					// Lists, nested objects and any other type are stored as JSON text.
					cv.put(name, gson.toJson(value));
				}
			}
		} catch (IllegalAccessException e) {
			// Rethrown unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
		return cv;
	}

	public static ContentValues[] getContentValuesList(List<? extends DBClass> models) {
		if (models == null) {
			// A null list gives an empty array, never null.
			return new ContentValues[0];
		}
		ContentValues[] values = new ContentValues[models.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = getContentValues(models.get(i));
		}
		return values;
	}

	/**
	 * Builds a new object from the cursor's current row; fields with no column or a NULL value keep
	 * their defaults.
	 */
	public static <T> T getFromContentValue(Cursor cursor, Class<T> klass) {
		try {
			// Models need a no-argument constructor; without one this throws
			// IllegalStateException.
			T model = klass.getDeclaredConstructor().newInstance();
			for (Field field : klass.getDeclaredFields()) {
				int index = cursor.getColumnIndex(field.getName());
				if (!isColumn(field) || index < 0 || cursor.isNull(index)) {
					continue;
				}
				field.setAccessible(true);
				Class<?> type = field.getType();
				if (type == String.class) {
					field.set(model, cursor.getString(index));
				} else if (type == Integer.class) {
					field.set(model, cursor.getInt(index));
				} else if (type == Long.class) {
					field.set(model, cursor.getLong(index));
				} else if (type == Double.class) {
					field.set(model, cursor.getDouble(index));
				} else if (type == Boolean.class) {
					// Any non-zero integer reads as true.
					field.set(model, cursor.getInt(index) != 0);
				} else {
					// The generic type lets List fields come back with their element type.
					field.set(model, gson.fromJson(cursor.getString(index), field.getGenericType()));
				}
			}
			return model;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Profile getProfile(Cursor cursor) {
		return getFromContentValue(cursor, Profile.class);
	}

	/**
	 * Reads a room-list row: the room id comes as roomId, and _id and the other profile columns
	 * fill the room's user profile.
	 */
	public static AppRoom getRoomListData(Cursor cursor) {
		// A row whose roomId is NULL gives null, not an empty room.
		String roomId = cursor.getString(cursor.getColumnIndex("roomId"));
		if (roomId == null) {
			return null;
		}
		AppRoom room = getFromContentValue(cursor, AppRoom.class);
		// Replaces the _id read by getFromContentValue, which in this row belongs to the profile.
		room.set_id(roomId);
		// The same cursor row is read a second time as a Profile.
		room.setUserProfile(getProfile(cursor));
		return room;
	}

	public static String getFriendId(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("_id"));
	}
}
