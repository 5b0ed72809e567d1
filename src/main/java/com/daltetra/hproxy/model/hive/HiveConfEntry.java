package com.daltetra.hproxy.model.hive;

/**
 * One Hive setting, applied over the defaults of a Hive environment.
 */
public class HiveConfEntry {
	/**
	 * Fields are set directly; an entry left unset holds a null key and value.
	 */
	public String key;
	public String value;
}
