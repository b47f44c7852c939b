/*
 * Holds a JAD descriptor as bytes, parses its "name: value" lines as UTF-8 into a table, and can
 * rewrite the file on disk. setData(File) remembers the path that setHeader writes to; parse fills
 * the table that getValue, getNames and the typed getters read. setHeader either appends a new
 * attribute line or rewrites the lines, replacing or dropping matching ones, then reloads and
 * reparses the file so the table matches what was written. Before parse, getValue returns an empty
 * string and getNames an empty array.
 */
package jcheck;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class JadData extends SomeData{
	/**
	 * Attribute name to value; null until parse runs, and replaced with a new table on each parse.
	 */
	private Hashtable lines;
	/**
	 * Used for both reading and writing, so a rewrite keeps the encoding the file was read with.
	 */
	private static String encode = "UTF-8";
	public static final int DEFAULT_RMS = 1024;
	/**
	 * While false, a repeated name keeps its first value and later ones are ignored without error.
	 */
	private static boolean IS_DUPLICATE_CHECK = false;	//重複チェックを行うかどうか
	
	//上書きするためにファイルパスを持っておく
	File jadFile = null;
	
	
	public JadData() {
	}
	
	//上書きするためにファイルパスを持っておく
	public void setData(File file)throws IOException{
		jadFile = file;
		super.setData(file);
	}
	
	//データをパースする
	public void parse() throws IOException{
		lines = new Hashtable();
		BufferedReader br = null;
		ByteArrayInputStream binput = null;
		try{
			binput = new ByteArrayInputStream(getBytes());
			br = new BufferedReader(new InputStreamReader(binput, encode));
			String line = null;
			// Only the first colon splits, so "a: b:c" gives name "a" and value "b:c"; lines with
			// no colon are skipped.
			while((line = br.readLine())!=null){
				int index = line.indexOf(":");
				if(index != -1){
					String key = line.substring(0, index);	//プロパティ名
					String val = line.substring(index + 1);	//各プロパティの値
					key = key.trim();
					val = val.trim();
					Log.debug(key + "=" + val);
					if(lines.get(key) == null) lines.put(key, val);
					else if(IS_DUPLICATE_CHECK)
					throw new IOException("JADファイル内に重複している属性があります。");
				}
			}
		}catch(IndexOutOfBoundsException e){
			// Each failure is rethrown with a fixed message; the original exception's message is
			// not kept.
			throw new IOException("JADファイル内に:で始まる行があります。");
		}catch(NullPointerException e){
			throw new IOException("JADファイルのデータが設定されていません。");
		}catch(IOException e){
			throw new IOException("JADファイルがUTF-8以外の文字で記述されている疑いがあります。");
		}finally{
			try{br.close();}catch(Exception e){}
			try{binput.close();}catch(Exception e){}
		}
	}
	
	/**
	 * Falls back to DEFAULT_RMS when the attribute is absent, empty or not an int, e.g. "abc"
	 * gives 1024; before parse the empty value also gives 1024.
	 */
	public int getRecordStoreSize(){
		try{
			String ret = getValue("MIDlet-Data-Size");
			if(ret != null){
				if(ret.length() == 0) return DEFAULT_RMS;
				return Integer.parseInt(ret.trim());
			}else return DEFAULT_RMS;
		}catch(Exception e){
			return DEFAULT_RMS;
		}
	}

	public String getJarURL()throws IOException{
		String res = getValue("MIDlet-Jar-URL");
		if(res == null || res.length() == 0){
			throw new IOException("このJADファイルにはMIDlet-Jar-URL属性が宣言されていません。");
		}
		return res.trim();
	}
	
	/**
	 * An absent or empty value throws the "not declared" exception, which the
	 * NumberFormatException handler does not catch; only a non-numeric value reaches that handler.
	 */
	public int getJarSize()throws IOException{
		String res = getValue("MIDlet-Jar-Size");
		try{
			if(res != null && res.length() != 0) return Integer.parseInt(res.trim());
			throw new IOException("このJADファイルにはMIDlet-Jar-Size属性が宣言されていません。");
		}catch(NumberFormatException e){
			throw new IOException("MIDlet-Jar-Size属性の値が数値ではありません。" + res);
		}
	}
	
	public void setHeader(String key,Object value) throws IOException{
		
		if (jadFile ==null || jadFile.exists()==false) {
			throw new IOException("指定されたJADファイルがみつかりません。");
		}
		if (jadFile.canWrite()==false) {
			throw new IOException("指定されたJADファイルへの書き込み権限がありません。");
		}
		
		// getValue yields "" before parse, so the file is parsed first to tell an absent key.
		if (lines == null) {
			parse();
		}
		// Key absent after parse; a null value then has nothing to remove, so nothing is written.
		if (getValue(key)==null){
			//ないときはファイルの最後に追記
			if (value == null) return;
			
			BufferedWriter bw = null;
			try{
				// Opened in append mode so the existing lines stay and the new one goes at the
				// end.
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(jadFile.toString(), true), encode));
				String one = key + ": " + value;
				bw.write(one, 0, one.length());
				bw.newLine();
			}catch(Exception e){
				dumpAll();
				throw new IOException("JADの上書きに失敗しました。JADファイルの内容をログファイルに出力します。");
			}finally{
				try{bw.flush();}catch(Exception e){}
				try{bw.close();}catch(Exception e){}
				// Reloading from disk brings the held bytes and the table in line with the file; a
				// failure here is ignored.
				try{
					setData(jadFile);
					parse();
				}catch(Exception e){}
			}
			return;
		}else{
			BufferedWriter bw = null;
			BufferedReader br = null;
			ByteArrayInputStream binput = null;
			try{
				String line = null;
				// The truncating writer opens before reading, so the lines written back come from
				// the bytes held in memory, not from the file.
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(jadFile.toString(), false), encode));
				
				binput = new ByteArrayInputStream(getBytes());
				br = new BufferedReader(new InputStreamReader(binput, encode));
				while((line = br.readLine()) != null){
					// A line whose attribute name equals the key is replaced.
					int index = line.indexOf(":");
					// Names are compared after trimming, and every matching line is handled, so
					// repeated names all get the new value, or all vanish when value is null.
					if(index == -1 || !line.substring(0, index).trim().equals(key)){
						bw.write(line, 0, line.length());
						bw.newLine();
					}else{
						//nullの場合は出力しない
						if(value != null){
							String one = key + ": " + value;
							bw.write(one, 0, one.length());
							bw.newLine();
						}
					}
				}
			}catch(Exception e){
				dumpAll();
				throw new IOException("JADの上書きに失敗しました。JADファイルの内容をログファイルに出力します。");
			}finally{
				try{bw.flush();}catch(Exception e){}
				try{bw.close();}catch(Exception e){}
				try{br.close();}catch(Exception e){}
				try{binput.close();}catch(Exception e){}
				try{
					setData(jadFile);
					parse();
				}catch(Exception e){}
			}
			return;
		}
	}
	
	/**
	 * Order follows the Hashtable's enumeration and is not sorted.
	 */
	public String[] getNames(){
		if (lines == null) {
			return new String[0];
		}
		Enumeration names = lines.keys();
		ArrayList list = new ArrayList();
		while (names.hasMoreElements()) {
			list.add(names.nextElement());
		}
		return (String[])list.toArray(new String[0]);
	}
	
	/**
	 * Non-String values are turned into text with toString; null means the key is absent after
	 * parse.
	 */
	public String getValue(String key){
		if (lines == null) {
			return new String();
		}
		Object res = lines.get(key);
		if (res == null) {
			return null;
		} else if (res instanceof String) {
			return (String)res;
		} else {
			return res.toString();
		}
	}
	
	/*----------------------------------------------------------*
	 * 上書きに失敗したJADファイルの中身をログファイルに出力する
	 *----------------------------------------------------------*/
	private void dumpAll() throws IOException{
		// Writes each held line to both the log and standard error between start and end markers,
		// so the content that failed to write can be recovered.
		Log.warn("---上書きに失敗したJADファイルの内容---");
		System.err.println("---上書きに失敗したJADファイルの内容---");
		BufferedReader br = null;
		ByteArrayInputStream binput = null;
		String line = null;
		try{
			binput = new ByteArrayInputStream(getBytes());
			br = new BufferedReader(new InputStreamReader(binput, encode));
			while((line = br.readLine()) != null){
				Log.warn(line);
				System.err.println(line);
			}
		}finally{
			Log.warn("---上書きに失敗したJADファイルの内容 ここまで---");
			System.err.println("---上書きに失敗したJADファイルの内容 ここまで---");
			try{br.close();}catch(Exception e){}
			try{binput.close();}catch(Exception e){}
		}
	}
}
