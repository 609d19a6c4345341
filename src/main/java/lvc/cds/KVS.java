/*
 * Keeps string keys mapped to JSON objects in memory and moves them to and from files. readInFile
 * parses a JSON array of single-entry objects and loads each through add. writeOutFile emits the
 * same array shape, so a written file reads back unless the store was empty. filter builds a new
 * store from the keys that match a regular expression.
 */
package lvc.cds;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class KVS {

	/*
	 * Key-value store mapping string keys to JSON objects, kept in a hash map.
	 */
	
	private HashMap<String, JSONObject> kvs;
	
	
	public KVS() {
		this.kvs = new HashMap<String, JSONObject>();
	}
	
	// Reads a JSON array of single-entry objects ({key: value}) and adds each entry.
	public void readInFile(String inputFilePath) throws FileNotFoundException {
		JSONParser parser = new JSONParser();
		FileReader reader = new FileReader(inputFilePath);
		try (reader) {
			JSONArray array = (JSONArray)parser.parse(reader);
			for (int i = 0; i < array.size(); i++) {
				JSONObject j = (JSONObject)array.get(i);
				
				// Only the first key and value of each object are used; an empty object fails on
				// the index, and a value that is not a JSON object fails the typed copy.
				Object[] k = j.keySet().toArray();
				String[] key = Arrays.copyOf(k, k.length, String[].class);
				
				Object[] v = j.values().toArray();
				JSONObject[] values = Arrays.copyOf(v, v.length, JSONObject[].class);
				
				// Repeated keys overwrite, so the last one read wins.
				this.add(key[0], values[0]);
			}
		
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}	
	}
	
	// Writes the entries as a JSON array of single-entry objects.
	public void writeOutFile(String outputFilePath) {
		try {
			File file = new File(outputFilePath);
			
			BufferedWriter bf = new BufferedWriter(new FileWriter(file));
		
			// An empty store yields plain text rather than JSON, which readInFile would reject.
			if (this.getSize() == 0){
				bf.write("The KVS was empty");
				bf.flush();
				bf.close();
			} else {
				Object[] arr = this.kvs.keySet().toArray();
				String[] keys = Arrays.copyOf(arr, arr.length, String[].class);
				
				bf.write("[");
				
				// The loop stops one short so that the last entry, written after it, gets the
				// closing bracket instead of a comma.
				for (int i = 0; i < keys.length-1; i++) {
					JSONObject obj = new JSONObject();
					obj.put(keys[i], this.getValue(keys[i]));
					bf.write(obj.toJSONString()+",");
					bf.newLine();
					bf.newLine();
				}
				
				JSONObject json = new JSONObject();
				json.put(keys[keys.length-1], this.getValue(keys[keys.length-1]));
				bf.write(json.toJSONString() + "]");
				
				bf.flush();
				bf.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	public void clear() {
		this.kvs.clear();
	}
	
	public boolean containsKey(String key) {
		return this.kvs.containsKey(key);
	}
	
	public JSONObject getValue(String key) {
		return this.kvs.get(key);
	}
	
	/**
	 * Changes only an existing key and returns its old value; an absent key gives null and no
	 * change.
	 */
	public JSONObject setValue(String key, JSONObject json) {
		return this.kvs.replace(key, json);
	}
	
	public JSONObject add(String key, JSONObject json) {
		return this.kvs.put(key, json);
	}
	
	
	public KVS filter(String regex) {
		KVS ret = new KVS();
		ArrayList<String> list = new ArrayList<String>(kvs.keySet());

		for (String k : list) {
			// matches() needs the whole key to fit, so "a.*" keeps "abc" but "b" does not; kept
			// values are the same objects, shared with the new store.
			Pattern pattern = Pattern.compile(regex);
			Matcher m = pattern.matcher(k);
			
			if (m.matches()) {			
				JSONObject v = this.kvs.get(k);	
				ret.add(k,v);
			}
		}
		return ret;	
	}
	
	public int getSize() {
		return this.kvs.size();
	}
	
}
