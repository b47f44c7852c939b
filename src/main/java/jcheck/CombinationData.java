/*
 * Reads the held bytes as Shift_JIS text made of numbered combination entries: a definition line
 * "N: list", where the list is numbers joined by commas and hyphens, followed by lines starting
 * with "@" that explain it. parse walks the lines, validates each definition, rejects non-positive
 * or repeated numbers, then sorts the entries by number into three parallel arrays. getAllIndexes
 * and getElement read those arrays, so parse must run first. Lines starting with "#", blank lines
 * and lines fitting no pattern are skipped.
 */
package jcheck;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class CombinationData extends SomeData {
	
	/**
	 * Parallel arrays sorted by ascending entry number; slot i of each array describes the same
	 * entry.
	 */
	private int[] keyindex;
	private String[] keyword;
	private StringBuffer[] explain;
	

	private boolean isComment(String one){
		String line = one.trim();
		return line.startsWith("#");
	}
	
	private boolean isEmpty(String one, boolean ignore_space){
		if(ignore_space) return one.trim().length() == 0;
		return one.length() == 0;
	}
	
	/**
	 * Only checks that the text before the first colon parses as an int; zero and negatives pass
	 * here and are rejected later by getDefNumber.
	 */
	private boolean isDefineKey(String one) {
		if(one.length() == 0 || one.trim().length() == 0) return false;
		int index = one.indexOf(":");
		if(index == -1) return false;
		String start = one.substring(0, index).trim();
		try{
			Integer.parseInt(start);
		}catch(NumberFormatException e){
			Log.info(e);
			return false;
		}
		return true;
	}
	
	private boolean isExplain(String one){
		String line = one.trim();
		return line.startsWith("@");
	}
	
	/**
	 * Removes plain spaces only, so " 1, 2-4" becomes "1,2-4"; tabs are kept.
	 */
	private String defFormat(String one){
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<one.length(); i++){
			char c = one.charAt(i);
			if(c != ' '){
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private int getDefNumber(String one) throws IOException{
		String st = one.substring(0, one.indexOf(":"));
		int result = -1;
		try{
			result = Integer.parseInt(st.trim());
		}catch(NumberFormatException e){
			throw new IOException("組み合わせファイルの項目番号が不正です。"
				+ "項目番号には1以上" + Integer.MAX_VALUE + "以下の数値を使用してください。");
		}
		if(result < 1) throw new IOException("組み合わせファイルの項目番号が不正です。"
			+ "項目番号には1以上" + Integer.MAX_VALUE + "以下の数値を使用してください。");
		return result;
	}

	private String getDefString(String one) throws IOException{
		return one.substring(one.indexOf(":") + 1);
	}
	
	/**
	 * Literal split, not a regex, that keeps empty pieces: "1,,2" gives "1", "", "2", and "1,"
	 * gives "1", "".
	 */
	private String[] split(String one, String delim){
		ArrayList al = new ArrayList();
		int start = 0;
		for(int i=0, len=delim.length(); 
		((i = one.indexOf(delim, start)) != -1); start = i + len)
			al.add(one.substring(start ,i));
		//残りについて
		al.add(one.substring(start));
		return (String[])al.toArray(new String[0]);
	}

	/**
	 * Any empty or non-numeric piece makes parseInt throw, so "1,2-4" passes while "1,,2", "a" or
	 * "1-" fail.
	 */
	private boolean checkValidCombination(String one){
		String target = null;
		try{
			//コロン以降をカンマ、ハイフンで区切る。それぞれ数字のみであること
			target = getDefString(one);
			String[] array = split(target, ",");
			for(int i=0; i<array.length; i++){
				String[] secondary = split(array[i], "-");
				for(int j=0; j<secondary.length; j++){
					int value = Integer.parseInt(secondary[j].trim());
				}
			}
		}catch(Exception e){
			return false;
		}
		return true;
	}
	
	private void parse(String encode) throws IOException{
		BufferedReader br = null;
		ByteArrayInputStream binput = null;
		int lineCount = 0;
		try{
			binput = new ByteArrayInputStream(getBytes());
			br = new BufferedReader(new InputStreamReader(binput, encode));
			String one = null;
			String defkey = null;
			StringBuffer defexp = null;
			ArrayList addComb = new ArrayList();
			
			//内部クラスでソートに利用
			class CombData implements Comparable{
				int index;
				String keyword;
				StringBuffer text;
				
				/**
				 * Orders ascending by index; equal indexes do not reach the sort because parse
				 * rejects repeated numbers.
				 */
				public int compareTo(Object obj){
					if(obj instanceof CombData){
						CombData target = (CombData)obj;
						if(target.index == index) return 0;
						if(target.index > index) return -1;
					}
					return 1;
				}
				
				CombData(int index, String keyword, StringBuffer text){
					this.index = index;
					this.keyword = keyword;
					this.text = text;
				}
			}
			while((one = br.readLine()) != null){
				lineCount++;
				one = one.trim();	//前後の空白文字を除去

				//# で始まるまたは空白のみの場合は読み飛ばす
				if(isComment(one) || isEmpty(one, true)) continue;
				
				//@で始まる場合は説明文と判断
				if(isExplain(one)){
					// An "@" line needs a definition before it; the line is kept with its leading
					// "@" and a newline.
					if(defexp == null){
						throw new IOException("組み合わせファイルの説明文の前に宣言文がありません。");
					}
					defexp.append(one).append("\n");
					continue;
				}
				
				//数字と：で始まる場合は定義行と判断
				if(isDefineKey(one)){
					//定義行の：以降は数字をカンマ、ハイフンで区切った書式であること
					if(!checkValidCombination(one)){
						throw new IOException("組み合わせファイルの宣言文が不正な書式です。");
					}
					// A definition is stored only when the next one arrives, since its explanation
					// lines are gathered until then. The new line's number is then checked against
					// every stored entry, including the one just added.
					if(defkey != null && defexp != null){
						CombData cd = new CombData(getDefNumber(defkey), defFormat(getDefString(defkey)), defexp);
						addComb.add(cd);
						//現在の行の項目が重複していないか
						for(int i=0; i<addComb.size(); i++){
							CombData target = (CombData)addComb.get(i);
							if(target.index == getDefNumber(one)){
								throw new IOException(
								"組み合せファイルの項目番号が重複しています。項目番号："+getDefNumber(one));
							}
						}
						defexp = new StringBuffer();
						defkey = one;
						continue;
					}
					
					//ここに来た時点で、定義行が存在しない
					getDefNumber(one);	//項目番号をこの行で検査する
					defexp = new StringBuffer();
					defkey = one;
				}
			}

			//ループを抜けた場合、defkeyやdefexpにデータがある場合と無い場合がある
			if(defkey != null && defexp != null){
				CombData cd = new CombData(getDefNumber(defkey), defFormat(getDefString(defkey)), defexp);
				addComb.add(cd);
			}
			
			//indexでソートする
			CombData[] cds = (CombData[])addComb.toArray(new CombData[0]);
			Arrays.sort(cds);
			keyindex = new int[cds.length];
			keyword = new String[cds.length];
			explain = new StringBuffer[cds.length];
			for(int i=0; i<cds.length; i++){
				keyindex[i] = cds[i].index;
				keyword[i] = cds[i].keyword;
				explain[i] = cds[i].text;
			}
		}catch(IOException e){
			Log.info(e);
			// lineCount is the number of the line being read when the failure occurred, which
			// points the user at the bad line.
			throw new IOException(e.getMessage() + " line " + lineCount);
		}finally{
			//後処理
			try{br.close();}catch(Exception e){}
			try{binput.close();}catch(Exception e){}
		}
	}
	
	public CombinationData(){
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
				//宣言文と説明文
				StringBuffer sb = new StringBuffer();
				sb.append(keyword[i]).append("\n")
					.append(explain[i]);
				return sb.toString();
			}
		}
		return "";
	}
}
