/*
 * Parses the bytes held by the base class as text of numbered entries. A line "N:signature" opens
 * an entry, the "@" lines after it form the entry's explanation, and "#" lines and blank lines are
 * skipped. Entries are sorted by number into three parallel arrays, which getAllIndexes and
 * getElement read only after parse() has filled them. A format error is rethrown as an IOException
 * that carries the count of lines read.
 */
package jcheck;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class SignatureData extends SomeData {
	// 項目番号を保持する配列
	private int[] keyindex;
	// メソッド名を保持する配列
	private String[] keyword;
	// 説明文を保持する配列
	private StringBuffer[] explain;

	// コメント行(#で始まる行)かどうか調べる
	private boolean isComment(String indata){
		return indata.trim().startsWith("#");
	}

	// 空行かどうか調べる
	private boolean isEmpty(String indata, boolean trim){
		return (trim?indata.trim():indata).length() == 0;
	}
	
	// 定義行(数値:で始まる行)かどうか調べる
	private boolean isDefineKey(String indata){
		String key = "";
		if(indata.length() == 0 || indata.trim().length() == 0){
			return false;
		}
		
		// Only the text before the first colon is tested. For example, " 12 :foo" passes and
		// "a:12" fails.
		int i = indata.indexOf(":");
		
		if(i == -1){
			return false;
		}
				
		key = indata.substring(0, i);
		
		try {
			Integer.parseInt(key.trim());
		} catch (NumberFormatException e) {
			Log.info(e);
			return false;
		}
		return true;
	}
	// 説明行(@で始まる行)かどうか調べる
	private boolean isExplain(String indata){
		return indata.trim().startsWith("@");
	}

	// 空白を除き、"("より前の'/'を'.'に置き換える
	private String defFormat(String indata){
		StringBuffer sb = new StringBuffer();
		int j = indata.indexOf("(");
		for(int i=0; i<indata.length(); i++){
			char c = indata.charAt(i);
			if(c != ' '){
				if( i < j && c == '/'){
					sb.append(".");
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
	// 定義行から項目番号を取り出す
	private int getDefNumber(String indata) throws IOException{
		indata = indata.substring(0, indata.indexOf(":"));
		int i = -1;
		try{
			i = Integer.parseInt(indata.trim());
		} catch (NumberFormatException e){
			throw new IOException("シグネチャファイルの項目番号が不正です。項目番号には1以上2147483647以下の数値を使用してください。");
		}
		return i;
	}	
	// 定義行からのメソッドを取り出す
	private String getDefString(String indata){
		// The signature is taken after the last colon, while the number is read before the first
		// colon.
		return indata.substring(indata.lastIndexOf(":")+1);
	}	
	
	// インデックス番号が1以上であるかどうか
	private boolean checkValidKeyword(String indata) throws IOException{
		try{
			// A non-integer or a number below 1 gives false. For example, "0:x" is rejected.
			return getDefNumber(indata) >= 1;
		}catch(Exception e){
			return false;
		}
	}	
	
	// シグネチャファイルを解析して各データを項目ごとに分ける。
	private void parse(String csn) throws IOException{

		// Orders entries by ascending index for Arrays.sort, and equal indexes compare as 0.
		class SigData implements Comparable{
	
			int index;
			String keyword;
			StringBuffer text;
			
			public int compareTo(Object obj) {
				if(obj instanceof SigData){
					SigData sd = (SigData)obj;
					if(sd.index == index){
						return 0;
					}else if(sd.index > index){
						return -1;
					}
				}
				return 1;
			}
			
			SigData(int i, String s, StringBuffer sb){
				index = i;
				keyword = s;
				text = sb;
			}
		}
		
		BufferedReader definereader = null;
		ByteArrayInputStream bi = null;
		int lineCount = 0;
		try {
			bi = new ByteArrayInputStream(getBytes());
			definereader = new BufferedReader(new InputStreamReader(bi, csn));
			String line = null;
			String definename = null;
			StringBuffer explainbf = null;
			SigData sd;
			ArrayList defines = new ArrayList();
			// The entry being built lives in definename and explainbf. It is stored only when the
			// next definition line or the end of input arrives.
			do {
				line = definereader.readLine();
				if(line == null){
					// A definition with no "@" lines still has an empty buffer, so it is stored
					// too.
					if(definename != null && explainbf != null){
						sd = new SigData(getDefNumber(definename), defFormat(getDefString(definename)) , explainbf);
						Log.debug("項目："+ sd.index + "メソッド："+sd.keyword);
						defines.add(sd);
					}
					break;
				}
				lineCount++;
				line = line.trim();
				if(!isComment(line)){
					if(!isEmpty(line, true)){
						// Lines that are neither explanation nor definition are ignored without
						// error.
						if(isExplain(line)){
							if(explainbf == null){
								throw new IOException("シグネチャファイルの説明文の前に宣言文がありません。");
							}
							// After the trim, each line keeps its "@" and ends with a newline.
							explainbf.append(line).append("\n");
						} else if(isDefineKey(line)) {
							
							if(!checkValidKeyword(line)){
								throw new IOException("シグネチャファイルの宣言文が不正な書式です。");
							}
								
							if(definename != null && explainbf != null){
								sd = new SigData(getDefNumber(definename), defFormat(getDefString(definename)) , explainbf);
								defines.add(sd);
								Log.debug("項目："+ sd.index + "メソッド："+sd.keyword);
								// The list already holds the entry just added, so the new number
								// is checked against every earlier entry.
								for(int i=0; i<defines.size(); i++){
									SigData sd2 = (SigData)defines.get(i);
									if(sd2.index == getDefNumber(line)){
										throw new IOException("シグネチャファイルの項目番号が重複しています。項目番号："+getDefNumber(line));
									}
								}
								explainbf = new StringBuffer();
								definename = line;
							} else {
								explainbf = new StringBuffer();
								definename = line;
							}
						}
					}
				}
			} while(true);

			SigData[] sigdata = (SigData[])defines.toArray(new SigData[0]);
			// Sorting makes keyindex ascending, whatever order the file used.
			Arrays.sort(sigdata);
			keyindex = new int[sigdata.length];
			keyword = new String[sigdata.length];
			explain = new StringBuffer[sigdata.length];
			for(int i=0; i<sigdata.length; i++){
				keyindex[i] = sigdata[i].index;
				keyword[i] = sigdata[i].keyword;
				explain[i] = sigdata[i].text;
			}
			
		} catch (IOException ioe) {
			// The line count includes the failing line. At end of input it is the total number of
			// lines.
			throw new IOException(ioe.getMessage() + " line " + lineCount);
		} finally {
			try{
				// The reader is null if opening failed, for example on an unknown charset. The
				// exception that follows is swallowed.
				definereader.close();
			} catch (Exception e){
			}
			try{
				bi.close();
			} catch (Exception e){
			}
		}
	}	

	public void parse() throws IOException{
		parse("Shift_JIS");
	}

	public int[] getAllIndexes(){
		return keyindex;
	}
	
	public String getElement(int index){
		for(int i=0; i<keyindex.length; i++){
			if(keyindex[i] == index){
				StringBuffer data = new StringBuffer();
				data.append(keyword[i]).append("\n").append(explain[i]);
				return data.toString();
			}
		}
		return "";
	}
}
