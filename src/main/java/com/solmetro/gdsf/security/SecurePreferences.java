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
	private static LinkedHashMap<String, SecurePreferences> preferRences = new LinkedHashMap<String, SecurePreferences>();
	private ConcurrentHashMap<String, Serializable> _uuids = null;
	private SecurePreferences(String fileName) {
		_fileName = fileName;
		_uuids = new ConcurrentHashMap<String, Serializable>();
		deserialize();
	}
	
	public static SecurePreferences getPreferences(String name) {
		SecurePreferences sp;
		if (preferRences.containsKey(name)) {
			sp = preferRences.get(name);
		} else {
			sp = new SecurePreferences(name);
			preferRences.put(name, sp);
		}
		return sp;
	}
	
	public boolean contains(String key) {
		return _uuids == null ? false : _uuids.containsKey(key);
	}

	/**
	 * Retrieve all values from the preferences.
	 * 
	 * @return a copy of the stored key/value pairs, or null if no values
	 * are loaded.
	 */
	public Map<String, ?> getAll() {
		ConcurrentHashMap<String, Serializable> data;
		if (_uuids == null) {
			data = null;
		} else {
			data = new ConcurrentHashMap<String, Serializable>();
			for (String key:_uuids.keySet()) {
				data.put(key, _uuids.get(key));
			}
		}
		return data;
	}
	
	public void removeAll() {
		_uuids.clear();
	}
	
	private void selfSerialize() {
		try {
			FileOutputStream fos = new FileOutputStream(_fileName);
			for (String key:_uuids.keySet()) {
				if (_uuids.get(key) instanceof String) {
					fos.write(String.format("S \"%s\" \"%s\"\n", key, (String)_uuids.get(key)).getBytes());
				} else if (_uuids.get(key) instanceof Integer) {
					fos.write(String.format("I %s %d\n", key, (Integer)_uuids.get(key)).getBytes());
				} else if (_uuids.get(key) instanceof Boolean) {
					fos.write(String.format("B %s %d\n", key, (Boolean)_uuids.get(key)).getBytes());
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
		
		for (String token:sb.toString().split("\n")){
			if (token.startsWith("I")) {
				String[] values = token.split(" ");
				_uuids.put(values[1], Integer.getInteger(values[2]));
			} else if (token.startsWith("B")) {
				String[] values = token.split(" ");
				_uuids.put(values[1], Integer.getInteger(values[2]).equals(1));
			} else if (token.startsWith("S")) {
				String[] values = token.split("\"");
				_uuids.put(values[1], values[3]);
			}
		}
	}
	
	public void save() {
		try {
			if(GDStateHandler.sharedInstance().getGdStatus() != GDStateHandler.GDStatus.GD_NOT_AUTHORIZED_PERMANENT){
				byte[] bytes = serialize(_uuids);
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
	private void saveMap(){
		
	}
	private void deserialize() {
		try {
			if(GDStateHandler.sharedInstance().getGdStatus() != GDStateHandler.GDStatus.GD_NOT_AUTHORIZED_PERMANENT){
				File file = new File(_fileName);
				if (file.isDirectory() || !file.exists()) {
					return;
				}
				FileInputStream fsIn = new FileInputStream(_fileName);
				byte[] b = new byte[(int) file.length()];
				int numRead = 0;
				while (fsIn.available() > 0) {
					numRead += fsIn.read(b, numRead, b.length - numRead);
				}
				fsIn.close();
				ConcurrentHashMap<String, Serializable> map = deserialize(b);
				if (map == null) {
					Log.w("SecurePreferences.deserialize", "failed with file " + _fileName + " will delete it");
					file.delete();
				} else {
					_uuids = map;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void remove(String key) {
		if (_uuids.containsKey(key))
			_uuids.remove(key);
	}
	
	public void putString(String key, String value) {
		if (value == null) {
			remove(key);
		} else {
			_uuids.put(key, value);
		}
	}
	
	public void putInt(String key, int value) {
		_uuids.put(key, value);
	}
	
	public void putLong(String key, long value) {
		_uuids.put(key, value);
	}
	
	public void putBoolean(String key, boolean value) {
		_uuids.put(key, value);
	}
	
	public String getString(String key, String defaultVal) {
		Object obj = _uuids.get(key);
		return (obj != null && obj instanceof String) ? (String)obj : defaultVal;
	}
	
	public int getInt(String key, int defaultVal) {
		Object obj = _uuids.get(key);
		return (obj != null && obj instanceof Integer) ? (Integer)obj : defaultVal;
	}
	
	public long getLong(String key, long defaultVal) {
		Object obj = _uuids.get(key);
		return (obj != null && obj instanceof Long) ? (Long)obj : defaultVal;
	}
	
	public boolean getBoolean(String key, boolean defaultVal) {
		Object obj = _uuids.get(key);
		return (obj != null && obj instanceof Boolean) ? (Boolean)obj : defaultVal;
	}
	
	public static byte[] serialize(ConcurrentHashMap<String, Serializable> hashMap) throws IOException{
		ByteArrayOutputStream mem_out = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(mem_out);
		out.writeObject(hashMap);
		out.close();
		mem_out.close();
		byte[] bytes = mem_out.toByteArray();
		return bytes;
	}
	@SuppressWarnings("unchecked")
	public static ConcurrentHashMap<String, Serializable> deserialize(byte[] bytes) {
		ConcurrentHashMap<String, Serializable> map = null;
		ByteArrayInputStream mem_in = null;
		try {
			mem_in = new ByteArrayInputStream(bytes);
			ObjectInputStream in = new ObjectInputStream(mem_in);
			
			map = (ConcurrentHashMap<String, Serializable>) in.readObject();
			in.close();
			mem_in.close();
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
