/*
 * Holds one method reference as a single string "package.Class.method(params)return" with spaces
 * removed, plus a usage count that callers add to. The static helpers build that string and split
 * it again by scanning backwards from the last '(' or '.', so the parts are never stored
 * separately; the instance getters apply them to the stored string.
 */
package jcheck;

/**
 * クラス名、メソッド名、シグネチャをまとめるクラス
 */
public class ClassMethod {
	private String all = null;
	private int count = 0;

	/**
	 * Removes plain space characters only; tabs and other whitespace stay.
	 */
	private static String delSpace(String str){
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<str.length();i++){
			char c = str.charAt(i);
			if(c!=' '){
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public ClassMethod(String packageName,String className, String methodName, String signatureName){
		all = getAllSignature(packageName, className, methodName, signatureName);
		count=0;
	}

	public ClassMethod(String allsig){
		all = allsig;
		count=0;
	}

	public String getPackageName(){
		return ClassMethod.getPackageName(all);
	}
	public String getClassName(){
		return getClassName(all);
	}

	public String getMethodName(){
		return getMethodName(all);
	}

	public String getSignatureName(){
		return getSignatureName(all);
	}

	public String getAllSignature(){
		return all;
	}

	/**
	 * Adds c to the running total and returns it; ClassParser uses this to merge duplicate
	 * signatures.
	 */
	public int addCount(int c){
		count += c;
		return count;
	}

	public int getCount(){
		return count;
	}

	// Static Method
	final static char[] delimiters = {
		'.',
		'.',
		'(',
		')',
	};

	/**
	 * シグネチャ作成→"パッケージ名.クラス名.メソッド名(入力パラメータ)出力パラメータ"<br>
	 * @param packageName パッケージ名
	 * @param className クラス名
	 * @param methodName メソッド名
	 * @param signatureName 入出力パラメータ　「(入力パラメータ)出力パラメータ」
	 * @return "パッケージ名.クラス名.メソッド名(入力パラメータ)出力パラメータ"
	 */
	public static String getAllSignature(String packageName, String className, String methodName, String signatureName){
		// A null or empty package is skipped, so ("", "Foo", "bar", "()V") gives "Foo.bar()V".
		StringBuffer sb = new StringBuffer();
		if(packageName!=null && packageName.length()>0){
			sb.append(packageName).append(delimiters[pkg_cls_delm_index]);
		}
		sb.append(className).append(delimiters[cls_mtd_delm_index]);
		sb.append(methodName);
		sb.append(signatureName);
		return delSpace(sb.toString());
	}

	/**
	 * シグネチャ分解→パッケージ名を取得
	 * @param allSig パッケージ名.クラス名.メソッド名(入力パラメータ)出力パラメータ
	 * @return パッケージ名
	 */
	public static String getPackageName(String allSig){
		// For "java.lang.String.valueOf(I)Ljava/lang/String;" the last '.' is at 16, since
		// descriptors use '/'. The prefix "java.lang.String" has its last '.' at 9, and characters
		// 0..8 give "java.lang". With no package the second search finds nothing and "" is
		// returned.
		int clmPos = allSig.lastIndexOf(delimiters[cls_mtd_delm_index]);
		if(clmPos<1){
			return "";
		}
		int pkgPos = allSig.substring(0,clmPos).lastIndexOf(delimiters[pkg_cls_delm_index]);
		if(pkgPos<1){
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for(int i=pkgPos-1; i>=0; i--){
			char c = allSig.charAt(i);
			sb.append(c);
		}
		return sb.reverse().toString();
	}

	/**
	 * シグネチャ分解→クラス名を取得
	 * "パッケージ名.クラス名.メソッド名(入力パラメータ)出力パラメータ"
	 */
	public static String getClassName(String allSig){
		int clmPos = allSig.lastIndexOf(delimiters[cls_mtd_delm_index]);
		if(clmPos<1){
			return "";
		}
		StringBuffer sb = new StringBuffer();
		// Walks back from just before the last '.' to the previous '.', so the example above
		// yields "String".
		for(int i=clmPos-1; i>=0; i--){
			char c = allSig.charAt(i);
			if(c==delimiters[pkg_cls_delm_index]){
				break;
			}
			sb.append(c);
		}
		return sb.reverse().toString();
	}

	/**
	 * シグネチャ分解→メソッド名を取得
	 * @param allSig パッケージ名.クラス名.メソッド名(入力パラメータ)出力パラメータ
	 * @return メソッド名
	 */
	public static String getMethodName(String allSig){
		int clmPos = allSig.lastIndexOf(delimiters[sig_def_start_index]);
		if(clmPos<1){
			return "";
		}
		StringBuffer sb = new StringBuffer();
		// Walks back from the last '(' to the nearest '.', giving "valueOf" for the example.
		for(int i=clmPos-1; i>=0; i--){
			char c = allSig.charAt(i);
			if(c==delimiters[cls_mtd_delm_index]){
				break;
			}
			sb.append(c);
		}
		return sb.reverse().toString();
	}

	/**
	 * シグネチャ分解→入出力パラメータを取得
	 * "パッケージ名.クラス名.メソッド名(入力パラメータ)出力パラメータ"
	 * @param allSig パッケージ名+クラス名+メソッド名(入力パラメータ)+出力パラメータ（「(入力パラメータ)出力パラメータ」）
	 * @return 入出力パラメータ
	 */
	public static String getSignatureName(String allSig){
		// Only the text between the last '(' and the last ')' is returned, so the example yields
		// "I" and the return type is left out.
		int clmPos1 = allSig.lastIndexOf(delimiters[sig_def_start_index]);
		int clmPos2 = allSig.lastIndexOf(delimiters[sig_def_end_index]);
		if(clmPos1 == -1 || clmPos2 == -1){
			return "";
		}
		return allSig.substring(clmPos1+1,clmPos2);
	}

	/**
	 * Positions in delimiters; the first two both select '.'.
	 */
	private static final int pkg_cls_delm_index = 0;
	private static final int cls_mtd_delm_index = 1;
	private static final int sig_def_start_index = 2;
	private static final int sig_def_end_index = 3;
}
