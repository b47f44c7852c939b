/*
 * Holds one byte array that subclasses parse in parse() through getBytes. The bytes can come from
 * an array, a path string, a File or a stream. Each setData call replaces the bytes. getAllIndexes
 * and getElement return null unless a subclass overrides them.
 */
package jcheck;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * データ基底クラスです。<br/>
 * <br/>
 * データ格納クラスとして必要な処理を実装しています。
 */

public abstract class SomeData implements Serializable{

	private byte[] data = null;
	
	public abstract void parse() throws IOException;
	
	public void setData(byte[] bytes) {
		data = bytes;
	}
	
	public void setData(String filename) throws IOException {
		filename = filename.trim();
		String lcfs = filename.toLowerCase();
		if(lcfs.indexOf("resource://") == 0){
			// The resource is looked up through the system class loader, and a missing resource
			// becomes an IOException.
			InputStream is = ClassLoader.getSystemResourceAsStream(filename.substring("resource://".length()));
			if(is == null){
				throw new IOException("ファイルが見つかりません。" + filename);
			}
			try{
				setData(is);
			}finally{
				// The stream is closed here because setData(InputStream) leaves it open.
				is.close();
			}
		} else if(lcfs.indexOf("file://") == 0){
			filename = filename.substring("file://".length());
			setData(new File(filename));
		} else {
			setData(new File(filename));
		}
	}
	
	
	// File型でファイルを指定する
	public void setData(File file) throws IOException{
		
		FileInputStream fis = null;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int fc = 0;
		try {
			fis = new FileInputStream(file);
			// data is assigned only after a full read, so a failed read leaves the previous bytes
			// in place.
			while((fc = fis.read()) != -1){
				bo.write(fc);
			}
			data = bo.toByteArray();
		} catch (FileNotFoundException e) {
			// The message names only the file's name, not its path.
			throw new IOException("ファイルが見つかりません。" + file.getName());
		} finally {
			try{
				// fis is null when opening failed, and that NullPointerException is swallowed.
				fis.close();
			}catch(Exception e){
			}
			try{
				bo.flush();
			}catch(Exception e){
			}
			try{
				bo.close();
			}catch(Exception e){
			}
		}
	}
	
	// InputStream型でストリームを指定する
	public void setData(InputStream is) throws IOException{
				
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int fc = 0;
		try {
			while((fc = is.read()) != -1){
				bo.write(fc);
			}
			data = bo.toByteArray();
		} finally {
			try{
				bo.flush();
			}catch(Exception e){
			}
			try{
				bo.close();
			}catch(Exception e){
			}
		}
	}
	
	public byte[] getBytes(){
		return data;
	}
	
	public int[] getAllIndexes(){
		return null;
	}

	public String getElement(int i){
		return null;
	}
	
}
