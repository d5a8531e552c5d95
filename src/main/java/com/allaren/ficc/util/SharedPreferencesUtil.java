/*
 * Wraps the private "ficc" preferences file of the application context with typed get, put and
 * remove calls.
 */
package com.allaren.ficc.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.allaren.ficc.FiccApp;

public class SharedPreferencesUtil {
	private static SharedPreferences preferences;
	private static SharedPreferencesUtil instance;
	/**
	 * The preferences field is static and is reassigned from the application on every
	 * construction.
	 */
	private SharedPreferencesUtil(){
		preferences = FiccApp.getApp().getSharedPreferences("ficc", Context.MODE_PRIVATE);
	}

	/**
	 * Builds a new wrapper on each call, and all instances share the same static preferences.
	 */
	public static SharedPreferencesUtil instance(){
		return new SharedPreferencesUtil();
	}
	/**
	 * Every write uses apply(), which updates the in-memory values at once and writes to disk in
	 * the background. A read right after a put sees the new value.
	 */
	public void putIntExtra(String extra,int value){
		preferences.edit().putInt(extra,value).apply();
	}

	/**
	 * Returns the default when the key is absent. Reading a key stored under another type throws
	 * ClassCastException.
	 */
	public int getIntExtra(String extra, int dftValue){
		return preferences.getInt(extra,dftValue);
	}

	public void putLongExtra(String extra,long value){
		preferences.edit().putLong(extra,value).apply();
	}

	public long getLongExtra(String extra, long dftValue){
		return preferences.getLong(extra,dftValue);
	}

	public void putStringExtra(String extra,String value){
		preferences.edit().putString(extra,value).apply();
	}

	public String getStringExtra(String extra, String dftValue){
		return preferences.getString(extra,dftValue);
	}

	public boolean getBooleanExtra(String extra, boolean dftValue){
		return preferences.getBoolean(extra,dftValue);
	}

	public void putBooleanExtra(String extra,boolean b){
		preferences.edit().putBoolean(extra,b).apply();
	}

	public void remove(String key){
		preferences.edit().remove(key).apply();
	}

}
