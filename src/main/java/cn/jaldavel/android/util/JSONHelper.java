package cn.jaldavel.android.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把实体对象（如分享草稿）写成 JSON 字符串
 */
public class JSONHelper {

	/**
	 * Each public no-argument getX()/isX() becomes key "x" (first letter lower-cased, e.g.
	 * getIspublic → "ispublic"). Strings, numbers, booleans and enums are written as they are,
	 * UUIDs as text, dates as milliseconds and null as JSON null. Getters returning any other
	 * type (context, listeners …) are skipped.
	 */
	public static String toJSON(Object obj) {
		JSONObject json = new JSONObject();
		if (obj == null) {
			return json.toString();
		}
		for (Method method : obj.getClass().getMethods()) {
			if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
					|| method.getDeclaringClass() == Object.class) {
				continue;
			}
			String name = method.getName();
			String property;
			if (name.startsWith("get") && name.length() > 3) {
				property = name.substring(3);
			} else if (name.startsWith("is") && name.length() > 2
					&& (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
				property = name.substring(2);
			} else {
				continue;
			}
			Class<?> type = method.getReturnType();
			if (!isSimpleType(type)) {
				continue;
			}
			String key = Character.toLowerCase(property.charAt(0)) + property.substring(1);
			try {
				Object value = method.invoke(obj);
				if (value == null) {
					json.put(key, JSONObject.NULL);
				} else if (value instanceof UUID || value instanceof Character) {
					json.put(key, value.toString());
				} else if (value instanceof Date) {
					json.put(key, ((Date) value).getTime());
				} else if (value instanceof Enum) {
					json.put(key, ((Enum<?>) value).name());
				} else {
					json.put(key, value);
				}
			} catch (JSONException e) {
				LogUtil.i("JSONHelper_toJSON：" + e.toString());
			} catch (Exception e) {
				LogUtil.i("JSONHelper_toJSON：" + e.toString());
			}
		}
		return json.toString();
	}

	private static boolean isSimpleType(Class<?> type) {
		return type.isPrimitive() && type != void.class || type == String.class || type == Boolean.class
				|| type == Character.class || Number.class.isAssignableFrom(type) || type == UUID.class
				|| Date.class.isAssignableFrom(type) || type.isEnum();
	}
}
