/*
 * Keeps named key/value stores of Serializable values in memory, each backed by a file opened
 * through the com.solmetro.gd.file classes. getPreferences returns one cached instance per name
 * and loads its file on first use. The put and get methods work only on the in-memory
 * ConcurrentHashMap, and save writes the whole map to the file as one Java-serialized object. Both
 * loading and saving are skipped while GDStateHandler reports GD_NOT_AUTHORIZED_PERMANENT, which
 * leaves the map empty or the file unchanged.
 */
package com.solmetro.gdsf.security;

import com.solmetro.gd.file.File;
import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gd.file.FileOutputStream;
import com.solmetro.gdsf.engine.GDStateHandler;
import com.solmetro.gdsf.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecurePreferences {
	private String _fileName;
	/**
	 * Instances keyed by file name are never evicted, so every later call with the same name gets
	 * the same object, including its unsaved changes.
	 */
	private static LinkedHashMap<String, SecurePreferences> preferences = new LinkedHashMap<String, SecurePreferences>();
	private ConcurrentHashMap<String, Serializable> _values = null;
	private SecurePreferences(String fileName) {
		_fileName = fileName;
		_values = new ConcurrentHashMap<String, Serializable>();
		// Loads at construction; a missing file or a directory leaves the empty map in place.
		deserialize();
	}
	
	public static SecurePreferences getPreferences(String name) {
		SecurePreferences sp;
		if (preferences.containsKey(name)) {
			sp = preferences.get(name);
		} else {
			sp = new SecurePreferences(name);
			preferences.put(name, sp);
		}
		return sp;
	}
	
	public boolean contains(String key) {
		return _values != null && _values.containsKey(key);
	}

	/**
	 * Retrieve all values from the preferences.
	 * 
	 * @return a copy of the stored key/value pairs, or null if no values
	 * are loaded.
	 */
	public Map<String, ?> getAll() {
		ConcurrentHashMap<String, Serializable> data;
		if (_values == null) {
			data = null;
		} else {
			// A shallow copy, so changes to the returned map do not reach the store.
			data = new ConcurrentHashMap<String, Serializable>();
			for (String key:_values.keySet()) {
				data.put(key, _values.get(key));
			}
		}
		return data;
	}
	
	public void removeAll() {
		// Clears memory only; the file still holds the old data until save runs.
		_values.clear();
	}
	
	private void selfSerialize() {
		try {
			FileOutputStream fos = new FileOutputStream(_fileName);
			for (String key:_values.keySet()) {
				if (_values.get(key) instanceof String) {
					fos.write(String.format("S \"%s\" \"%s\"\n", key, _values.get(key)).getBytes());
				} else if (_values.get(key) instanceof Integer) {
					fos.write(String.format("I %s %d\n", key, _values.get(key)).getBytes());
				} else if (_values.get(key) instanceof Boolean) {
					fos.write(String.format("B %s %d\n", key, _values.get(key)).getBytes());
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void selfDeserialize() throws IOException {
		File file = new File(_fileName);
		FileInputStream fsIn = new FileInputStream(_fileName);
		StringBuilder sb = new StringBuilder();
		byte[] b = new byte[(int)file.length()];
		
		int numRead = 0;
		while(fsIn.available()>0){
			numRead = fsIn.read(b);
			sb.append(new String(b,0,numRead));
		}
		
		// Lines are dispatched on their first letter. An S line is split on quotes, so S "k" "v"
		// becomes ["S ", "k", " ", "v"], with the key at index 1 and the value at index 3.
		for (String token:sb.toString().split("\n")){
			if (token.startsWith("I")) {
				String[] values = token.split(" ");
				_values.put(values[1], Integer.getInteger(values[2]));
			} else if (token.startsWith("B")) {
				String[] values = token.split(" ");
				_values.put(values[1], Integer.getInteger(values[2]).equals(1));
			} else if (token.startsWith("S")) {
				String[] values = token.split("\"");
				_values.put(values[1], values[3]);
			}
		}
	}
	
	public void save() {
		try {
			if(GDStateHandler.sharedInstance().getGdStatus() != GDStateHandler.GDStatus.GD_NOT_AUTHORIZED_PERMANENT){
				// The whole map is serialized to bytes first, and then the file is overwritten
				// with them.
				byte[] bytes = serialize(_values);
				FileOutputStream _out = new FileOutputStream(_fileName);
				if (bytes == null) {
					Log.w("SecurePreferences.save", "failed to save file " + _fileName);
				}
				try {
					_out.write(bytes);
				} finally {
					_out.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void deserialize() {
		try {
			if(GDStateHandler.sharedInstance().getGdStatus() != GDStateHandler.GDStatus.GD_NOT_AUTHORIZED_PERMANENT){
				File file = new File(_fileName);
				if (file.isDirectory() || !file.exists()) {
					return;
				}
				FileInputStream fsIn = new FileInputStream(_fileName);
				// The buffer is sized to the file length. Each read continues at offset numRead
				// and fills the remaining space until available() reports nothing left.
				byte[] b = new byte[(int) file.length()];
				int numRead = 0;
				while (fsIn.available() > 0) {
					numRead += fsIn.read(b, numRead, b.length - numRead);
				}
				fsIn.close();
				ConcurrentHashMap<String, Serializable> map = deserialize(b);
				// Contents that cannot be deserialized cause the file to be deleted, and the map
				// stays empty.
				if (map == null) {
					Log.w("SecurePreferences.deserialize", "failed with file " + _fileName + " will delete it");
					file.delete();
				} else {
					_values = map;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void remove(String key) {
		if (_values.containsKey(key))
			_values.remove(key);
	}
	
	public void putString(String key, String value) {
		// A null value removes the key, because ConcurrentHashMap rejects null values.
		if (value == null) {
			remove(key);
		} else {
			_values.put(key, value);
		}
	}
	
	public void putInt(String key, int value) {
		// The value is boxed as Integer. Since getLong matches only Long, putInt("n", 5) followed
		// by getLong("n", 0) returns 0.
		_values.put(key, value);
	}
	
	public void putLong(String key, long value) {
		_values.put(key, value);
	}
	
	public void putBoolean(String key, boolean value) {
		_values.put(key, value);
	}
	
	public String getString(String key, String defaultVal) {
		Object obj = _values.get(key);
		// A value stored under another type counts as absent, and the default is returned.
		return (obj != null && obj instanceof String) ? (String)obj : defaultVal;
	}
	
	public int getInt(String key, int defaultVal) {
		Object obj = _values.get(key);
		return (obj != null && obj instanceof Integer) ? (Integer)obj : defaultVal;
	}
	
	public long getLong(String key, long defaultVal) {
		Object obj = _values.get(key);
		return (obj != null && obj instanceof Long) ? (Long)obj : defaultVal;
	}
	
	public boolean getBoolean(String key, boolean defaultVal) {
		Object obj = _values.get(key);
		return (obj != null && obj instanceof Boolean) ? (Boolean)obj : defaultVal;
	}
	
	public static byte[] serialize(ConcurrentHashMap<String, Serializable> hashMap) throws IOException{
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytesOut);
		out.writeObject(hashMap);
		out.close();
		bytesOut.close();
		byte[] bytes = bytesOut.toByteArray();
		return bytes;
	}
	@SuppressWarnings("unchecked")
	public static ConcurrentHashMap<String, Serializable> deserialize(byte[] bytes) {
		ConcurrentHashMap<String, Serializable> map = null;
		ByteArrayInputStream bytesIn = null;
		try {
			bytesIn = new ByteArrayInputStream(bytes);
			ObjectInputStream in = new ObjectInputStream(bytesIn);
			
			// Any corrupt stream, unknown class or I/O failure leaves map null, and deserialize()
			// then deletes the file.
			map = (ConcurrentHashMap<String, Serializable>) in.readObject();
			in.close();
			bytesIn.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return map;
	}
}
